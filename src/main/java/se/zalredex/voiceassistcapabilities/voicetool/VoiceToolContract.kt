package se.zalredex.voiceassistcapabilities.voicetool

/**
 * Defines Intent actions and extras for communication between this library (the host)
 * and an implementing application (the provider).
 */
object VoiceToolContract {
    /**
     * The action to trigger the execution of a tool in an implementing application.
     */
    const val ACTION_EXECUTE_TOOL =
        "se.zalredex.voiceassistcapabilities.EXECUTE_TOOL"

    /**
     * Intent action for providers to return the tool result to the host.
     */
    const val ACTION_TOOL_RESULT =
        "se.zalredex.voiceassistcapabilities.TOOL_RESULT"

    /**
     * An extra containing the name of the tool to be executed.
     */
    const val EXTRA_TOOL_NAME = "tool_name"

    /**
     * An extra containing the parameters for the tool.
     */
    const val EXTRA_PARAMETERS = "parameters"

    /**
     * An extra for the ID of the request,
     * used to correlate requests and results.
     */
    const val EXTRA_REQUEST_ID = "request_id"

    /**
     * An extra containing the tool result payload.
     */
    const val EXTRA_RESULT_PAYLOAD = "result_payload"

    /**
     * An extra containing the callback intent.
     */
    const val EXTRA_CALLBACK_INTENT = "callback_intent"
}
