/*
 * Serializable sealed hierarchy of tool payloads; its one subtype carries a manual name together
 * with a page number.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

@Serializable
sealed class VoiceToolData {
    @Serializable data class ManualData(val manualName: String, val pageNumber: Int) :
        VoiceToolData()

}
