/*
 * Mounts a MediaPickerView through its React view manager, finds the embedded photo picker state
 * in its view tree, and plays picks, unpicks and commands on it. It checks the topItemsSelected
 * events that reach JS. A content provider registered as picker.test serves the picked files,
 * writing each one as text on open. The tests cover the selection mode, the limit and mime type
 * handed to the picker, private copies of picked files, and the deletion of those copies.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.photopicker.compose.EmbeddedPhotoPickerState
import com.alrolio.RunningApp
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class MediaPickerViewTest {
    private val running = RunningApp()
    private val manager = running.viewManager<MediaPickerViewManager>("MediaPickerView")
    private lateinit var view: MediaPickerView
    /**
     * How many topItemsSelected events earlier events calls have already returned.
     */
    private var seen = 0

    init { // the content the user picks; "gone" can't be read
        Robolectric.buildContentProvider(Media::class.java).create("picker.test")
    }

    @Test
    fun allModeReportsWholeSelectionAndPickerGetsLimitAndPhotos() {
        mount("selectionMode", "ALL", "mediaType", "Photos", "multiSelectLimit", 3)
        val info = picker().featureInfo!!
        assertEquals(listOf("image/*"), info.mimeTypes)
        assertEquals(3, info.maxSelectionLimit)

        // In ALL mode every event carries the whole current selection, and isSelected tells
        // whether the change added or removed an item.
        assertEquals(listOf(listOf(uri("a")) to true), pick("a"))
        assertEquals(listOf(listOf(uri("a"), uri("b")) to true), pick("b"))
        assertEquals(listOf(listOf(uri("b")) to false), unpick("a"))
        // Commands: the picker's revocation comes back too and reports the same selection again.
        assertEquals(emptyList<String>() to false, command("clearSelection").last())
        assertEquals(listOf(listOf(uri("c")) to true), pick("c"))
        pick("d")
        // Picking d after c and then deselecting c leaves d, reported as a removal.
        assertEquals(listOf(uri("d")) to false, command("deselectByUris", uri("c")).last())
    }

    @Test
    fun singleModeReportsChangesOfPrivateCopies() {
        mount("selectionMode", "SINGLE", "storeInPrivateStorage", true)
        // In SINGLE mode each pick sends one event; picking c and d together sends one event
        // holding both copies.
        val picks = listOf(pick("a"), pick("b"), pick("c", "d")).map { it.single() }
        assertTrue(picks.all { it.second })
        val (a, b, c, d) = picks.flatMap { it.first }
        // Each copy is a file at the returned uri's path, holding what the provider wrote, e.g.
        // bytes of a.
        assertEquals("abcd".map { "bytes of $it" }, listOf(a, b, c, d).map { file(it).readText() })

        assertEquals(listOf(listOf(a) to false), unpick("a"))
        assertFalse(file(a).exists())
        // Deselecting by a copy's uri removes that copy's file.
        assertEquals(listOf(b) to false, command("deselectByUris", b).first())
        assertFalse(file(b).exists())
        // clearSelection reports each copy in its own removal event.
        assertEquals(listOf(listOf(c) to false, listOf(d) to false), command("clearSelection").take(2))
        assertFalse(file(c).exists() || file(d).exists())
    }

    @Test
    fun unreadablePickIsDroppedAndCleanupDeletesCopies() {
        mount("storeInPrivateStorage", true)
        // gone throws on open, so only a's copy is reported.
        val a = pick("a", "gone").single().first.single()
        // The copy folder holds just that one file.
        assertEquals(listOf(file(a).name), file(a).parentFile!!.list()!!.toList())
        command("cleanupCopiedFiles")
        assertFalse(file(a).exists())

        // With autoCleanupOnUnmount on, replacing the activity's content detaches the view, and
        // its copies are deleted.
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("autoCleanupOnUnmount", true)))
        val b = pick("b").single().first.last()
        events { running.activity.setContentView(View(running.activity)) } // unmounted
        assertFalse(file(b).exists())
    }

    private fun mount(vararg props: Any) {
        view = manager.createView(3, ThemedReactContext(running.context, running.activity), null, null, JSResponderHandler())
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
        running.activity.setContentView(view)
        running.instance.completeBatch()
    }

    /**
     * Walks the view tree level by level until a level has no children, and returns the first view
     * tagged with an EmbeddedPhotoPickerState; it throws if there is none.
     */
    private fun picker() = generateSequence(listOf<View>(view)) { it.flatMap { v -> (v as? ViewGroup)?.children.orEmpty() }.ifEmpty { null } }
        .flatten().firstNotNullOf { it.tag as? EmbeddedPhotoPickerState }

    /** The (uris, isSelected) of each event that reached JS since the last call. */
    private fun events(action: () -> Unit): List<Pair<List<String>, Boolean>> {
        action()
        running.instance.completeBatch()
        val all = running.viewEvents("topItemsSelected").map { it as ReadableMap }
            .map { m -> m.getArray("uris")!!.toArrayList().map { it as String } to m.getBoolean("isSelected") }
        // Returns only the events past seen, then records the total, so each call sees just its
        // own action's events.
        return all.drop(seen).also { seen = all.size }
    }

    private fun uri(name: String) = "content://picker.test/$name"
    /**
     * Reads the uri's path as a local file; used on the uris of copies.
     */
    private fun file(uri: String) = File(Uri.parse(uri).path!!)
    private fun pick(vararg names: String) = events { picker().pick(names.map { Uri.parse(uri(it)) }) }
    private fun unpick(name: String) = events { picker().unpick(listOf(Uri.parse(uri(name)))) }
    /**
     * Commands take one argument: an array of the uris.
     */
    private fun command(name: String, vararg uris: String) = events { manager.receiveCommand(view, name, JavaOnlyArray.of(JavaOnlyArray.from(uris.toList()))) }

    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Every open writes a fresh cache file named after the last segment, so each read gives
         * bytes of that name.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val name = uri.lastPathSegment!!
            if (name == "gone") throw FileNotFoundException(name)
            val file = File(context!!.cacheDir, name).apply { writeText("bytes of $name") }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }
}
