/*
 * Mounts SafMediaGrid views through their React view manager and checks what they list and report,
 * using FakeStore as both the MediaStore and a picked document tree. Each test fills FakeStore
 * rows, creates a grid attached tall enough to lay out every cell, and sets props or sends
 * commands. After each step it polls until the scan shows either the empty text or only tappable
 * cells. Order is read by tapping every cell and collecting changedUri from the topItemsSelected
 * events; the cells' child views give the check and video badge state.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrolio.RunningApp
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafMediaGridTest {
    private lateinit var running: RunningApp
    private lateinit var manager: SafMediaGridViewManager
    private val tree = DocumentsContract.buildTreeDocumentUri("folder", "root")

    @Before
    fun start() {
        // FakeStore rows live in a companion object, so they are cleared before each test.
        FakeStore.rows.clear()
        // Registering under media lets MediaStore content uris reach FakeStore; folder is the
        // authority of the tree below.
        Robolectric.buildContentProvider(FakeStore::class.java).create("media")
        Robolectric.buildContentProvider(FakeStore::class.java).create("folder")
        running = RunningApp()
        manager = running.viewManager("SafMediaGrid")
    }

    private fun photo(id: Long, date: Long) = FakeStore.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"), "p$id.jpg", "image/jpeg", date)
    private fun video(id: Long, date: Long) = FakeStore.add(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$id"), "v$id.mp4", "video/mp4", date)
    private fun doc(name: String, mime: String) = FakeStore.add(DocumentsContract.buildDocumentUriUsingTree(tree, name), name, mime)

    /** A grid as React Native mounts one, attached 3000px high so that every cell is laid out. */
    private fun grid(vararg props: Any, command: String? = null): SafMediaGridView {
        val view = manager.createView(11, ThemedReactContext(running.context, running.activity), null, null, JSResponderHandler())
        running.activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000))
        set(view, *props)
        command?.let { send(view, it) }
        return view
    }

    private fun set(view: SafMediaGridView, vararg props: Any) {
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
        settle(view)
    }

    private fun send(view: SafMediaGridView, command: String, vararg args: Any) {
        manager.receiveCommand(view, command, JavaOnlyArray.of(*args))
        settle(view)
    }

    private fun idle() = running.instance.completeBatch()

    private fun SafMediaGridView.children() = (0 until childCount).map { getChildAt(it) }
    /**
     * The grid's only TextView child is its empty state text.
     */
    private val SafMediaGridView.empty get() = children().filterIsInstance<TextView>().single()
    private val SafMediaGridView.cells get() = children().filterIsInstance<RecyclerView>().single()
        .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) as ViewGroup } }
    /**
     * A cell's third child is the badge shown for videos; its second child, used in checks, is the
     * selection mark.
     */
    private fun SafMediaGridView.badges() = cells.map { it.getChildAt(2).visibility == View.VISIBLE }
    private fun SafMediaGridView.checks() = cells.map { it.getChildAt(1).visibility == View.VISIBLE }

    /** Until the scan has ended: the empty state, or cells that are all items (placeholders take no taps). */
    private fun settle(view: SafMediaGridView) {
        repeat(300) {
            idle()
            // Placeholder cells have no click listener, so all cells being tappable means the scan
            // has filled them in.
            if (view.empty.visibility == View.VISIBLE || view.cells.isNotEmpty() && view.cells.all { it.hasOnClickListeners() }) {
                Thread.sleep(50) // a second scan, if any, lands too
                return idle()
            }
            Thread.sleep(10)
        }
        // After 300 rounds, a little over 3 seconds, the test fails.
        error("the scan did not end")
    }

    /**
     * Turns React maps and arrays into Kotlin maps and lists so events compare with plain
     * equality.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
        is ReadableArray -> value.toArrayList().map { plain(it) }
        else -> value
    }

    private fun events() = running.viewEvents("topItemsSelected").map { plain(it) as Map<*, *> }
    private fun lastUris() = events().last()["uris"]

    private fun tap(view: SafMediaGridView, vararg cells: Int) = cells.forEach { view.cells[it].performClick(); idle() }

    /** The uris the grid shows, in order: each cell's tap reports its uri (then cleared). */
    private fun shown(view: SafMediaGridView): List<Any?> {
        val before = events().size
        tap(view, *view.cells.indices.toList().toIntArray())
        // Clearing afterwards leaves the grid unselected for the next check.
        return events().drop(before).map { it["changedUri"] }.also { send(view, "clearSelection") }
    }

    @Test
    fun showsDevicePhotosAndVideosNewestFirstFilteredByMediaType() {
        // Dates 300, 200, 100 and 50 give the order v2, p3, p1, v4, and the badges mark the two
        // videos.
        val p1 = photo(1, 100); val v2 = video(2, 300); val p3 = photo(3, 200); val v4 = video(4, 50)
        val view = grid(command = "loadDcim")
        assertEquals(listOf(true, false, false, true), view.badges())
        assertEquals(listOf("$v2", "$p3", "$p1", "$v4"), shown(view))
        set(view, "mediaType", "Photos")
        assertEquals(listOf("$p3", "$p1"), shown(view))
        set(view, "mediaType", "Videos")
        assertEquals(listOf("$v2", "$v4"), shown(view))
    }

    @Test
    fun tapsSelectAndUnselectAndEachChangeSendsItemsSelectedWithMetadata() {
        // p1 is newer, so it is cell 0 and v2 is cell 1.
        val p1 = photo(1, 2); val v2 = video(2, 1)
        val view = grid("mediaType", "All")
        tap(view, 0)
        assertEquals(listOf(true, false), view.checks())
        // Selects v2, then unselects p1, leaving only the second cell checked.
        tap(view, 1, 0)
        assertEquals(listOf(false, true), view.checks())
        send(view, "clearSelection")
        assertEquals(listOf(false, false), view.checks())
        // Both sizes are 600, from FakeStore's name length times 100, and come back as doubles.
        val photoItem = mapOf("uri" to "$p1", "name" to "p1.jpg", "mimeType" to "image/jpeg", "size" to 600.0)
        val videoItem = mapOf("uri" to "$v2", "name" to "v2.mp4", "mimeType" to "video/mp4", "size" to 600.0)
        assertEquals(listOf(
            mapOf("uris" to listOf("$p1"), "isSelected" to true, "changedUri" to "$p1", "changedItem" to photoItem),
            mapOf("uris" to listOf("$p1", "$v2"), "isSelected" to true, "changedUri" to "$v2", "changedItem" to videoItem),
            mapOf("uris" to listOf("$v2"), "isSelected" to false, "changedUri" to "$p1", "changedItem" to photoItem),
            mapOf("uris" to emptyList<String>(), "isSelected" to false),
        ), events())
    }

    @Test
    fun selectionStopsAtTheLimitAndSingleSelectionReplaces() {
        val (_, b, c) = listOf(photo(1, 3), photo(2, 2), photo(3, 1)).map { "$it" }
        val view = grid("mediaType", "Photos", "multiSelectLimit", 2)
        // The third tap is past the limit of 2, so it sends no event and sets no check.
        tap(view, 0, 1, 2)
        assertEquals(2, events().size)
        assertEquals(listOf(true, true, false), view.checks())
        // Unselecting a and selecting c leaves b and c.
        tap(view, 0, 2)
        assertEquals(listOf(b, c), lastUris())
        // A limit of 1, or no limit with multiple selection off, makes the second tap replace the
        // first, so only b stays selected.
        for (props in listOf(arrayOf("multiSelectLimit", 1), arrayOf("multiSelectLimit", -1, "allowMultipleSelection", false))) {
            send(view, "clearSelection")
            set(view, *props)
            tap(view, 0, 1)
            assertEquals(listOf(b), lastUris())
            assertEquals(listOf(false, true, false), view.checks())
        }
    }

    @Test
    fun everyItemArrivesInOrderPastOneBatch() {
        // 35 photos dated 1 to 35, expected newest first.
        val photos = (1L..35).map { "${photo(it, it)}" }.reversed()
        // Tree documents are expected in the order they were added.
        val docs = (10..44).map { "${doc("f$it.jpg", "image/jpeg")}" }
        val view = grid(command = "loadDcim")
        assertEquals(photos, shown(view))
        send(view, "loadTree", "$tree")
        assertEquals(docs, shown(view))
    }

    @Test
    fun emptyStateOpensFolderPickerAndPickedFolderIsKeptShownAndAnnounced() {
        // b.MP4 is kept despite its octet-stream type and is badged as a video; the text, PDF and
        // folder entries are left out.
        val a = doc("a.jpg", "image/jpeg"); val b = doc("b.MP4", "application/octet-stream")
        doc("notes.txt", "text/plain"); doc("c.pdf", "application/pdf"); doc("dir.png", DocumentsContract.Document.MIME_TYPE_DIR)
        val view = grid("emptyDcimText", "No media", command = "loadDcim")
        assertEquals(View.VISIBLE to "No media", view.empty.visibility to view.empty.text)
        view.empty.performClick()
        val started = shadowOf(running.activity).nextStartedActivityForResult
        // Tapping the empty text opens the tree picker with request code 9901.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE to 9901, started.intent.action to started.requestCode)

        // The host relays the picked tree with read permission granted.
        running.host.onActivityResult(running.activity, 9901, RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        settle(view)
        assertEquals(listOf(false, true), view.badges())
        assertEquals(listOf("$a", "$b"), shown(view))
        // The grid persists read access, saves the tree in prefs and emits
        // SafMediaGridFolderPicked.
        assertEquals(listOf(tree to true), running.context.contentResolver.persistedUriPermissions.map { it.uri to it.isReadPermission })
        assertEquals("$tree", running.context.getSharedPreferences("SafMediaGridPrefs", 0).getString("saved_tree_uri", null))
        assertEquals(listOf(mapOf("treeUri" to "$tree")), running.deviceEvents("SafMediaGridFolderPicked").map { plain(it) })

        photo(1, 1)
        // A new grid loading DCIM still shows the saved folder, not the newly added photo.
        assertEquals(listOf("$a", "$b"), shown(grid(command = "loadDcim")))
    }

    @Test
    fun commandsLoadTreeAndReloadFromPrefs() {
        // With Photos as mediaType, only a.jpg of the tree is listed; the webm and the device
        // photo are not.
        val a = doc("a.jpg", "image/jpeg"); doc("v.webm", "video/webm"); photo(1, 1)
        val other = grid("mediaType", "Photos")
        val view = grid("mediaType", "Photos")
        send(view, "loadTree", "$tree")
        assertEquals(listOf("$a"), shown(view))

        // other was created before the tree was saved; reloadFromPrefs makes it read the saved
        // uri.
        running.context.getSharedPreferences("SafMediaGridPrefs", 0).edit().putString("saved_tree_uri", "$tree").commit()
        send(other, "reloadFromPrefs")
        assertEquals(listOf("$a"), shown(other))
    }
}
