/*
 * Builds one WritableMap per picked uri for JavaScript. extractMetadata always puts the uri, then
 * a name and size from an OpenableColumns query, then the MIME type, and chooses by its prefix.
 * Images get their bounds decoded without pixels. Videos get width, height, duration and a JPEG
 * thumbnail. Thumbnail files are kept in a shared list, under its own lock, until
 * cleanupThumbnails deletes them. Each reading failure is swallowed, so the map keeps the keys
 * that were put before it.
 */
package wix.com.mediamanager.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream

/**
 * Describes a picked item for JavaScript: its uri, name, MIME type and size from the content
 * resolver; for images and videos their dimensions, and for videos their duration and a thumbnail
 * written to the app's cache.
 */
object MediaMetadataManager {

    private const val THUMBNAIL_QUALITY = 80

    /**
     * Every thumbnail written since the last cleanup; read and changed only inside
     * synchronized(thumbnails).
     */
    private val thumbnails = mutableListOf<File>()

    fun extractMetadata(context: Context, uri: Uri): WritableMap {
        val resolver = context.contentResolver
        val metadata = Arguments.createMap()
        metadata.putString("uri", uri.toString())

        var name = uri.lastPathSegment
        try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn)
                    // A missing or null column leaves "size" out instead of putting 0.
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) metadata.putDouble("size", cursor.getLong(sizeColumn).toDouble())
                }
            }
        } catch (_: Exception) {
            // A uri that the resolver can't query still gets the rest of its metadata
        }
        metadata.putString("name", name)

        val mimeType = resolver.getType(uri)
        metadata.putString("mimeType", mimeType)
        // A null MIME type, or one such as application/pdf, gets no dimensions.
        when {
            mimeType?.startsWith("image/") == true -> putImageSize(context, uri, metadata)
            mimeType?.startsWith("video/") == true -> putVideoMetadata(context, uri, metadata)
        }
        return metadata
    }

    /** Deletes the video thumbnails that extractMetadata wrote. */
    fun cleanupThumbnails() {
        synchronized(thumbnails) {
            thumbnails.forEach { it.delete() }
            thumbnails.clear()
        }
    }

    private fun putImageSize(context: Context, uri: Uri, metadata: WritableMap) {
        // Bounds-only decoding fills outWidth and outHeight from the header without allocating a
        // bitmap.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) {
            return
        }
        // A stream that could not be decoded leaves non-positive bounds, so width and height are
        // left out rather than put as such values.
        if (options.outWidth > 0 && options.outHeight > 0) {
            metadata.putInt("width", options.outWidth)
            metadata.putInt("height", options.outHeight)
        }
    }

    private fun putVideoMetadata(context: Context, uri: Uri, metadata: WritableMap) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()?.let { metadata.putInt("width", it) }
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()?.let { metadata.putInt("height", it) }
            // The duration is in milliseconds; toLongOrNull skips a non-numeric value instead of
            // throwing.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { metadata.putDouble("duration", it.toDouble()) }
            // A null frame means no file and no "thumbnail" key.
            retriever.frameAtTime?.let { frame ->
                val file = File.createTempFile("thumbnail_", ".jpg", context.cacheDir)
                FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, it) }
                synchronized(thumbnails) { thumbnails.add(file) }
                metadata.putString("thumbnail", Uri.fromFile(file).toString())
            }
        } catch (_: Exception) {
            // A video that can't be read keeps the metadata that the resolver gave
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released.
            retriever.release()
        }
    }
}
