/*
 * Holds shared constants for the registration-sync broadcast action and its two string keys.
 */
package se.zalredex.voiceassistcapabilities

object BaseVoiceContract {
    const val ACTION_REQUEST_REGISTRATION_SYNC = "se.zalredex.voiceassistcapabilities.ACTION_REQUEST_REGISTRATION_SYNC"
    const val KEY_APP_DESCRIPTION = "app_description"
    const val EXTRA_PACKAGE_NAME = "package_name"
}
