package wix.com.mediamanager.embeddedMediaPicker

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Copies picked media into the app's private storage, so that they stay readable after the
 * picker's grant is revoked.
 */
object UriCopyHelper {

    private const val COPIES_FOLDER = "picked_media"

    /** The copy's file Uri, or null when the content can't be read. */
    fun copyUriToPrivateStorage(context: Context, uri: Uri): Uri? {
        val extension = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        val folder = File(context.filesDir, COPIES_FOLDER).apply { mkdirs() }
        val copy = File.createTempFile("media_", extension?.let { ".$it" }, folder)
        val copied = try {
            context.contentResolver.openInputStream(uri)?.use { source -> copy.outputStream().use { source.copyTo(it) } }
        } catch (_: Exception) {
            null
        }
        if (copied == null) {
            copy.delete()
            return null
        }
        return Uri.fromFile(copy)
    }

    /** Deletes a copy that copyUriToPrivateStorage made; true when it did. */
    fun deleteFile(context: Context, uri: Uri): Boolean {
        val name = uri.lastPathSegment ?: return false
        return File(File(context.filesDir, COPIES_FOLDER), name).delete()
    }
}
