package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

/**
 * Defines the confirmation level required before a tool executes.
 */
@Serializable
enum class ToolSafetyLevel {
    /** Executes immediately. */
    NO_CONFIRMATION,
    /** Executes after a short auto-dismiss prompt. */
    TIMEOUT_CONFIRMATION,
    /** User must verbally confirm to proceed. */
    VOICE_CONFIRMATION,
    /** User must tap to confirm. */
    MANUAL_CONFIRMATION
}
