/*
 * Shows a three-column grid of image and video thumbnails. They come either from a saved SAF tree
 * URI, listing only its direct children, or from MediaStore. Each load clears the list on the UI
 * thread, scans on a new background Thread, and posts results back in batches of 30. A scan
 * counter makes posts from a superseded scan do nothing. While loading, the adapter adds
 * shimmering placeholder cells. Taps update a selection list in the view that is mirrored into the
 * adapter by URI string and reported through onSelectionChange.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import wix.com.mediamanager.R

/**
 * SharedPreferences file and key that hold the saved tree URI; this view only reads it.
 */
private const val PREFS_NAME = "SafMediaGridPrefs"

private const val KEY_TREE_URI = "saved_tree_uri"

/**
 * Compared with endsWith against lowercased names, so each entry keeps its leading dot.
 */
private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic", ".heif")

private val VIDEO_EXTENSIONS = setOf(".mp4", ".mov", ".mkv", ".webm", ".avi", ".3gp", ".3g2", ".m4v", ".mpeg", ".mpg", ".ts", ".flv", ".wmv", ".ogv")

private const val PLACEHOLDER_COUNT = 18

/**
 * Example: 95 results are posted as batches of 30, 30, 30 and 5.
 */
private const val BATCH_SIZE = 30

private const val GRID_COLUMNS = 3

/**
 * Applied on all four sides of a cell, so neighbouring thumbnails end up 2 px apart.
 */
private const val ITEM_MARGIN_PX = 1

/**
 * Called on every bind. The MIME type is checked first; the extension of the lowercased last path
 * segment is the fallback, so a name ending in CLIP.MP4 matches .mp4.
 */
internal fun isVideoUri(context: Context, uri: Uri): Boolean {
    val mime = context.contentResolver.getType(uri)
    if (mime?.startsWith("video/") == true) return true
    val name = uri.lastPathSegment?.lowercase() ?: uri.toString().lowercase()
    return VIDEO_EXTENSIONS.any { ext -> name.endsWith(ext) }
}

/**
 * Media grid backed by a SAF tree URI, falling back to MediaStore images/videos when no
 * tree URI is saved.
 *
 * The empty state view is clickable and invokes [onRequestFolderPicker].
 *
 * On Android 14+ the tree is listed via DocumentFile; below API 34 via a single
 * DocumentsContract children query.
 */
class SafMediaGridView(context: Context) : FrameLayout(context) {

    /**
     * Null or any value of 0 or below means no cap; 1 makes each new tap replace the current
     * selection.
     */
    var multiSelectLimit: Int? = null

    /**
     * Reloads only on a real change. "Photos" excludes videos, "Videos" excludes images, and any
     * other value includes both.
     */
    var mediaType: String? = null
        set(value) {
            val old = field
            field = value
            if (old != value) reload()
        }

    private var _savedTreeUri: Uri? = null

    var savedTreeUri: Uri?
        get() = _savedTreeUri
        set(value) {
            val old = _savedTreeUri
            _savedTreeUri = value
            // Compared as strings, so an equal URI in a new Uri object does not reload. Setting
            // null reloads and may pick the URI back up from preferences.
            if (old?.toString() != value?.toString()) reload()
        }

    /**
     * Invoked when the empty-state text is tapped.
     */
    var onRequestFolderPicker: (() -> Unit)? = null

    // (lastSelectedUri, allSelectedUris, isSelected)
    var onSelectionChange: ((Uri?, List<Uri>, Boolean) -> Unit)? = null

    // Optional cleanup run once when the view detaches from the window.
    var onDetachCleanup: (() -> Unit)? = null

    /** Sets the tree URI without triggering a reload. */
    fun setInitialSavedTreeUri(uri: Uri?) {
        // Nothing is loaded by this call; a later reload, loadTree or loadDcim must follow.
        _savedTreeUri = uri
    }

    // Re-measures and re-lays out the children at the current size on the next loop iteration.
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    /**
     * Each layout request also posts one manual measure and layout at the current size. Removing
     * the pending runnable first turns several requests in one frame into a single pass.
     */
    override fun requestLayout() {
        super.requestLayout()
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDetachCleanup?.invoke()
        // Cleared after running, so a later reattach and detach does not run the same cleanup
        // again.
        onDetachCleanup = null
    }

    var tintColor: Int? = null
        set(value) {
            field = value
            // The guard keeps the setter usable before setupUi has created the adapter. Visible
            // cells keep their old colour until they are rebound.
            if (::_adapter.isInitialized) _adapter.tintColor = value
        }

    /**
     * Read when setupUi builds the empty view to choose its text colour.
     */
    var isDarkTheme: Boolean = false
    /**
     * Shown by the empty view when a MediaStore scan or a tree listing finds nothing.
     */
    var emptyDcimText: String = ""
    var emptyFolderText: String = ""

    /**
     * When false, every new tap clears the selection first, so at most one item is selected.
     */
    var allowMultipleSelection: Boolean = true

    /**
     * The adapter receives this same list object and is only told about changes, so it must be
     * changed only on the UI thread through post.
     */
    private val _mediaItems = mutableListOf<Uri>()
    /**
     * Kept in tap order; onSelectionChange gets a copy each time.
     */
    private val _selectedUris = mutableListOf<Uri>()

    private lateinit var _adapter: SafGridAdapter
    private var _recyclerView: RecyclerView? = null
    private var _emptyStateView: TextView? = null
    private var _loadingThread: Thread? = null
    /**
     * Increased by each load; posts carry the value from their scan and are dropped once it has
     * moved on.
     */
    private var _scanCount = 0

    private val _prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        setupUi()
    }

    private fun setupUi() {
        // Tapping a selected item removes it. Otherwise the clear rules run first and the cap
        // second. Example: limit 3 with [a, b, c] selected: tapping d returns early with no
        // callback.
        _adapter = SafGridAdapter(_mediaItems, tintColor) { uri ->
            if (_selectedUris.contains(uri)) {
                _selectedUris.remove(uri)
                _adapter.setSelected(_selectedUris)
                onSelectionChange?.invoke(uri, _selectedUris.toList(), false)
            } else {
                if (allowMultipleSelection) {
                    if (multiSelectLimit == 1) _selectedUris.clear()
                } else {
                    _selectedUris.clear()
                }
                val limit = multiSelectLimit
                if (limit != null && limit > 0 && _selectedUris.size >= limit) return@SafGridAdapter
                _selectedUris.add(uri)
                _adapter.setSelected(_selectedUris)
                onSelectionChange?.invoke(uri, _selectedUris.toList(), true)
            }
        }

        val recyclerView = RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, GRID_COLUMNS)
            adapter = _adapter
            // Without an item animator, selection rebinds and full refreshes redraw without change
            // animations.
            itemAnimator = null
        }
        _recyclerView = recyclerView

        val emptyView = TextView(context).apply {
            text = emptyDcimText
            textSize = 14f
            setTextColor(if (isDarkTheme) 0xFFB0B0B0.toInt() else 0xFF616161.toInt())
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onRequestFolderPicker?.invoke() }
        }
        _emptyStateView = emptyView

        // Added after the grid so the empty view draws on top of it when visible.
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emptyView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Reloads media using the current savedTreeUri.
     * Priority: _savedTreeUri (already in memory) → SharedPreferences → DCIM.
     */
    private fun reload() {
        // If we already have the URI in memory, use it directly — do not read from SharedPreferences.
        val treeUri = _savedTreeUri
            ?: getSavedTreeUriFromPrefs()?.also { _savedTreeUri = it }

        // Example: setting savedTreeUri to null with a URI still in preferences reloads that tree,
        // not MediaStore.
        if (treeUri != null) loadTree(treeUri) else loadDcim()
    }

    /**
     * Reads the SAF URI persisted in SharedPreferences; null when missing or unparsable.
     */
    private fun getSavedTreeUriFromPrefs(): Uri? {
        val treeUriString = _prefs.getString(KEY_TREE_URI, null) ?: return null
        // A missing key returns null before parsing, and a parse exception also gives null.
        return runCatching { Uri.parse(treeUriString) }.getOrNull()
    }

    /** Re-reads the persisted tree URI and reloads. */
    fun reloadFromPrefs() {
        // Update in memory first, then reload
        _savedTreeUri = getSavedTreeUriFromPrefs()
        // The in-memory value is replaced before reload so the old tree is not reused; an empty
        // preference falls back to loadDcim.
        reload()
    }

    // Loads images and videos from MediaStore, newest first.
    fun loadDcim() {
        // Interrupt any previous scan so it stops reading the cursor and posting UI updates
        _loadingThread?.interrupt()
        // The reset and the scan start run later on the UI thread. Until the new scan's counter is
        // taken, batches from the previous scan can still be added.
        post {
            _mediaItems.clear()
            _emptyStateView?.text = ""
            _adapter.setLoading(true)
            updateEmptyState()
            // Two loads asked for in one frame both get here before either scan runs, so the
            // interrupt above missed the first: stop it, and drop whatever it still posts.
            _loadingThread?.interrupt()
            // Captured by the thread and every post it makes; comparing it with _scanCount is what
            // drops stale results.
            val scan = ++_scanCount
            _loadingThread = Thread {
                // mediaType is read once on the background thread as the scan starts.
                val includeImages = mediaType != "Videos"
                val includeVideos = mediaType != "Photos"
                val resolver = context.contentResolver
                val uris = mutableListOf<Pair<Uri, Long>>()

                try {
                    if (includeImages) {
                        // Each table is sorted on its own; the two lists are only merged by the
                        // resort after both queries.
                        resolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED),
                            null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC"
                        )?.use { cursor ->
                            val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                            val dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                            while (cursor.moveToNext()) {
                                // Thread.interrupted clears the flag, but returning immediately
                                // ends this scan, so the cleared flag is not needed again.
                                if (Thread.interrupted()) return@Thread
                                val id = cursor.getLong(idColumn)
                                // A missing DATE_ADDED column gives 0, which sorts those items
                                // last.
                                val dateAdded = if (dateColumn >= 0) cursor.getLong(dateColumn) else 0L
                                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) to dateAdded)
                            }
                        }
                    }

                    if (includeVideos) {
                        resolver.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED),
                            null, null, "${MediaStore.Video.Media.DATE_ADDED} DESC"
                        )?.use { cursor ->
                            val idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                            val dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
                            while (cursor.moveToNext()) {
                                if (Thread.interrupted()) return@Thread
                                val id = cursor.getLong(idColumn)
                                val dateAdded = if (dateColumn >= 0) cursor.getLong(dateColumn) else 0L
                                uris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) to dateAdded)
                            }
                        }
                    }
                } catch (_: SecurityException) {
                    // Missing media permission: continue with whatever was collected
                }

                if (Thread.interrupted()) return@Thread
                // Example: images dated 300 and 100 plus a video dated 200 become image 300, video
                // 200, image 100. The sort is stable, so on equal dates images stay ahead of
                // videos.
                val sorted = uris.sortedByDescending { it.second }.map { it.first }
                var insertedCount = 0

                while (insertedCount < sorted.size) {
                    if (Thread.interrupted()) return@Thread

                    val endIndex = minOf(insertedCount + BATCH_SIZE, sorted.size)
                    // A view of sorted, which is never changed afterwards, so the posted batch
                    // stays valid.
                    val batch = sorted.subList(insertedCount, endIndex)
                    val isLastBatch = endIndex >= sorted.size

                    post {
                        if (scan != _scanCount) return@post
                        val startPosition = _mediaItems.size
                        _mediaItems.addAll(batch)
                        // Turning loading off with the last batch removes the trailing
                        // placeholders in the same UI pass.
                        if (isLastBatch) _adapter.setLoading(false)
                        _adapter.notifyBatchInserted(startPosition, batch.size)
                        updateEmptyState()
                    }

                    insertedCount = endIndex
                }

                // The batch loop posts nothing for an empty result, so this post alone ends
                // loading and shows the empty text.
                if (sorted.isEmpty()) {
                    post {
                        if (scan != _scanCount) return@post
                        _adapter.setLoading(false)
                        _emptyStateView?.text = emptyDcimText
                        updateEmptyState()
                    }
                }
            }.also { it.start() }
        }
    }

    fun loadTree(treeUri: Uri) {
        // Interrupt any previous scan so it stops reading the cursor and posting UI updates
        _loadingThread?.interrupt()
        post {
            _mediaItems.clear()
            _emptyStateView?.text = ""
            _adapter.setLoading(true)
            updateEmptyState()
            // Two loads asked for in one frame both get here before either scan runs, so the
            // interrupt above missed the first: stop it, and drop whatever it still posts.
            _loadingThread?.interrupt()
            val scan = ++_scanCount
            _loadingThread = Thread {
                val includeImages = mediaType != "Videos"
                val includeVideos = mediaType != "Photos"

                // API 34+ lists via DocumentFile; older versions read document ID, MIME type
                // and display name in a single DocumentsContract query.
                val files = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Both listers return a list even on failure, possibly partial or empty;
                    // failures then show as an empty folder.
                    loadTreeViaDocumentFile(treeUri, includeImages, includeVideos)
                } else {
                    loadTreeViaDocumentsContract(treeUri, includeImages, includeVideos)
                }

                if (Thread.interrupted()) return@Thread
                var insertedCount = 0

                while (insertedCount < files.size) {
                    if (Thread.interrupted()) return@Thread

                    val endIndex = minOf(insertedCount + BATCH_SIZE, files.size)
                    val batch = files.subList(insertedCount, endIndex)

                    post {
                        if (scan != _scanCount) return@post
                        val startPosition = _mediaItems.size
                        _mediaItems.addAll(batch)
                        // The last batch ends loading, and only then can the folder text apply.
                        if (endIndex >= files.size) {
                            _adapter.setLoading(false)
                            if (_mediaItems.isEmpty()) _emptyStateView?.text = emptyFolderText
                        }
                        _adapter.notifyBatchInserted(startPosition, batch.size)
                        updateEmptyState()
                    }

                    insertedCount = endIndex
                }

                if (files.isEmpty()) {
                    post {
                        if (scan != _scanCount) return@post
                        _adapter.setLoading(false)
                        _emptyStateView?.text = emptyFolderText
                        updateEmptyState()
                    }
                }
            }.also { it.start() }
        }
    }

    // API 34+: lists the tree's children via DocumentFile.
    // The interrupt flag is left set so the caller stops as well.
    private fun loadTreeViaDocumentFile(
        treeUri: Uri,
        includeImages: Boolean,
        includeVideos: Boolean
    ): List<Uri> {
        val result = mutableListOf<Uri>()
        // A null DocumentFile for the URI gives an empty list; listFiles covers direct children
        // only, and folders are skipped by isFile.
        val tree = DocumentFile.fromTreeUri(context, treeUri) ?: return result
        tree.listFiles().forEach { file ->
            if (Thread.currentThread().isInterrupted) return result
            if (file.isFile && isSupportedMediaFile(file, includeImages, includeVideos)) {
                result.add(file.uri)
            }
        }
        return result
    }

    // Below API 34: reads document ID, MIME type and display name in a single query.
    // The interrupt flag is left set so the caller stops as well.
    private fun loadTreeViaDocumentsContract(
        treeUri: Uri,
        includeImages: Boolean,
        includeVideos: Boolean
    ): List<Uri> {
        val result = mutableListOf<Uri>()
        // A URI that is not a tree URI makes getTreeDocumentId throw, which ends with an empty
        // list.
        val treeDocId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (_: Exception) {
            return result
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId)
        val resolver = context.contentResolver
        try {
            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
                ),
                null, null, null
            )?.use { cursor ->
                val docIdCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val mimeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                val nameCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // Breaking keeps the items found so far; the caller sees the still-set
                    // interrupt flag and discards them.
                    if (Thread.currentThread().isInterrupted) break
                    val mimeType = if (mimeCol >= 0) cursor.getString(mimeCol)?.lowercase() else null
                    // The MIME type is already lowercased, and folders are skipped before any name
                    // check.
                    if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) continue
                    val docId = if (docIdCol >= 0) cursor.getString(docIdCol) else null
                    val displayName = if (nameCol >= 0) cursor.getString(nameCol)?.lowercase() else null
                    // A row without a document ID is skipped even if its type matches.
                    if (docId != null &&
                        isSupportedMediaFromDocs(mimeType, displayName, includeImages, includeVideos)
                    ) {
                        result.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, docId))
                    }
                }
            }
        } catch (_: Exception) {
            // Query failures leave whatever was collected so far
        }
        return result
    }

    private fun isSupportedMediaFromDocs(
        mimeType: String?,
        displayName: String?,
        includeImages: Boolean,
        includeVideos: Boolean
    ): Boolean {
        if (mimeType != null) {
            if (includeImages && mimeType.startsWith("image/")) return true
            if (includeVideos && mimeType.startsWith("video/")) return true
        }
        if (displayName != null) {
            // Example: "clip.mp4?x" is cut to "clip.mp4" and matches. With includeVideos false it
            // is rejected even though its MIME type says video.
            val name = displayName.substringBefore('?').lowercase()
            if (includeImages && IMAGE_EXTENSIONS.any { name.endsWith(it) }) return true
            if (includeVideos && VIDEO_EXTENSIONS.any { name.endsWith(it) }) return true
        }
        return false
    }

    // Uses the MIME type (from DocumentFile, else ContentResolver), then falls back to the
    // extension of the name or, if the name is null, of the last path segment.
    private fun isSupportedMediaFile(
        file: DocumentFile,
        includeImages: Boolean,
        includeVideos: Boolean
    ): Boolean {
        // The ContentResolver lookup runs only when DocumentFile reports no type.
        val mediaType = file.type?.lowercase() ?: context.contentResolver.getType(file.uri)?.lowercase()
        if (mediaType != null) {
            if (includeImages && mediaType.startsWith("image/")) return true
            if (includeVideos && mediaType.startsWith("video/")) return true
        }
        val name = file.name?.lowercase()
            ?: file.uri.lastPathSegment?.lowercase()
            ?: return false
        val filename = name.substringBefore('?')
        if (includeImages && IMAGE_EXTENSIONS.any { filename.endsWith(it) }) return true
        if (includeVideos && VIDEO_EXTENSIONS.any { filename.endsWith(it) }) return true
        return false
    }

    /**
     * Returns a copy, so callers cannot change the view's selection.
     */
    fun getSelectedUris(): List<Uri> = _selectedUris.toList()

    fun clearSelection() {
        _selectedUris.clear()
        // The adapter refreshes every row here; onSelectionChange then gets a null URI to mark a
        // bulk clear.
        _adapter.clearSelection()
        onSelectionChange?.invoke(null, emptyList(), false)
    }

    private fun updateEmptyState() {
        val hasItems = _mediaItems.isNotEmpty()
        val isLoading = _adapter.isCurrentlyLoading()
        // The empty view shows only after loading ends with no items; during loading the
        // placeholders fill the grid instead.
        val showEmpty = !hasItems && !isLoading
        _emptyStateView?.apply {
            visibility = if (showEmpty) VISIBLE else GONE
            if (showEmpty) bringToFront()
        }
    }

    // Grid adapter showing thumbnails with selection and video badges,
    // plus shimmering placeholders while loading.
    private class SafGridAdapter(
        private val items: MutableList<Uri>,
        var tintColor: Int?,
        private val onClick: (Uri) -> Unit
    ) : RecyclerView.Adapter<SafGridAdapter.SafViewHolder>() {

        /**
         * Selection is held as URI strings, so URIs with equal text count as the same item.
         */
        private val _selected = mutableSetOf<String>()
        private var _loading = false
        fun isCurrentlyLoading() = _loading

        /**
         * With stable IDs, a full refresh can keep cells bound to the same URI; placeholders are
         * keyed by position.
         */
        init { setHasStableIds(true) }

        override fun getItemId(position: Int): Long {
            // Stable ID based on URI content hashcode (not position);
            // placeholders hash their position
            if (position < items.size) {
                return items[position].toString().hashCode().toLong()
            } else {
                return "placeholder_$position".hashCode().toLong()
            }
        }

        /**
         * Only rows whose selection actually changed are rebound. Example: old {a, b}, new {b, c}
         * gives the difference {a, c}, so two rows are notified.
         */
        fun setSelected(uris: List<Uri>) {
            val oldUris = _selected.toSet()
            val newUris = uris.map { it.toString() }.toSet()
            val diff = oldUris.symmetricDifference(newUris)
            _selected.clear()
            _selected.addAll(newUris)
            diff.forEach { uriString ->
                val idx = items.indexOfFirst { it.toString() == uriString }
                if (idx >= 0) notifyItemChanged(idx)
            }
        }

        private fun <T> Set<T>.symmetricDifference(other: Set<T>): Set<T> =
            (this - other) + (other - this)

        /**
         * Example: 7 items fill 3 rows, so 3 extra rows (9 placeholders) are added; 30 items fill
         * 10 rows, so one row of 3 is added.
         */
        private fun trailingPlaceholderCount(): Int {
            if (!_loading) return 0
            val rowsInUse = (items.size + GRID_COLUMNS - 1) / GRID_COLUMNS
            // At least one placeholder row; fills the grid up to six rows while loading
            val extraRows = maxOf(6 - rowsInUse, 1)
            return extraRows * GRID_COLUMNS
        }

        override fun getItemCount() = items.size + trailingPlaceholderCount()

        fun setLoading(value: Boolean) {
            // Skipping an unchanged value avoids a needless full refresh.
            if (_loading == value) return
            _loading = value
            notifyDataSetChanged()
        }

        fun clearSelection() {
            _selected.clear()
            notifyDataSetChanged()
        }

        fun notifyBatchInserted(start: Int, count: Int) {
            notifyDataSetChanged()
        }

        /**
         * Builds one layout for every cell: the thumbnail fills it, with a check badge at the top
         * end and a video badge at the bottom end. The shimmer drawable behind the thumbnail is
         * also what placeholders show.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SafViewHolder {
            val shimmerColor = 0xFFE0E0E0.toInt()

            val cell = FrameLayout(parent.context)

            val shimmerDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 0f
                setColor(shimmerColor)
            }

            val imageView = ImageView(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = shimmerDrawable
            }

            // Truncates to whole pixels; at density 2.75, 22 dp is 60.5, which becomes 60 px.
            fun dp(value: Int): Int =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value.toFloat(),
                    parent.resources.displayMetrics
                ).toInt()

            val checkView = ImageView(parent.context).apply {
                val size = dp(22)
                layoutParams = FrameLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = dp(6)
                    marginEnd = dp(6)
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF4CAF50.toInt())
                }
                setPadding(dp(4), dp(4), dp(4), dp(4))
                setImageResource(R.drawable.ic_check_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
                visibility = View.GONE
            }

            val videoIconView = ImageView(parent.context).apply {
                val size = dp(14)
                layoutParams = FrameLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    bottomMargin = dp(4)
                    marginEnd = dp(4)
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(2).toFloat()
                    setColor(0xCC000000.toInt())
                }
                setPadding(dp(2), dp(2), dp(2), dp(2))
                setImageResource(R.drawable.ic_videocam)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setColorFilter(0xFFFFFFFF.toInt())
                visibility = View.GONE
            }

            cell.addView(imageView)
            cell.addView(checkView)
            cell.addView(videoIconView)

            return SafViewHolder(cell, imageView, checkView, videoIconView, shimmerDrawable)
        }

        override fun onBindViewHolder(holder: SafViewHolder, position: Int) {
            val screenWidth = holder.itemView.resources.displayMetrics.widthPixels
            // Based on screen width, not the grid's width. Example: 1080 px gives 360 − 2 = 358 px
            // per cell, and the margins bring each column back to 360.
            val cellSize = (screenWidth / GRID_COLUMNS.toFloat() - 2 * ITEM_MARGIN_PX).toInt()

            // A holder's existing params are reused and resized, so a recycled cell is never left
            // at an older size.
            val params = (holder.itemView.layoutParams as? RecyclerView.LayoutParams)
                ?: RecyclerView.LayoutParams(cellSize, cellSize)
            params.width = cellSize
            params.height = cellSize
            params.setMargins(ITEM_MARGIN_PX, ITEM_MARGIN_PX, ITEM_MARGIN_PX, ITEM_MARGIN_PX)
            holder.itemView.layoutParams = params

            if (position < items.size) {
                val uri = items[position]
                val isVideo = isVideoUri(holder.itemView.context, uri)
                holder.bind(uri, isVideo, _selected.contains(uri.toString()), tintColor, onClick)
            } else {
                holder.bindPlaceholder()
            }
        }

        class SafViewHolder(
            itemView: View,
            private val imageView: ImageView,
            private val checkView: ImageView,
            private val videoIconView: ImageView,
            private val shimmerDrawable: GradientDrawable
        ) : RecyclerView.ViewHolder(itemView) {

            /**
             * Holds at most one running animator per holder; startShimmer returns early while one
             * is running.
             */
            private var shimmerAnim: ObjectAnimator? = null

            // Converts dp to pixels using this holder's display metrics.
            private fun dp(dp: Int): Float =
                dp * imageView.resources.displayMetrics.density

            fun bind(
                uri: Uri,
                isVideo: Boolean,
                isSelected: Boolean,
                tintColor: Int?,
                onClick: (Uri) -> Unit
            ) {
                // A recycled placeholder holder must stop pulsing first, because stopShimmer
                // resets alpha and the selection alpha below must be set after it.
                stopShimmer()
                Glide.with(imageView.context)
                    .load(uri)
                    .centerCrop()
                    .into(imageView)

                videoIconView.visibility = if (isVideo) View.VISIBLE else View.GONE

                // Visual feedback of selection: slightly dim + scale
                imageView.alpha = if (isSelected) 0.8f else 1f
                imageView.animate().scaleX(if (isSelected) 0.92f else 1f)
                    .scaleY(if (isSelected) 0.92f else 1f).setDuration(120).start()

                // Rounded corners when selected
                if (isSelected) {
                    // The shimmer background gets the same 8 dp radius as the clip outline, so the
                    // corners match.
                    shimmerDrawable.cornerRadius = dp(8)
                    imageView.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, dp(8))
                        }
                    }
                    imageView.clipToOutline = true
                } else {
                    shimmerDrawable.cornerRadius = 0f
                    imageView.clipToOutline = false
                    imageView.outlineProvider = null
                }

                checkView.visibility = if (isSelected) View.VISIBLE else View.GONE
                // With no tint, the badge colour matches the default background set in
                // onCreateViewHolder.
                val bgColor = tintColor ?: 0xFF4CAF50.toInt()
                val checkBg = checkView.background
                if (checkBg is GradientDrawable) checkBg.setColor(bgColor)
                checkView.setColorFilter(contrastingColor(bgColor))

                // The listener is reset on each bind so a recycled cell reports its current URI.
                itemView.setOnClickListener { onClick(uri) }
            }

            fun bindPlaceholder() {
                // Clearing the Glide request keeps a late image load from landing on a cell that
                // is now a placeholder.
                Glide.with(imageView.context).clear(imageView)
                imageView.setImageDrawable(null)
                imageView.alpha = 1f
                imageView.scaleX = 1f
                imageView.scaleY = 1f
                shimmerDrawable.cornerRadius = 0f
                imageView.clipToOutline = false
                imageView.outlineProvider = null
                checkView.visibility = View.GONE
                videoIconView.visibility = View.GONE
                itemView.setOnClickListener(null)
                startShimmer()
            }

            private fun startShimmer() {
                if (shimmerAnim != null) return  // already running
                // Pulses alpha between 0.5 and 1 every 700 ms, reversing forever until stopShimmer
                // cancels it.
                shimmerAnim = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0.5f, 1f).apply {
                    duration = 700
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
            }

            private fun stopShimmer() {
                shimmerAnim?.cancel()
                shimmerAnim = null
                imageView.alpha = 1f
            }

            // Black on light backgrounds, white on dark ones (by perceived luminance).
            private fun contrastingColor(color: Int): Int {
                // Alpha is ignored. Example: 0xFFFF0000 gives r = 255, so luminance is 0.299 and
                // the icon is drawn white.
                val r = (color shr 16) and 0xFF
                val g = (color shr 8) and 0xFF
                val b = color and 0xFF
                val luminance = (r * 0.299 + g * 0.587 + b * 0.114) / 255.0
                return if (luminance > 0.5) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
    }

}
