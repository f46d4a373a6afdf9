/*
 * Serializable description of a tool, pairing its name and schema text with a safety profile and a
 * post-execution behavior.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

/**
 * When postExecutionBehavior is omitted, construction and decoding both fall back to
 * PostExecutionBehavior.default.
 */
@Serializable
data class VoiceToolDefinition(
    val name: String,
    val description: String,
    val schema: String,
    val toolSafetyProfile: ToolSafetyProfile,
    val postExecutionBehavior: PostExecutionBehavior = PostExecutionBehavior.default
)
