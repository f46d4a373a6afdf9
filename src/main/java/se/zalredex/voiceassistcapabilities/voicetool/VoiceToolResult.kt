package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

/**
 * Wrapper class for interacting with voice assistants
 * Call [Success] if it is a successful interaction
 * @param message replies message to the Assistant like "Adding to shopping list..."
 * @param toolData Serialized objects sent back to the assistant, to be deserialized into objects
 *
 * Call [Error] if the search couldn't be provided, covers both fails and exceptions.
 * @param message to be read back to the user by the Assistant.
 */
@Serializable
sealed class VoiceToolResult {
    /**
     * toolData may be null for message-only replies; renaming or moving these subclasses changes
     * the serialized type discriminator.
     */
    @Serializable
    data class Success(val message: String, val toolData: VoiceToolData? = null) : VoiceToolResult()

    /**
     * Failures and caught exceptions both end here, so the message must be readable to the user.
     */
    @Serializable
    data class Error(val message: String) : VoiceToolResult()
}
