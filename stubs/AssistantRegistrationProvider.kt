/*
 * Stand-in for the voice assistant app's registration ContentProvider, which is not part of this
 * project; tests and the example register it under VoiceRegistrationContract.AUTHORITY. Each
 * bulkInsert replaces the rows it holds for that URI's path (every push is a full snapshot), and a
 * query of the path returns them with their columns. Its other members do nothing.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class AssistantRegistrationProvider : ContentProvider() {
    private val rows = mutableMapOf<String, List<ContentValues>>()

    override fun onCreate() = true

    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        synchronized(rows) { rows[uri.path!!] = values.map { ContentValues(it) } }
        return values.size
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val held = synchronized(rows) { rows[uri.path].orEmpty() }
        val columns = held.flatMap { it.keySet() }.distinct().sorted()
        return MatrixCursor(columns.toTypedArray()).apply {
            held.forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
