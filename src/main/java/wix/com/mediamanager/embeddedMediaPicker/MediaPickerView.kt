package wix.com.mediamanager.embeddedMediaPicker

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import kotlinx.coroutines.flow.MutableStateFlow
import wix.com.mediamanager.util.MediaMetadataManager

/**
 * Props live in StateFlows, so setting them from outside recomposes the Compose picker without
 * rebuilding the view.
 */
class MediaPickerView(context: Context) : FrameLayout(context) {

    var onItemsSelected: ((List<Uri>, Boolean) -> Unit)? = null

    /**
     * Files the picker copied, kept so cleanupCopiedFiles can delete them.
     */
    private val copiedFileUris = mutableListOf<Uri>()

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
    var autoCleanupOnUnmount: Boolean = false
    /**
     * One-shot initial selection; the picker empties it once consumed, so recomposition does not
     * apply the same URIs again.
     */
    val selectedUrisToApplyFlow = MutableStateFlow<List<String>>(emptyList())

    private var clearSelectionHandler: (() -> Unit)? = null
    private var deselectByUrisHandler: ((List<String>) -> Unit)? = null

    private val compose = ComposeView(context).apply {
        // The composition is dropped on detach; restoreContent sets it up again.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    init {
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setPickerContent()
    }

    private fun setPickerContent() {
        compose.setContent {
            val mode by selectionModeFlow.collectAsState()
            val storePriv by storeInPrivateStorageFlow.collectAsState()
            val multiLimit by multiSelectLimitFlow.collectAsState()
            val tint by tintColorFlow.collectAsState()
            val mediaType by mediaTypeFlow.collectAsState()
            val selectedUrisToApply by selectedUrisToApplyFlow.collectAsState()

            // The picker passes back its clear and deselect functions, and they are stored for the
            // JS calls below.
            PhotoPicker(
                context = context,
                selectionMode = mode,
                storeInPrivateStorage = storePriv,
                multiSelectLimit = multiLimit,
                tintColor = tint,
                mediaType = mediaType,
                initialSelectedUris = selectedUrisToApply,

                onConsumedInitialSelection = {
                    selectedUrisToApplyFlow.value = emptyList()
                },
                onItemsSelected = { uris, amount ->
                    onItemsSelected?.invoke(uris, amount)
                },
                onFilesCopied = { fileUris ->
                    copiedFileUris.addAll(fileUris)
                },
                registerClearSelection = { clearFn, deselectFn ->
                    clearSelectionHandler = clearFn
                    deselectByUrisHandler = deselectFn
                }
            )
        }
    }

    /**
     * The URIs are set before the content, so the new composition starts with them; the default
     * empty list drops any pending selection.
     */
    fun restoreContent(uriStrings: List<String> = emptyList()) {
        selectedUrisToApplyFlow.value = uriStrings
        setPickerContent()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (autoCleanupOnUnmount) {
            if (copiedFileUris.isNotEmpty()) {
                cleanupCopiedFiles()
            }
            MediaMetadataManager.cleanupThumbnails()
        }
    }

    /**
     * Only the Compose child is hidden; GONE takes it out of layout while the composition stays.
     */
    fun setPickerVisible(visible: Boolean) {
        compose.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Does nothing until the picker has registered its handler.
     */
    fun clearSelectionFromJs() {
        clearSelectionHandler?.invoke()
    }

    fun deselectByUrisFromJs(uriStrings: List<String>) {
        deselectByUrisHandler?.invoke(uriStrings)
    }

    /**
     * Each failed delete is ignored, and the list is still cleared, so those files are not tried
     * again.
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
