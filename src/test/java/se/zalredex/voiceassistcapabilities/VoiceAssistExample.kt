/*
 * Plays the assistant's side of the protocol inside Robolectric. It installs the stub provider
 * under the registration authority, registers a tool and a context, and prints the rows that reach
 * the provider. It then sends an execute request and waits for the result broadcast. Finally it
 * replaces the provider with an empty one and asks for a sync, showing the rows pushed again.
 * SetTemperatureTool, readRows and executeTool are also used by VoiceAssistJobsTest.
 */
package se.zalredex.voiceassistcapabilities

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import kotlinx.serialization.Serializable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.voiceassistcapabilities.voicecontext.VoiceContextInfo
import se.zalredex.voiceassistcapabilities.voicecontext.VoiceContextRegistry
import se.zalredex.voiceassistcapabilities.voicetool.BaseVoiceTool
import se.zalredex.voiceassistcapabilities.voicetool.Description
import se.zalredex.voiceassistcapabilities.voicetool.PostExecutionBehavior
import se.zalredex.voiceassistcapabilities.voicetool.ToolSafetyProfile
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolContract
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolParameters
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolRegistry
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolResult
import stubs.AssistantRegistrationProvider

@Serializable
data class SetTemperatureParams(
    @Description("Target cabin temperature in degrees Celsius")
    val celsius: Int,
) : VoiceToolParameters

/**
 * Its precondition depends on the mutable engineRunning flag, and execute stores the requested
 * value in celsius, so tests can see whether execute ran.
 */
class SetTemperatureTool(
    override val name: String = "set_temperature",
    override val postExecutionBehavior: PostExecutionBehavior = PostExecutionBehavior.default,
    var engineRunning: Boolean = true,
) : BaseVoiceTool<SetTemperatureParams>() {
    /**
     * Starts at 21 so a test can tell an untouched tool from one that executed.
     */
    var celsius = 21
    override val description = "Sets the cabin temperature"
    override val paramsClass = SetTemperatureParams::class
    override val toolSafetyProfile: ToolSafetyProfile = ToolSafetyProfile.SafeWhileDriving.NoConfirmation

    override suspend fun precondition() =
        if (engineRunning) VoiceToolResult.Success("Ready") else VoiceToolResult.Error("The engine is off")

    override suspend fun execute(params: SetTemperatureParams): VoiceToolResult {
        celsius = params.celsius
        return VoiceToolResult.Success("Temperature set to ${params.celsius} degrees")
    }
}

/** Rows that the assistant's provider holds at [uri], read as the assistant would. */
fun readRows(context: Context, uri: Uri): List<Map<String, String?>> =
    context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
        generateSequence {
            // Each row maps every column name to its string value; generateSequence ends at the
            // first null, which comes once moveToNext returns false.
            if (cursor.moveToNext()) cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndex(it)) } else null
        }.toList()
    }

/** Sends the assistant's execute request and returns the result_payload that comes back. */
fun executeTool(context: Context, toolName: String, parametersJson: String): String {
    // Written by onReceive on the main looper and polled by the loop below.
    var payload: String? = null
    val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            payload = intent.getStringExtra(VoiceToolContract.EXTRA_RESULT_PAYLOAD)
        }
    }
    // Registered before the request is sent so the result broadcast has a receiver when it
    // arrives.
    context.registerReceiver(resultReceiver, IntentFilter(VoiceToolContract.ACTION_TOOL_RESULT), Context.RECEIVER_EXPORTED)
    // The callback intent is limited to this package, and FLAG_MUTABLE lets whoever fires the
    // PendingIntent fill in the result extra.
    val callback = PendingIntent.getBroadcast(
        context, 0, Intent(VoiceToolContract.ACTION_TOOL_RESULT).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE,
    )
    context.sendBroadcast(
        Intent(VoiceToolContract.ACTION_EXECUTE_TOOL).setPackage(context.packageName)
            .putExtra(VoiceToolContract.EXTRA_TOOL_NAME, toolName)
            .putExtra(VoiceToolContract.EXTRA_PARAMETERS, parametersJson)
            .putExtra(VoiceToolContract.EXTRA_CALLBACK_INTENT, callback),
    )
    // Polls for up to 10 000 ms. Each pass idles the main looper, which delivers the execute
    // broadcast and any queued result broadcast; the 10 ms sleep spaces out the retries.
    val deadline = System.currentTimeMillis() + 10_000
    while (payload == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Unregistered before the timeout check, so the receiver is removed whether or not a payload
    // arrived.
    context.unregisterReceiver(resultReceiver)
    return payload ?: error("No result for $toolName")
}

/** Runs with `mvn -B test -Dtest=VoiceAssistExample`: does the assistant's part against the library. */
@RunWith(RobolectricTestRunner::class)
class VoiceAssistExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The provider is installed before the registries are created and register anything, so
        // their pushes land in it.
        Robolectric.setupContentProvider(AssistantRegistrationProvider::class.java, VoiceRegistrationContract.AUTHORITY)

        val tools = VoiceToolRegistry(context).apply { registerTool(SetTemperatureTool()) }
        val contexts = VoiceContextRegistry(context).apply {
            registerContext(VoiceContextInfo("cabin_temperature", "The cabin is at 21 degrees Celsius"))
        }
        printRows(context, "Rows the assistant holds")

        // The payload is printed as raw JSON; VoiceAssistJobsTest decodes it into a
        // VoiceToolResult.
        println("result_payload: " + executeTool(context, "set_temperature", """{"celsius":23}"""))

        // The assistant restarts with an empty provider and asks for a sync.
        Robolectric.setupContentProvider(AssistantRegistrationProvider::class.java, VoiceRegistrationContract.AUTHORITY)
        // The sync request goes to this package only, and idling the main looper delivers it so
        // the rows are pushed into the new provider before printRows reads them.
        context.sendBroadcast(Intent(BaseVoiceContract.ACTION_REQUEST_REGISTRATION_SYNC).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        printRows(context, "Rows after the sync")
        // The registries still list the tool and the context; only the provider's rows were lost
        // when it was replaced.
        println("Registered: ${tools.getRegisteredTools().map { it.name }}, ${contexts.getRegisteredContext().map { it.key }}")
    }

    private fun printRows(context: Context, title: String) {
        println("$title:")
        readRows(context, VoiceRegistrationContract.TOOLS_URI).forEach { println("  tool $it") }
        readRows(context, VoiceRegistrationContract.CONTEXT_URI).forEach { println("  context $it") }
    }
}
