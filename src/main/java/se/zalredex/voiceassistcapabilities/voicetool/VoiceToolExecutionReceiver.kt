/*
 * Runs a tool on an execute-tool broadcast: it looks the tool up in VoiceToolRegistry, decodes the
 * JSON parameters, runs it with a 20-second timeout and posts a JSON VoiceToolResult back through
 * the caller's PendingIntent. onReceive hands the work to handleIntent on an IO coroutine. Once a
 * tool lookup has run, every outcome replies through sendResult: unknown tools, timeouts and
 * exceptions reply with an Error.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

open class VoiceToolExecutionReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "VoiceToolExecutionRecei"
        /**
         * This is the upper limit, in milliseconds, for one tool's execute call. 20000 ms is 20 s.
         */
        const val TOOL_TIMEOUT_MS = 20000L
    }

    /**
     * This scope belongs to the receiver instance. Each broadcast launches its own coroutine in
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != VoiceToolContract.ACTION_EXECUTE_TOOL) {
            Log.e(TAG, "Unsupported action: ${intent.action}")
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish once, whether handling completes or throws.
        val pendingResult = goAsync()
        scope.launch {
            try {
                handleIntent(context, intent)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun handleIntent(context: Context, intent: Intent) {
        val registry = VoiceToolRegistry.getInstance() ?: run {
            Log.e(TAG, "VoiceToolRegistry not initialized")
            return
        }

        val toolName = intent.getStringExtra(VoiceToolContract.EXTRA_TOOL_NAME)!!
        val paramsJson = intent.getStringExtra(VoiceToolContract.EXTRA_PARAMETERS)!!
        val callbackIntent = intent.getParcelableExtra<PendingIntent>(VoiceToolContract.EXTRA_CALLBACK_INTENT)!!

        val tool = registry.getTool(toolName)
        if (tool == null) {
            Log.e(TAG, "Tool not found: $toolName")
            sendResult(context, VoiceToolResult.Error("Tool not found: $toolName"), callbackIntent)
            return
        }

        try {
            // The serializer comes from the tool's parameter class, looked up at runtime.
            // Malformed JSON or mismatched fields throw here, and the outer catch reports them as
            // an Execution failed error.
            val params = Json.decodeFromString(serializer(tool.paramsClass.java), paramsJson)

            // Parameters were decoded with the tool's own params serializer
            @Suppress("UNCHECKED_CAST")
            val typedTool = tool as VoiceTool<Any?>

            Log.i(TAG, "Received command to execute ${tool.name} with the following parameters $params")

            // withTimeout cancels execute after TOOL_TIMEOUT_MS and throws
            // TimeoutCancellationException. This catch turns that into an Error result, so the
            // caller still gets a reply.
            val result = try {
                withTimeout(TOOL_TIMEOUT_MS) {
                    typedTool.execute(params)
                }
            } catch (_: TimeoutCancellationException) {
                Log.e(TAG, "Tool ${tool.name} timed out after ${TOOL_TIMEOUT_MS}ms")
                VoiceToolResult.Error("Tool execution timed out after 20s")
            }

            sendResult(context, result, callbackIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error executing tool", e)
            sendResult(context, VoiceToolResult.Error("Execution failed: ${e.message}"), callbackIntent)
        }
    }

    private fun sendResult(context: Context, result: VoiceToolResult, callbackIntent: PendingIntent) {
        val resultIntent = Intent()
        // The result travels as a JSON string under EXTRA_RESULT_PAYLOAD. It is encoded with
        // VoiceToolResult's own serializer.
        val jsonString = Json.encodeToString(VoiceToolResult.serializer(), result)
        resultIntent.putExtra(VoiceToolContract.EXTRA_RESULT_PAYLOAD, jsonString)
        try {
            // If the caller has canceled the PendingIntent, the result is dropped and only logged.
            callbackIntent.send(context, 0, resultIntent)
        } catch (sendErr: PendingIntent.CanceledException) {
            Log.e(TAG, "Callback intent canceled", sendErr)
        }
    }
}
