/*
 * Serializable pair of a context key and its description.
 */
package se.zalredex.voiceassistcapabilities.voicecontext

import kotlinx.serialization.Serializable

@Serializable
data class VoiceContextInfo(
    val key: String,
    val description: String
)
