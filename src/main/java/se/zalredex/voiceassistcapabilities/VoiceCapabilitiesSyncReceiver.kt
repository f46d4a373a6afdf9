/*
 * Handles the registration-sync broadcast: any other action is logged and dropped, otherwise the
 * tool registry and then the context registry resend their current state.
 */
package se.zalredex.voiceassistcapabilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import se.zalredex.voiceassistcapabilities.voicecontext.VoiceContextRegistry
import se.zalredex.voiceassistcapabilities.voicetool.VoiceToolRegistry

class VoiceCapabilitiesSyncReceiver : BroadcastReceiver() {
    companion object {
        private const val LOG_TAG = "VoiceCapabilitiesSync"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BaseVoiceContract.ACTION_REQUEST_REGISTRATION_SYNC) {
            Log.e(LOG_TAG, "Unsupported action: ${intent.action}")
            return
        }

        // Either getInstance may return null, and the safe call then skips that registry instead
        // of failing.
        VoiceToolRegistry.getInstance()?.resendCurrentState()
        VoiceContextRegistry.getInstance()?.resendCurrentState()
    }
}
