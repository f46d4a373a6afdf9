/*
 * Supplies default schema and execute wiring for voice tools. The execute property checks
 * precondition() first and runs the tool only on Success; otherwise it returns that Error.
 */
package se.zalredex.voiceassistcapabilities.voicetool

/**
 * A base class for implementing voice tools that defines default behaviors.
 *
 * @param T The parameter type for the tool.
 */
abstract class BaseVoiceTool<T: VoiceToolParameters>: VoiceTool<T> {

    /**
     * Generated on first read from name and paramsClass, then cached as a string.
     */
    private val schemaDelegate by lazy {
        VoiceToolSchemaGenerator.generateSchema(name, paramsClass).toString()
    }

    abstract suspend fun execute(params: T): VoiceToolResult

    override val schema: String
        get() = schemaDelegate

    override val execute: suspend ((params: T) -> VoiceToolResult)
        get() = {params ->
            when (val preconditionResult = precondition()) {
                is VoiceToolResult.Success -> execute(params)
                is VoiceToolResult.Error -> preconditionResult
            }
        }


}
