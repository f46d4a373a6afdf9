package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

/**
 * Classification of how distracting a tool's execution is for the driver.
 */
@Serializable
enum class DriverDistractionLevel {
    /**
     * Tool actions may distract the driver from the primary task of driving.
     */
    RESTRICTED_WHILE_DRIVING,

    /**
     * Tool actions will not distract the driver from the primary task of driving.
     */
    SAFE_WHILE_DRIVING,
}
