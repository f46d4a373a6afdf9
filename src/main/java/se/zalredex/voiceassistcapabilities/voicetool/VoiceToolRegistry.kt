package se.zalredex.voiceassistcapabilities.voicetool

import android.content.ContentValues
import android.content.Context
import android.util.Log
import kotlinx.serialization.json.Json
import se.zalredex.voiceassistcapabilities.VoiceRegistrationContract
import java.lang.ref.WeakReference

/** Registry that holds all voice tools available in the app. */
class VoiceToolRegistry(context: Context) {

    companion object {
        const val LOG_TAG = "VoiceToolRegistry"

        // Weak reference to avoid memory leaks
        private var instance: WeakReference<VoiceToolRegistry>? = null

        /**
         * Get the current registry instance if available.
         */
        internal fun getInstance(): VoiceToolRegistry? {
            return instance?.get()
        }
    }

    /**
     * Holding the application context keeps the registry from pinning a shorter-lived context such
     * as an Activity.
     */
    private val context = context.applicationContext
    
    // Key is tool name, value is the VoiceTool instance
    private val registeredTools = mutableMapOf<String, VoiceTool<*>>()

    init {
        // Each new registry replaces the static reference, so getInstance returns the most
        // recently created registry, or null once it has been garbage collected.
        instance = WeakReference(this)
    }

    fun registerTools(tools: Set<VoiceTool<*>>, broadcastIntent: Boolean = true) {
        // This replaces the whole set instead of merging. If two tools share a name, the one
        // iterated last wins.
        registeredTools.clear()
        tools.forEach { tool ->
            registeredTools[tool.name] = tool
        }
        if (broadcastIntent) {
            pushToolsToProvider()
        }
    }

    fun registerTool(tool: VoiceTool<*>, broadcastIntent: Boolean = true) {
        // A tool with an already registered name replaces the earlier one.
        registeredTools[tool.name] = tool
        if (broadcastIntent) {
            pushToolsToProvider()
        }
    }

    fun unregisterTool(toolName: String, broadcastIntent: Boolean = true): Boolean {
        // Remove the tool based on its name
        val removed = registeredTools.remove(toolName) != null
        // The provider is only updated when a tool was actually removed, so unknown names cause no
        // push.
        if (removed && broadcastIntent) {
            pushToolsToProvider()
        }
        return removed
    }

    fun unregisterAllTools() {
        registeredTools.clear()
        // This pushes even when nothing was registered, which sends an empty list.
        pushToolsToProvider()
    }

    fun getRegisteredTools(): List<VoiceTool<*>> {
        return registeredTools.values.toList()
    }

    fun getTool(name: String): VoiceTool<*>? {
        return registeredTools[name]
    }

    fun getToolDefinitions(): List<VoiceToolDefinition> {
        return registeredTools.values.map {
           VoiceToolDefinition(
                name = it.name,
                description = it.description,
                schema = it.schema,
                toolSafetyProfile = it.toolSafetyProfile,
                postExecutionBehavior = it.postExecutionBehavior,
            )
        }
    }
    
    /**
     * Update registered tools based on their preconditions.
     * Tools whose precondition succeeds are registered, the others are removed.
     * 
     * @param allVoiceTools The complete set of all possible voice tools
     */
    suspend fun updateToolsBasedOnPreconditions(allVoiceTools: Set<VoiceTool<*>>) {
        val currentlyRegistered = getRegisteredTools().map { it.name }.toSet()
        // Any precondition result other than Success counts as unavailable.
        val nowAvailable = allVoiceTools.filter { it.precondition() is VoiceToolResult.Success }.map { it.name }.toSet()
        val toRemove = currentlyRegistered - nowAvailable
        val toAdd = nowAvailable - currentlyRegistered
        // Nothing is pushed when the set of names is unchanged.
        if (toRemove.isEmpty() && toAdd.isEmpty()) {
            return
        }
        // Pushes are suppressed here so the provider gets one push for the whole change. The
        // comparison is by name only, so a different instance with an already registered name is
        // not swapped in.
        toRemove.forEach { name ->
            unregisterTool(name, broadcastIntent = false)
        }
        toAdd.forEach { name ->
            allVoiceTools.find { it.name == name }?.let { registerTool(it, broadcastIntent = false) }
        }
        Log.i(LOG_TAG, "Updating registered tools based on preconditions - removed: $toRemove, added: $toAdd")
        // Always push tools to provider after updating the registry
        pushToolsToProvider()
    }
    
    /**
     * Get tools that are currently available (their preconditions are met)
     */
    suspend fun getAvailableTools(): List<VoiceTool<*>> {
        return getRegisteredTools().filter { tool ->
            tool.precondition() is VoiceToolResult.Success
        }
    }
    
    /**
     * Get tools that are currently unavailable (their preconditions are not met)
     */
    suspend fun getUnavailableTools(): List<VoiceTool<*>> {
        return getRegisteredTools().filter { tool ->
            tool.precondition() is VoiceToolResult.Error
        }
    }
    
    /**
     * Check if a specific tool is available (precondition met)
     */
    suspend fun isToolAvailable(toolName: String): Boolean {
        val tool = registeredTools[toolName] ?: return false
        return tool.precondition() is VoiceToolResult.Success
    }

    /**
     * Pushes the currently registered tools to the VoiceAssist content provider.
     */
    private fun pushToolsToProvider() {
        val definitions = getToolDefinitions()
        Log.i(LOG_TAG, "Pushing tools to VoiceAssist: ${definitions.map { it.name }}")
        val values = definitions.map { definition ->
            ContentValues().apply {
                put(VoiceRegistrationContract.COLUMN_TOOL_NAME, definition.name)
                put(VoiceRegistrationContract.COLUMN_TOOL_DESCRIPTION, definition.description)
                put(VoiceRegistrationContract.COLUMN_TOOL_SCHEMA, definition.schema)
                put(VoiceRegistrationContract.COLUMN_TOOL_SAFETY_PROFILE, Json.encodeToString(definition.toolSafetyProfile))
                put(VoiceRegistrationContract.COLUMN_TOOL_POST_EXECUTION_BEHAVIOR, VoiceToolJson.encodeToString(definition.postExecutionBehavior))
            }
        }

        try {
            // Every call sends a full snapshot of all tools. A failure is only logged, so the
            // in-memory registry can differ from the provider until the next push.
            context.contentResolver.bulkInsert(
                VoiceRegistrationContract.TOOLS_URI,
                values.toTypedArray()
            )
        } catch (exception: Exception) {
            Log.e(LOG_TAG, "Failed to push tools to VoiceAssist", exception)
        }
    }
    
    /**
     * Pushes all current tools to VoiceAssist again.
     */
    internal fun resendCurrentState() {
        pushToolsToProvider()
    }
}
