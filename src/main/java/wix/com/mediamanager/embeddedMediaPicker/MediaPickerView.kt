/*
 * Wraps a Compose embedded photo picker in a FrameLayout that a host can configure through plain
 * properties. Each property writes a MutableStateFlow that the composition collects, so a new
 * value recomposes PhotoPicker with new settings. Selection changes reach onItemsSelected. In
 * private-storage mode the picked files are copied, and those copies are tracked so they can be
 * deleted on detach. The JS-facing clear and deselect calls go to handlers that PhotoPicker
 * registers from a LaunchedEffect. Until the first composition has run that effect, those calls do
 * nothing.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.photopicker.EmbeddedPhotoPickerFeatureInfo
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.photopicker.compose.EmbeddedPhotoPicker
import androidx.photopicker.compose.rememberEmbeddedPhotoPickerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import wix.com.mediamanager.util.MediaMetadataManager

class MediaPickerView(context: Context) : FrameLayout(context) {

    /**
     * Receives the URIs and whether they were selected (true) or deselected (false); what the list
     * holds depends on SelectionMode, as described in PhotoPicker.
     */
    var onItemsSelected: ((List<Uri>, Boolean) -> Unit)? = null

    /**
     * Collects every private copy reported through onFilesCopied; it is emptied only by
     * cleanupCopiedFiles.
     */
    private val copiedFileUris = mutableListOf<Uri>()

    /**
     * These flows are the single source for the picker settings; the matching properties below
     * only read and write them.
     */
    private val selectionModeFlow = MutableStateFlow(SelectionMode.ALL)
    private val storeInPrivateStorageFlow = MutableStateFlow(false)
    private val multiSelectLimitFlow = MutableStateFlow<Int?>(null)
    private val tintColorFlow = MutableStateFlow<Int?>(null)
    private val mediaTypeFlow = MutableStateFlow<String?>(null)

    var selectionMode: SelectionMode
        get() = selectionModeFlow.value
        set(value) {
            selectionModeFlow.value = value
        }
    var storeInPrivateStorage: Boolean
        get() = storeInPrivateStorageFlow.value
        set(value) {
            storeInPrivateStorageFlow.value = value
        }
    var multiSelectLimit: Int?
        get() = multiSelectLimitFlow.value
        set(value) {
            multiSelectLimitFlow.value = value
        }
    var tintColor: Int?
        get() = tintColorFlow.value
        set(value) {
            tintColorFlow.value = value
        }
    var mediaType: String?
        get() = mediaTypeFlow.value
        set(value) {
            mediaTypeFlow.value = value
        }
    /**
     * Checked only in onDetachedFromWindow; when false, copied files and thumbnails are left in
     * place.
     */
    var autoCleanupOnUnmount: Boolean = false
    /**
     * Holds URI strings handed in by restoreContent; once PhotoPicker sees a non-empty list, its
     * callback sets the flow back to empty.
     */
    val selectedUrisToApplyFlow = MutableStateFlow<List<String>>(emptyList())

    /**
     * Filled in by PhotoPicker's registerExternalControllers; null until the composition has run
     * its effect.
     */
    private var clearSelectionHandler: (() -> Unit)? = null
    private var deselectByUrisHandler: ((List<String>) -> Unit)? = null

    /**
     * DisposeOnDetachedFromWindow drops the composition, and all remembered selection state with
     * it, when the view leaves the window.
     */
    private val compose = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    init {
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setPickerContent()
    }

    private fun setPickerContent() {
        // collectAsState subscribes the composition to each flow, so a property setter called
        // later recomposes the picker.
        compose.setContent {
            val mode by selectionModeFlow.collectAsState()
            val storePriv by storeInPrivateStorageFlow.collectAsState()
            val multiLimit by multiSelectLimitFlow.collectAsState()
            val tint by tintColorFlow.collectAsState()
            val mediaType by mediaTypeFlow.collectAsState()
            val selectedUrisToApply by selectedUrisToApplyFlow.collectAsState()

            PhotoPicker(
                context = context,
                selectionMode = mode,
                storeInPrivateStorage = storePriv,
                maxSelectionLimit = multiLimit,
                accentColor = tint,
                mimeTypeFilter = mediaType,
                selectedUrisToApply = selectedUrisToApply,

                onSelectedUrisApplied = {
                    selectedUrisToApplyFlow.value = emptyList()
                },
                onItemsSelected = { uris, isSelected ->
                    onItemsSelected?.invoke(uris, isSelected)
                },
                onFilesCopied = { fileUris ->
                    copiedFileUris.addAll(fileUris)
                },
                registerExternalControllers = { clearFn, deselectFn ->
                    clearSelectionHandler = clearFn
                    deselectByUrisHandler = deselectFn
                }
            )
        }
    }

    /**
     * The list is written before setContent so the fresh composition reads it on its first
     * collection.
     */
    fun restoreContent(uriStrings: List<String> = emptyList()) {
        selectedUrisToApplyFlow.value = uriStrings
        setPickerContent()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cleanup only happens when autoCleanupOnUnmount is set; thumbnails are cleaned even when
        // no files were copied.
        if (autoCleanupOnUnmount) {
            if (copiedFileUris.isNotEmpty()) {
                cleanupCopiedFiles()
            }
            MediaMetadataManager.cleanupThumbnails()
        }
    }

    fun setPickerVisible(visible: Boolean) {
        // Only the Compose child is hidden; GONE also removes it from layout, while the
        // composition stays alive.
        compose.visibility = if (visible) VISIBLE else GONE
    }

    fun clearSelectionFromJs() {
        // Safe-call means a clear issued before the picker registered its handler does nothing.
        clearSelectionHandler?.invoke()
    }

    fun deselectByUrisFromJs(uriStrings: List<String>) {
        deselectByUrisHandler?.invoke(uriStrings)
    }

    /**
     * Deletes every tracked copy through the application context. A failure on one file is
     * swallowed so the rest are still tried, and the list is emptied afterwards either way.
     */
    fun cleanupCopiedFiles() {
        val context = context.applicationContext

        copiedFileUris.forEach { uri ->
            try {
                UriCopyHelper.deleteFile(context, uri)
            } catch (_: Exception) {
            }
        }
        copiedFileUris.clear()
    }
}

@Composable
fun PhotoPicker(
    context: Context,
    selectionMode: SelectionMode,
    storeInPrivateStorage: Boolean,
    maxSelectionLimit: Int?,
    accentColor: Int?,
    mimeTypeFilter: String?,
    selectedUrisToApply: List<String> = emptyList(),
    onSelectedUrisApplied: () -> Unit = {},
    onItemsSelected: (List<Uri>, Boolean) -> Unit,
    onFilesCopied: (List<Uri>) -> Unit = {},
    registerExternalControllers: ((clearAll: () -> Unit, deselect: (List<String>) -> Unit) -> Unit)? = null,
) {
    // A remembered flow used as a plain mutable holder. It holds the private copies in
    // private-storage mode and the picker's own URIs otherwise.
    val selectedItems = remember { MutableStateFlow<List<Uri>>(emptyList()) }
    val appContext = remember { context.applicationContext }
    val scope = rememberCoroutineScope()

    // Maps the picker's original URI string to its private copy. It is used to undo copies on
    // deselect and to translate copies back to originals for the picker.
    val collectedUris = remember { mutableMapOf<String, Uri>() }

    // Rebuilt whenever a setting it captures changes; runs when the picker grants access to newly
    // picked URIs.
    val onSelect: (List<Uri>) -> Unit = remember(
        storeInPrivateStorage,
        appContext,
        collectedUris,
        onFilesCopied,
        selectedItems,
        selectionMode,
        onItemsSelected,
    ) {
        { uriList ->
            val resultingUriList = if (storeInPrivateStorage) {
                // Example: picker grants [a, b] and only a copies successfully; cacheUriList is
                // [a'], collectedUris gets a→a', and b is dropped silently.
                val cacheUriList = mutableListOf<Uri>()
                uriList.forEach{ uri ->
                    UriCopyHelper.copyUriToPrivateStorage(appContext, uri)?.let { privateUri ->
                        collectedUris[uri.toString()] = privateUri
                        cacheUriList.add(privateUri)
                    }
                }
                onFilesCopied(cacheUriList)
                cacheUriList
            } else {
                uriList
            }

            // ALL mode reports the whole accumulated selection; SINGLE mode reports only the URIs
            // added by this grant.
            selectedItems.value = selectedItems.value + resultingUriList
            when (selectionMode) {
                SelectionMode.ALL -> {
                    onItemsSelected(selectedItems.value, true)
                }
                SelectionMode.SINGLE -> {
                    onItemsSelected(resultingUriList, true)
                }
            }
        }
    }

    // Runs when the picker revokes access. In private-storage mode the revoked originals are
    // mapped to their copies before anything is removed.
    val onDeselect: (List<Uri>) -> Unit = remember(
        storeInPrivateStorage,
        collectedUris,
        appContext,
        selectedItems,
        selectionMode,
        onItemsSelected,
    ) {
        { uriList ->
            val finalUriList = if (storeInPrivateStorage) {
                // A copy leaves the selection and the map only if deleteFile reports success; on
                // failure it stays selected and tracked.
                val revokedPrivateUris = mutableListOf<Uri>()
                uriList.forEach { uri ->
                    collectedUris[uri.toString()]?.let { privateUri ->
                        if (UriCopyHelper.deleteFile(appContext, privateUri)) {
                            revokedPrivateUris.add(privateUri)
                            collectedUris.remove(uri.toString())
                        }
                    }
                }
                selectedItems.value = selectedItems.value - revokedPrivateUris.toSet()
                revokedPrivateUris
            } else {
                // Without private storage the revoked URIs are the selected ones, so they are
                // subtracted directly.
                selectedItems.value = selectedItems.value - uriList

                uriList
            }

            when (selectionMode) {
                SelectionMode.ALL -> {
                    onItemsSelected(selectedItems.value, false)
                }
                SelectionMode.SINGLE -> {
                    onItemsSelected(finalUriList, false)
                }
            }
        }
    }

    val state = rememberEmbeddedPhotoPickerState(
        onUriPermissionGranted = onSelect,
        onUriPermissionRevoked = onDeselect,
    )

    // Null limit or colour leaves the builder's default, and any filter other than "Photos" or
    // "Videos" applies no MIME restriction.
    val featureInfo = remember(maxSelectionLimit, accentColor, mimeTypeFilter) {
        val builder = EmbeddedPhotoPickerFeatureInfo.Builder()

        maxSelectionLimit?.let { builder.setMaxSelectionLimit(it) }

        accentColor?.let { builder.setAccentColor(it) }

        // Filter by mime type if requested
        when (mimeTypeFilter) {
            "Photos" -> {
                builder.setMimeTypes(listOf("image/*"))
            }

            "Videos" -> {
                builder.setMimeTypes(listOf("video/*"))
            }
        }

        builder.build()
    }

    EmbeddedPhotoPicker(
        state = state,
        modifier = Modifier.fillMaxSize(),
        featureInfo = featureInfo,
    )

    // Reruns whenever the list changes; reporting a non-empty list lets MediaPickerView reset it
    // to empty, and that empty rerun does nothing.
    LaunchedEffect(selectedUrisToApply) {
        if (selectedUrisToApply.isNotEmpty()) {
            onSelectedUrisApplied()
        }
    }

    // Keyed on Unit, so it runs once per composition and registers fresh closures each time
    // restoreContent recomposes from scratch.
    LaunchedEffect(Unit) {
        val clearAll = {
            val itemsToDeselect = selectedItems.value
            if (itemsToDeselect.isNotEmpty()) {
                // In private-storage mode the picker knows only the originals, so the map keys are
                // sent to it instead of the copies held in selectedItems.
                val externalItemsToDeselect = if (storeInPrivateStorage) {
                    collectedUris.keys.map { Uri.parse(it) }
                } else {
                    itemsToDeselect
                }

                // deselectUris suspends, so it is launched; the local selection is emptied at once
                // without waiting for it.
                scope.launch {
                    state.deselectUris(externalItemsToDeselect)
                }

                selectedItems.value = emptyList()
                // ALL mode sends one empty-list callback; SINGLE mode sends one callback per URI
                // that was selected.
                when (selectionMode) {
                    SelectionMode.ALL -> {
                        onItemsSelected(emptyList(), false)
                    }
                    SelectionMode.SINGLE -> {
                        itemsToDeselect.forEach { uri ->
                            onItemsSelected(listOf(uri), false)
                        }
                    }
                }
            }
        }

        // Matches callers' strings against selectedItems, which hold copies in private-storage
        // mode. Strings that match nothing are ignored.
        val deselectUris = { uriStrings: List<String> ->
            val currentSelected = selectedItems.value
            if (currentSelected.isNotEmpty()) {
                val itemsToDeselect = currentSelected.filter { uri ->
                    uriStrings.contains(uri.toString())
                }

                if (itemsToDeselect.isNotEmpty()) {
                    val externalUrisToDeselect = if (storeInPrivateStorage) {
                        // Reverse lookup: for each string, find the map entry whose copy has that
                        // string and use its original key. Example: selected [a'], input ["a'"]
                        // gives [a] for the picker.
                        uriStrings.mapNotNull { uriStr ->
                            collectedUris.entries.find { (_, privateUri) ->
                                privateUri.toString() == uriStr
                            }?.key?.let { Uri.parse(it) }
                        }
                    } else {
                        itemsToDeselect
                    }

                    if (externalUrisToDeselect.isNotEmpty()) {
                        scope.launch {
                            state.deselectUris(externalUrisToDeselect)
                        }
                    }

                    selectedItems.value = currentSelected - itemsToDeselect.toSet()
                    when (selectionMode) {
                        SelectionMode.ALL -> {
                            onItemsSelected(selectedItems.value, false)
                        }
                        SelectionMode.SINGLE -> {
                            itemsToDeselect.forEach { uri ->
                                onItemsSelected(listOf(uri), false)
                            }
                        }
                    }
                }
            }
        }
        // Hands both closures to MediaPickerView, which stores them as its clear and deselect
        // handlers.
        registerExternalControllers?.invoke(clearAll, deselectUris)
    }
}
