/*
 * Checks, against the stub provider, that the tool and context registries keep the assistant's
 * rows in step with their contents. It also checks that preconditions decide which tools are
 * offered, and that execute and sync requests are answered through broadcasts. setUp installs a
 * fresh provider before creating the registries, so every test starts with no rows. Rows are read
 * back through readRows, and execute requests go through executeTool.
 */
package se.zalredex.voiceassistcapabilities

import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.voiceassistcapabilities.VoiceRegistrationContract.CONTEXT_URI
import se.zalredex.voiceassistcapabilities.VoiceRegistrationContract.TOOLS_URI
import se.zalredex.voiceassistcapabilities.voicecontext.VoiceContextInfo
import se.zalredex.voiceassistcapabilities.voicecontext.VoiceContextRegistry
import se.zalredex.voiceassistcapabilities.voicetool.PostExecutionBehavior
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolRegistry
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolResult
import stubs.AssistantRegistrationProvider

@RunWith(RobolectricTestRunner::class)
class VoiceAssistJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var tools: VoiceToolRegistry
    private lateinit var contexts: VoiceContextRegistry

    @Before
    fun setUp() {
        registerFreshAssistantProvider()
        tools = VoiceToolRegistry(context)
        contexts = VoiceContextRegistry(context)
    }

    private fun registerFreshAssistantProvider() {
        Robolectric.setupContentProvider(AssistantRegistrationProvider::class.java, VoiceRegistrationContract.AUTHORITY)
    }

    private fun toolNames() = readRows(context, TOOLS_URI).map { it["name"] }

    /**
     * Decodes the callback's result_payload so assertions compare VoiceToolResult values rather
     * than JSON text.
     */
    private fun execute(toolName: String, parametersJson: String) =
        Json.decodeFromString(VoiceToolResult.serializer(), executeTool(context, toolName, parametersJson))

    @Test
    fun toolRowsFollowEachChangeOfTheRegistry() {
        val tool = SetTemperatureTool()
        tools.registerTool(tool)
        // The safety_profile and post_execution_behavior columns hold JSON whose only key is type,
        // set to the fully qualified class name of the value.
        val packagePrefix = "{\"type\":\"se.zalredex.voiceassistcapabilities.voicetool"
        // The schema column holds exactly tool.schema, and a tool built with
        // PostExecutionBehavior.default shows CloseWithConfirmation.
        val row = mapOf(
            "name" to "set_temperature",
            "description" to "Sets the cabin temperature",
            "schema" to tool.schema,
            "safety_profile" to "$packagePrefix.ToolSafetyProfile.SafeWhileDriving.NoConfirmation\"}",
            "post_execution_behavior" to "$packagePrefix.PostExecutionBehavior.CloseWithConfirmation\"}",
        )
        assertEquals(listOf(row), readRows(context, TOOLS_URI))

        // Registering the same name again replaces its row instead of adding a second one.
        tools.registerTool(SetTemperatureTool(postExecutionBehavior = PostExecutionBehavior.KeepOpen))
        assertEquals(
            listOf(row + ("post_execution_behavior" to "$packagePrefix.PostExecutionBehavior.KeepOpen\"}")),
            readRows(context, TOOLS_URI),
        )

        tools.registerTool(SetTemperatureTool(name = "set_seat_heat"))
        // Rows keep registration order, and unregisterTool returns true when it removes a
        // registered name.
        assertEquals(listOf("set_temperature", "set_seat_heat"), toolNames())
        assertTrue(tools.unregisterTool("set_seat_heat"))
        assertEquals(listOf("set_temperature"), toolNames())
        tools.unregisterAllTools()
        assertEquals(emptyList<String>(), toolNames())

        // With broadcastIntent = false the tool is registered but nothing is pushed, so the
        // provider stays empty; unregistering an unknown name returns false.
        tools.registerTool(tool, broadcastIntent = false)
        assertFalse(tools.unregisterTool("open_roof"))
        assertEquals(emptyList<String>(), toolNames())
    }

    @Test
    fun preconditionsDecideWhichToolsAreAvailable() = runBlocking {
        val ready = SetTemperatureTool()
        val off = SetTemperatureTool(name = "set_seat_heat", engineRunning = false)
        // Only off is registered beforehand, yet after the update ready is the sole row: tools
        // whose precondition fails are left out and passing ones are pushed.
        tools.registerTool(off)

        tools.updateToolsBasedOnPreconditions(setOf(ready, off))
        assertEquals(listOf("set_temperature"), toolNames())
        assertEquals(listOf(ready), tools.getAvailableTools())
        assertTrue(tools.isToolAvailable("set_temperature"))
        assertFalse(tools.isToolAvailable("set_seat_heat"))

        // getAvailableTools and isToolAvailable reflect the new engineRunning value without
        // another update call, so they check preconditions again when asked.
        ready.engineRunning = false
        assertEquals(emptyList<Any>(), tools.getAvailableTools())
        assertEquals(listOf(ready), tools.getUnavailableTools())
        assertFalse(tools.isToolAvailable("set_temperature"))
        // The execute property invoked here returns the precondition's Error and leaves celsius at
        // its starting 21.
        assertEquals(VoiceToolResult.Error("The engine is off"), ready.execute.invoke(SetTemperatureParams(30)))
        assertEquals(21, ready.celsius)
    }

    @Test
    fun contextRowsFollowTheRegistryByKey() {
        contexts.registerContext(VoiceContextInfo("cabin_temperature", "21 degrees"))
        contexts.registerContext(VoiceContextInfo("fuel", "Half full"))
        // A second context with an existing key replaces the first in its original position, so
        // cabin_temperature stays ahead of fuel.
        contexts.registerContext(VoiceContextInfo("cabin_temperature", "23 degrees"))
        assertEquals(
            listOf(
                mapOf("key" to "cabin_temperature", "description" to "23 degrees"),
                mapOf("key" to "fuel", "description" to "Half full"),
            ),
            readRows(context, CONTEXT_URI),
        )

        // registerAllContext replaces the whole set, so keys not in the new set disappear from the
        // rows.
        contexts.registerAllContext(setOf(VoiceContextInfo("range", "300 km")))
        assertEquals(listOf(mapOf("key" to "range", "description" to "300 km")), readRows(context, CONTEXT_URI))
    }

    @Test
    fun executeRequestsAreAnsweredThroughTheCallback() {
        val tool = SetTemperatureTool()
        tools.registerTool(tool)

        assertEquals(VoiceToolResult.Success("Temperature set to 23 degrees"), execute("set_temperature", """{"celsius":23}"""))
        assertEquals(23, tool.celsius)
        // An unknown tool name yields an Error naming the tool, and parameters that fail to decode
        // yield an Error whose message starts with Execution failed.
        assertEquals(VoiceToolResult.Error("Tool not found: open_roof"), execute("open_roof", "{}"))
        val undecodable = execute("set_temperature", """{"celsius":"warm"}""")
        assertTrue(undecodable is VoiceToolResult.Error && undecodable.message.startsWith("Execution failed"))

        // With the precondition failing, the request returns its error and celsius keeps the 23
        // set earlier.
        tool.engineRunning = false
        assertEquals(VoiceToolResult.Error("The engine is off"), execute("set_temperature", """{"celsius":19}"""))
        assertEquals(23, tool.celsius)
    }

    @Test
    fun syncRequestPushesToolsAndContextAgain() {
        tools.registerTool(SetTemperatureTool())
        contexts.registerContext(VoiceContextInfo("fuel", "Half full"))
        // The new provider starts with no rows while the registries keep their contents, so only
        // the sync below can refill it.
        registerFreshAssistantProvider()

        context.sendBroadcast(Intent(BaseVoiceContract.ACTION_REQUEST_REGISTRATION_SYNC).setPackage(context.packageName))
        // Idling the main looper delivers the sync broadcast before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("set_temperature"), toolNames())
        assertEquals(listOf(mapOf("key" to "fuel", "description" to "Half full")), readRows(context, CONTEXT_URI))
    }
}
