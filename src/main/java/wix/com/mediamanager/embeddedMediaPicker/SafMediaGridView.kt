package wix.com.mediamanager.embeddedMediaPicker

import android.content.Context
import android.net.Uri

private const val PREFS_NAME = "SafMediaGridPrefs"

private const val KEY_TREE_URI = "saved_tree_uri"

private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic", ".heif")

private val VIDEO_EXTENSIONS = setOf(".mp4", ".mov", ".mkv", ".webm", ".avi", ".3gp", ".3g2", ".m4v", ".mpeg", ".mpg", ".ts", ".flv", ".wmv", ".ogv")

private const val PLACEHOLDER_COUNT = 18

private const val BATCH_SIZE = 30

private const val GRID_COLUMNS = 3

private const val ITEM_MARGIN_PX = 1

/**
 * A video/ MIME type from the resolver wins. Any other or missing type falls back to a lowercase
 * extension match, so a name ending in ".MP4" counts as video.
 */
internal fun isVideoUri(context: Context, uri: Uri): Boolean {
    val mime = context.contentResolver.getType(uri)
    if (mime?.startsWith("video/") == true) return true
    val name = uri.lastPathSegment?.lowercase() ?: uri.toString().lowercase()
    return VIDEO_EXTENSIONS.any { ext -> name.endsWith(ext) }
}
