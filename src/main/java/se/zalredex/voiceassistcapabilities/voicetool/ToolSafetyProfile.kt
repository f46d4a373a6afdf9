/*
 * Models voice-tool safety profiles as a closed, serializable set in which each profile pairs a
 * driver-distraction level with a confirmation level. Each sealed branch fixes the distraction
 * level once, and each data object inside it supplies only its confirmation level, so choosing an
 * object fixes the whole pair.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

@Serializable
sealed class ToolSafetyProfile {
    abstract val driverDistractionLevel: DriverDistractionLevel
    abstract val safetyLevel: ToolSafetyLevel

    @Serializable
    sealed class SafeWhileDriving :
        ToolSafetyProfile() {
        /**
         * Every object in this branch inherits this value, so only safetyLevel varies among them.
         */
        override val driverDistractionLevel: DriverDistractionLevel = DriverDistractionLevel.SAFE_WHILE_DRIVING

        @Serializable
        data object VoiceConfirmation : SafeWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.VOICE_CONFIRMATION
        }

        @Serializable
        data object TimeoutConfirmation : SafeWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.TIMEOUT_CONFIRMATION
        }

        @Serializable
        data object NoConfirmation : SafeWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.NO_CONFIRMATION
        }
    }
    @Serializable
    sealed class RestrictedWhileDriving :
        ToolSafetyProfile() {
        override val driverDistractionLevel: DriverDistractionLevel = DriverDistractionLevel.RESTRICTED_WHILE_DRIVING

        @Serializable
        data object ManualConfirmation : RestrictedWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.MANUAL_CONFIRMATION
        }
        @Serializable
        data object VoiceConfirmation : RestrictedWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.VOICE_CONFIRMATION
        }

        @Serializable
        data object TimeoutConfirmation : RestrictedWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.TIMEOUT_CONFIRMATION
        }

        @Serializable
        data object NoConfirmation : RestrictedWhileDriving() {
            override val safetyLevel: ToolSafetyLevel = ToolSafetyLevel.NO_CONFIRMATION
        }
    }
}
