/*
 * Answers content queries for the media and folder authorities from one shared, synchronized list
 * of rows keyed by uri string. find matches a children listing by its tree prefix, an item by its
 * exact uri, or a table listing by uri prefix sorted newest first. query and getType both read
 * through find.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID as DOC_ID
import android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE as MIME
import android.provider.OpenableColumns.DISPLAY_NAME
import android.provider.OpenableColumns.SIZE

/**
 * MediaStore ("media") or a picked folder: answers, from [rows], a MediaStore table listing
 * (newest first), a tree's children listing and a single item's columns.
 */
class FakeStore : ContentProvider() {
    companion object {
        val rows = mutableListOf<Map<String, Any?>>()

        /**
         * Both _id and the document id are the uri's last segment. Size is the name's length times
         * 100, so p1.jpg gives 600.
         */
        fun add(uri: Uri, name: String, mime: String?, date: Long = 0) =
            uri.also { synchronized(rows) { rows += mapOf("uri" to "$it", "_id" to it.lastPathSegment, "date_added" to date, DOC_ID to it.lastPathSegment, DISPLAY_NAME to name, SIZE to name.length * 100L, MIME to mime) } }
    }

    private fun find(uri: Uri): List<Map<String, Any?>> = synchronized(rows) {
        val u = "$uri"
        when {
            // For .../tree/root/document/root/children, the part before /document/ is
            // .../tree/root, so every document of that tree counts as a child.
            u.endsWith("/children") -> rows.filter { it["uri"].toString().startsWith(u.substringBefore("/document/") + "/document/") }
            else -> rows.filter { it["uri"] == u }.ifEmpty {
                rows.filter { it["uri"].toString().startsWith("$u/") }.sortedByDescending { it["date_added"] as Long }
            }
        }
    }

    /**
     * No rows gives a null cursor, except for a table uri whose last segment is media, or a
     * children listing; those get an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        find(uri).takeIf { it.isNotEmpty() || uri.lastPathSegment == "media" || "$uri".endsWith("/children") }?.let { found ->
            MatrixCursor(projection!!).apply { found.forEach { row -> addRow(projection.map { row[it] }) } }
        }

    /**
     * Only a single matching row has a type; a table listing or no match gives null.
     */
    override fun getType(uri: Uri) = find(uri).singleOrNull()?.get(MIME) as String?
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
