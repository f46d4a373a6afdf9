/*
 * Defines the content provider authority, the tools and context URIs built from it, and the column
 * names for tool rows and context rows.
 */
package se.zalredex.voiceassistcapabilities

import android.net.Uri

object VoiceRegistrationContract {
    const val AUTHORITY = "se.zalredex.copilotvoiceassist.provider.registration"

    val TOOLS_URI: Uri = Uri.parse("content://$AUTHORITY/tools")
    val CONTEXT_URI: Uri = Uri.parse("content://$AUTHORITY/context")

    const val COLUMN_TOOL_NAME = "name"
    const val COLUMN_TOOL_DESCRIPTION = "description"
    const val COLUMN_TOOL_SCHEMA = "schema"
    const val COLUMN_TOOL_SAFETY_PROFILE = "safety_profile"
    const val COLUMN_TOOL_POST_EXECUTION_BEHAVIOR = "post_execution_behavior"

    const val COLUMN_CONTEXT_KEY = "key"
    /**
     * The context description column has the same name as the tool description column.
     */
    const val COLUMN_CONTEXT_DESCRIPTION = "description"
}
