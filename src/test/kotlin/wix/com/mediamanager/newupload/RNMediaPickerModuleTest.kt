/*
 * Calls RNMediaPickerModule's pickMedia and pickMultipleMedia, plays back the pickers' results,
 * and checks both the intents started and what each promise resolves or rejects with. Photo and
 * video filters start the system photo picker, whose result goes through the activity's result
 * registry. Document filters start a document picker, whose result the React host hands to the
 * module by request code. A content provider under media.test serves a 6x4 PNG for any name, along
 * with names, sizes and a type by extension, so metadata and dimensions can be checked.
 */
package wix.com.mediamanager.newupload

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.alrolio.RunningApp
import com.alrolio.standin.JsPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNMediaPickerModuleTest {
    private val running = RunningApp()
    private val module = running.module<RNMediaPickerModule>("RNMediaPicker")

    init {
        // Registers the provider under media.test, the authority that uri builds on.
        Robolectric.buildContentProvider(Media::class.java).create("media.test")
    }

    private fun uri(name: String) = Uri.parse("content://media.test/$name")

    /** Calls the module; the picker it started, and the promise. */
    private fun pick(call: (JsPromise) -> Unit): Pair<Intent, JsPromise> {
        val promise = JsPromise()
        call(promise)
        // Takes the next activity started for a result, so a pick must start one or this fails.
        return shadowOf(running.activity).nextStartedActivityForResult.intent to promise
    }

    /** The photo picker's result, which reaches the activity's result registry. */
    private fun photoPickerReturns(picker: Intent, resultCode: Int, data: Intent?) {
        shadowOf(running.activity).receiveResult(picker, resultCode, data)
        // Idles the main looper so work posted from the result runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The document picker's result, which the React host hands to the modules. */
    private fun documentPickerReturns(requestCode: Int, resultCode: Int, data: Intent?) =
        running.host.onActivityResult(running.activity, requestCode, resultCode, data)

    private fun clip(vararg names: String) = Intent().apply {
        // The first name makes the ClipData and the rest are added as further items.
        clipData = ClipData.newRawUri(null, uri(names[0])).apply { names.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
    }

    /**
     * Reads the name field of each map in a resolved array.
     */
    private fun names(value: Any?) = (value as ReadableArray).let { array -> (0 until array.size()).map { array.getMap(it)!!.getString("name") } }

    @Test
    fun pickMediaResolvesThePickedPhotosMetadataAndRejectsACancel() {
        val (picker, promise) = pick { module.pickMedia(JavaOnlyArray.of("images"), it) }
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        photoPickerReturns(picker, Activity.RESULT_OK, Intent().setData(uri("photo.png")))
        val item = promise.value as ReadableMap
        assertEquals(uri("photo.png").toString(), item.getString("uri"))
        assertEquals("photo.png", item.getString("name"))
        assertEquals("image/png", item.getString("mimeType"))
        // Size is the cache file's length, compared as a double.
        assertEquals(File(running.app.cacheDir, "photo.png").length().toDouble(), item.getDouble("size"), 0.0)
        // Width and height come from the provider's 6x4 PNG.
        assertEquals(listOf(6, 4), listOf(item.getInt("width"), item.getInt("height")))

        val (again, cancelled) = pick { module.pickMedia(JavaOnlyArray.of("images"), it) }
        photoPickerReturns(again, Activity.RESULT_CANCELED, null)
        assertEquals(RNMediaPickerModule.E_PICKER_CANCELLED, cancelled.code)
    }

    @Test
    fun pickMultipleMediaResolvesEveryItemWithinTheLimit() {
        val (picker, promise) = pick { module.pickMultipleMedia(JavaOnlyArray.of("VIDEOS"), 3, it) }
        // The limit goes to the picker as its maximum count.
        assertEquals(3, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        photoPickerReturns(picker, Activity.RESULT_OK, clip("photo.png", "clip.mp4"))
        assertEquals(listOf("photo.png", "clip.mp4"), names(promise.value))

        // Nothing picked counts as a cancel.
        val (again, nothing) = pick { module.pickMultipleMedia(JavaOnlyArray.of("VIDEOS"), 3, it) }
        // A result with neither data nor clip items rejects as a cancel.
        photoPickerReturns(again, Activity.RESULT_OK, Intent())
        assertEquals(RNMediaPickerModule.E_PICKER_CANCELLED, nothing.code)

        val (another, _) = pick { module.pickMultipleMedia(JavaOnlyArray.of("VIDEOS"), 5, it) }
        assertEquals(5, another.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
    }

    @Test
    fun theFiltersChooseThePickerAndItsTypes() {
        // Returns the type of the started photo picker intent.
        fun photoType(vararg filters: String): String? = pick { module.pickMedia(JavaOnlyArray.of(*filters), it) }.first.type
        assertEquals("image/*", photoType("Images"))
        assertEquals("video/*", photoType("videos"))
        // Both media filters together, or an unknown one, give the same type as no filter, and
        // that type is not images only.
        assertEquals(photoType(), photoType("IMAGES", "VIDEOS"))
        assertEquals(photoType(), photoType("unknown"))
        assertTrue(photoType() != "image/*")

        val (documents, _) = pick { module.pickMedia(JavaOnlyArray.of("documents"), it) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.action)
        assertEquals("*/*", documents.type)
        // A documents filter opens a document picker for any type, with extra mime types that
        // include PDF.
        assertTrue(documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.contains("application/pdf"))
        val (withImages, _) = pick { module.pickMedia(JavaOnlyArray.of("DOCUMENTS", "IMAGES"), it) }
        assertTrue(withImages.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.contains("image/*"))
    }

    @Test
    fun theDocumentPickerResolvesItsItemsTrimmedToTheLimit() {
        val (_, one) = pick { module.pickMedia(JavaOnlyArray.of("DOCUMENTS"), it) }
        // The single document result is matched by DOCUMENT_PICKER_REQUEST, and its type comes
        // from the provider.
        documentPickerReturns(RNMediaPickerModule.DOCUMENT_PICKER_REQUEST, Activity.RESULT_OK, Intent().setData(uri("notes.pdf")))
        assertEquals("application/pdf", (one.value as ReadableMap).getString("mimeType"))

        val (picker, several) = pick { module.pickMultipleMedia(JavaOnlyArray.of("DOCUMENTS"), 2, it) }
        // Picking several documents allows multiple selection.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Another request's result leaves the promise alone.
        documentPickerReturns(99, Activity.RESULT_OK, clip("notes.pdf"))
        // Three items against a limit of 2: the first two are kept.
        documentPickerReturns(RNMediaPickerModule.DOCUMENT_PICKER_MULTI_REQUEST, Activity.RESULT_OK, clip("notes.pdf", "photo.png", "clip.mp4"))
        assertEquals(listOf("notes.pdf", "photo.png"), names(several.value))

        val (_, cancelled) = pick { module.pickMultipleMedia(JavaOnlyArray.of("DOCUMENTS"), 2, it) }
        documentPickerReturns(RNMediaPickerModule.DOCUMENT_PICKER_MULTI_REQUEST, Activity.RESULT_CANCELED, null)
        assertEquals(RNMediaPickerModule.E_PICKER_CANCELLED, cancelled.code)
    }

    @Test
    fun rejectsWithoutAnActivity() {
        // After the host is destroyed there is no current activity to start a picker from.
        running.context.onHostDestroy()
        val promise = JsPromise()
        module.pickMedia(JavaOnlyArray.of("IMAGES"), promise)
        assertEquals(RNMediaPickerModule.E_ACTIVITY_DOES_NOT_EXIST, promise.code)
    }

    /** The device's media: a 6x4 PNG, a video and a PDF, with their names and sizes. */
    class Media : ContentProvider() {
        private val types = mapOf("png" to "image/png", "mp4" to "video/mp4", "pdf" to "application/pdf")

        /**
         * Each name gets a 6x4 PNG on first use, whatever its extension, so video and PDF names
         * read as that image too.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!).apply {
            if (!exists()) outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        override fun onCreate() = true
        /**
         * The type comes from the extension; any other extension gives null.
         */
        override fun getType(uri: Uri) = types[uri.lastPathSegment!!.substringAfterLast('.')]
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Returns one row of name and size for any uri, whatever columns were asked for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
