package se.zalredex.voiceassistcapabilities.voicetool

import kotlin.reflect.KClass

/**
 * Represents a tool that can be invoked by the voice assistant platform.
 * Implement this to define a single capability that the voice assistant can call.
 *
 * @param T The type of the parameter object for this tool.
 */
interface VoiceTool<T : Any> {
    /**
     * A unique name for the tool within its providing app (e.g., "navigate_to").
     */
    val name: String

    /**
     * A description of what the tool does.
     */
    val description: String

    /**
     * The KClass of the parameter object for this tool.
     */
    val paramsClass: KClass<T>

    /**
     * The JSON schema for the tool's parameters.
     */
    val schema: String

    /**
     * Lambda for executing the tool's action.
     */
    val execute: suspend (params: T) -> VoiceToolResult

    /** Describes the safety and driver-distraction profile of this tool. */
    val toolSafetyProfile: ToolSafetyProfile

    /**
     * Controls what happens with the screen, mic, and overlay after this tool
     * completes successfully.
     *
     * Defaults to [PostExecutionBehavior.CloseWithConfirmation].
     */
    val postExecutionBehavior: PostExecutionBehavior
        get() = PostExecutionBehavior.default

    /**
     * Checks if the tool's requirements are met before execution.
     * Returns a [VoiceToolResult.Success] if the tool can proceed, or a [VoiceToolResult.Error]
     * if a precondition fails.
     */
    suspend fun precondition(): VoiceToolResult
}
