/*
 * Keeps an in-memory map of voice contexts keyed by their key and mirrors the whole map to a
 * ContentProvider as key/description rows after changes. The register and unregister methods
 * change the map under stateLock and then may call pushContextToProvider. That method takes
 * pushLock, snapshots the map under stateLock and bulk-inserts the snapshot. Locks are always
 * taken as pushLock then stateLock, and stateLock is never held while sending. Creating a registry
 * records it as the weak instance that getInstance returns.
 */
package se.zalredex.voiceassistcapabilities.voicecontext

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import se.zalredex.voiceassistcapabilities.VoiceRegistrationContract

/**
 * Registry for managing and exposing [VoiceContextInfo] instances to external voice assistant services.
 *
 * Registered contexts are pushed to the voice registration ContentProvider
 * ([VoiceRegistrationContract.CONTEXT_URI]) as key/description pairs.
 *
 * @param context Android context for ContentProvider operations
 */
class VoiceContextRegistry(
    private val context: Context,
) {
    /**
     * Guards the registered context map.
     * This prevents state changes *while* a snapshot is taken, but does not serialize sending.
     */
    private val stateLock = Any()

    /**
     * Guards outbound pushes to [VoiceRegistrationContract.CONTEXT_URI].
     * This prevents interleaving/racing where an older snapshot overwrites a newer one in the Provider.
     */
    private val pushLock = Any()

    /**
     * Holds at most one entry per VoiceContextInfo.key, so a later entry replaces an earlier one.
     * It is read and written only inside synchronized(stateLock).
     */
    private val registeredContextMap = mutableMapOf<String, VoiceContextInfo>()

    init {
        // Each new registry replaces the companion's reference, so getInstance returns the most
        // recently created one. The weak reference does not keep it alive.
        instance = WeakReference(this)
    }

    /**
     * Registers a single voice context with the given key.
     *
     * If a context with the same key already exists, it will be overwritten.
     *
     * @param info The voice context to register
     * @param broadcastIntent Whether to push the updated context to the provider after registration
     */
    fun registerContext(info: VoiceContextInfo, broadcastIntent: Boolean = true) {
        synchronized(stateLock) {
            registeredContextMap[info.key] = info
        }
        // The push runs after stateLock is released, so another thread may change the map first.
        // The push then sends that newer state, because it takes its own snapshot.
        if (broadcastIntent) {
            pushContextToProvider()
        }
    }

    /**
     * Replaces all registered contexts with the given entries.
     *
     * @param entries Set of voice context entries to register
     * @param broadcastIntent Whether to push the updated context to the provider after registration
     */
    fun registerAllContext(entries: Set<VoiceContextInfo>, broadcastIntent: Boolean = true) {
        synchronized(stateLock) {
            // Clearing first makes this a full replacement. If two entries share a key, the one
            // iterated later wins.
            registeredContextMap.clear()
            entries.forEach { registeredContextMap[it.key] = it }
        }
        if (broadcastIntent) {
            pushContextToProvider()
        }
    }

    /**
     * Unregisters a context by its key.
     *
     * @param key The unique key of the context to unregister
     * @param broadcastIntent Whether to push the updated context to the provider after unregistration
     * @return True if a context was removed, false if no context with the key existed
     */
    fun unregisterContext(key: String, broadcastIntent: Boolean = true): Boolean {
        // The push runs only when something was removed, so an unknown key causes no provider
        // call.
        val removed =synchronized(stateLock) { registeredContextMap.remove(key) != null }
        if (removed && broadcastIntent) {
            pushContextToProvider()
        }
        return removed
    }

    /**
     * Unregisters all contexts.
     */
    fun unregisterAllContext() {
        synchronized(stateLock) {
            registeredContextMap.clear()
        }
        // Unlike the other mutators, this always pushes, even when the map was already empty. In
        // that case it sends an empty array.
        pushContextToProvider()
    }

    /**
     * Returns an immutable copy of all registered contexts.
     */
    fun getRegisteredContext(): List<VoiceContextInfo> {
        return synchronized(stateLock) {
          // The copy lets callers iterate without the lock. It keeps the map's insertion order,
          // because mutableMapOf is a LinkedHashMap.
          registeredContextMap.values.toList()
        }
    }

    /**
     * Gets a specific context by key.
     *
     * @param key The context key to look up
     * @return The context, or null if not found
     */
    fun getContext(key: String): VoiceContextInfo? {
        return synchronized(stateLock) {
          registeredContextMap[key]
        }
    }

    /**
     * Pushes all registered contexts to the voice registration ContentProvider
     * as a bulk insert of key/description rows. Failures are logged.
     */
    private fun pushContextToProvider() {
        // Serialize outbound updates so only the newest snapshot is applied by the Provider.
        synchronized(pushLock) {
            // The snapshot is taken only after pushLock is acquired, so each push sends the map as
            // it stands when its turn comes.
            val snapshot = synchronized(stateLock) {
                registeredContextMap.values.toList()
            }

            Log.i(LOG_TAG, "Pushing context to VoiceAssist with keys: ${snapshot.joinToString { it.key } }")

            val values = snapshot.map { info ->
                ContentValues().apply {
                    put(VoiceRegistrationContract.COLUMN_CONTEXT_KEY, info.key)
                    put(VoiceRegistrationContract.COLUMN_CONTEXT_DESCRIPTION, info.description)
                }
            }.toTypedArray()

            // Any exception is logged and swallowed, so callers never see a failed push, and the
            // map keeps its change.
            try {
                context.contentResolver.bulkInsert(VoiceRegistrationContract.CONTEXT_URI, values)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Failed to push context to VoiceAssist", e)
            }
        }
    }

    internal companion object {
        const val LOG_TAG = "VoiceContextRegistry"

        @Volatile
        private var instance: WeakReference<VoiceContextRegistry>? = null

        /**
         * Returns null if no registry was created or the last one has been garbage-collected.
         */
        internal fun getInstance(): VoiceContextRegistry? = instance?.get()
    }

    /**
     * Pushes the current registered context to the provider again.
     * @suppress
     */
    internal fun resendCurrentState() {
        // Sends a fresh snapshot even when nothing has changed.
        pushContextToProvider()
    }
}
