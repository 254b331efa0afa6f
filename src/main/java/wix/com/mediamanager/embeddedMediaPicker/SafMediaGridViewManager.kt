/*
 * Hosts a React Native grid view, passes JS props and commands to each SafMediaGridView, and
 * reports its selection changes back to JS. When a view asks for a folder, the system
 * document-tree picker opens. The result is handled by the shared folderPickerListener, which
 * takes a persistable permission, stores the folder in shared preferences, gives it to pendingView
 * and emits a device event. Later views start from the stored folder. Selection callbacks become a
 * payload with the URI list and, when there is a changed item, its metadata. That payload is
 * dispatched as a topItemsSelected direct event, which JS receives as onItemsSelected.
 */
package wix.com.mediamanager.embeddedMediaPicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter
import wix.com.mediamanager.util.MediaMetadataManager

@ReactModule(name = SafMediaGridViewManager.REACT_CLASS)
class SafMediaGridViewManager : SimpleViewManager<SafMediaGridView>() {
    companion object {
        const val REACT_CLASS = "SafMediaGrid"
        const val EVENT_FOLDER_PICKED = "SafMediaGridFolderPicked"

        /**
         * Request code that lets the listener pick out its own picker result from other activity
         * results.
         */
        private const val OPEN_TREE_REQUEST = 9901
        private const val PREFS_NAME = "SafMediaGridPrefs"
        private const val KEY_TREE_URI = "saved_tree_uri"

        const val EVENT_KEY_TREE_URI = "treeUri"
    }

    override fun getName() = REACT_CLASS

    /**
     * Only one listener is kept. Each created view replaces it, so the listener registered last
     * handles every picker result.
     */
    private var folderPickerListener: ActivityEventListener? = null

    /**
     * Set when a view opens the picker and cleared after a successful result. A cancelled or
     * failed pick leaves it set until the next request overwrites it.
     */
    var pendingView : SafMediaGridView? = null

    /**
     * One value in private preferences, shared by every view this manager creates. getSavedTreeUri
     * parses it back, or returns null when nothing has been stored yet.
     */
    fun saveTreeUri(context: Context, uri: Uri) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TREE_URI, uri.toString())
            .apply()
    }

    private fun getSavedTreeUri(context: Context): Uri? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, null)
            ?.let(Uri::parse)
    }

    override fun createViewInstance(reactContext: ThemedReactContext): SafMediaGridView {
        val appContext = reactContext.reactApplicationContext
        val view = SafMediaGridView(reactContext)
        // A new view starts with the last picked folder, or null if none has been picked.
        view.setInitialSavedTreeUri(getSavedTreeUri(appContext))

        view.onSelectionChange = { changedUri, uris, isSelected ->
            emitSelectionChange(
                reactContext = reactContext,
                view = view,
                changedUri = changedUri,
                uris = uris,
                isSelected = isSelected
            )
        }

        view.onRequestFolderPicker = {
            pendingView = view
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            appContext.currentActivity?.startActivityForResult(intent, OPEN_TREE_REQUEST)
        }

        // Removing the earlier listener first keeps one registered. Without this, each view
        // created would add another listener, and one result would be handled several times.
        folderPickerListener?.let { appContext.removeActivityEventListener(it) }
        folderPickerListener = object : ActivityEventListener {
            override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != OPEN_TREE_REQUEST || resultCode != Activity.RESULT_OK) return
                val treeUri = data?.data ?: return

                // Keeps only the read and write grant bits from the result intent.
                // takePersistableUriPermission accepts only those, and the grant keeps the folder
                // readable after a restart.
                val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                appContext.contentResolver.takePersistableUriPermission(treeUri, flags)

                saveTreeUri(appContext, treeUri)

                pendingView?.savedTreeUri = treeUri

                pendingView = null

                // A failure to reach or call the JS emitter is swallowed, so it cannot throw out
                // of the activity result callback.
                runCatching {
                    appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        ?.emit(EVENT_FOLDER_PICKED, Arguments.createMap().apply { putString(EVENT_KEY_TREE_URI, treeUri.toString()) })
                }
            }

            override fun onNewIntent(intent: Intent?) {}
        }.also { appContext.addActivityEventListener(it)}

        view.onDetachCleanup = { }

        return view
    }

    override fun receiveCommand(root: SafMediaGridView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            "loadDcim" -> {
                // The command asks for the camera folder, but a view that already has a picked
                // tree loads that tree instead.
                val persistedTree = root.savedTreeUri
                if (persistedTree != null) root.loadTree(persistedTree) else root.loadDcim()
            }
            "loadTree" -> {
                // The first argument is read as a URI string. A missing argument or a failed parse
                // leaves tree null, and then the command does nothing.
                val tree = args?.getString(0)?.let { runCatching { Uri.parse(it) }.getOrNull() }
                if (tree != null) {
                    root.savedTreeUri = tree
                    root.loadTree(tree)
                }
            }
            "clearSelection" -> root.clearSelection()
            "reloadFromPrefs" -> {
                root.reloadFromPrefs()
            }
        }
    }

    @ReactProp(name = "allowMultipleSelection", defaultBoolean = true)
    fun setAllowMultipleSelection(view: SafMediaGridView, value: Boolean) {
        view.allowMultipleSelection = value
    }

    @ReactProp(name = "multiSelectLimit", defaultInt = -1)
    fun setMultiSelectLimit(view: SafMediaGridView, limit: Int) {
        // Non-positive values mean no limit. For example, the default -1 becomes null, while 5
        // stays 5.
        view.multiSelectLimit = if (limit > 0) limit else null
    }

    @ReactProp(name = "tintColor", customType = "Color")
    fun setTintColor(view: SafMediaGridView, color: Int?) {
        view.tintColor = color
    }

    @ReactProp(name = "mediaType")
    fun setMediaType(view: SafMediaGridView, type: String?) {
        view.mediaType = type
    }

    @ReactProp(name = "emptyDcimText")
    fun setEmptyDcimText(view: SafMediaGridView, text: String?) {
        // A null prop is stored as an empty string, so the view never holds null here.
        view.emptyDcimText = text ?: ""
    }

    @ReactProp(name = "emptyFolderText")
    fun setEmptyFolderText(view: SafMediaGridView, text: String?) {
        view.emptyFolderText = text ?: ""
    }

    @ReactProp(name = "isDarkTheme", defaultBoolean = false)
    fun setIsDarkTheme(view: SafMediaGridView, isDark: Boolean) {
        view.isDarkTheme = isDark
    }

    private fun emitSelectionChange(
        reactContext: ThemedReactContext,
        view: SafMediaGridView,
        changedUri: Uri?,
        uris: List<Uri>,
        isSelected: Boolean
    ) {
        val appContext = reactContext.reactApplicationContext
        val payload = buildEventPayload(
            appContext = appContext,
            changedUri = changedUri?.toString(),
            uris = uris.map { it.toString() },
            isSelected = isSelected
        )

        // The dispatcher looked up for the view's tag is used when present. Otherwise the event
        // goes through the RCTEventEmitter module under the same event name.
        val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
        val viewTag = view.id
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, viewTag)
        if (dispatcher != null) {
            dispatcher.dispatchEvent(ItemsSelectedEvent(surfaceId, viewTag, payload))
        } else {
            reactContext
                .getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(viewTag, ItemsSelectedEvent.EVENT_NAME, payload)
        }
    }

    private fun buildEventPayload(
        appContext: ReactApplicationContext,
        changedUri: String?,
        uris: List<String>,
        isSelected: Boolean
    ): WritableMap {
        val eventData = Arguments.createMap()

        val urisArray = Arguments.createArray()
        uris.forEach { urisArray.pushString(it) }
        eventData.putArray("uris", urisArray)

        eventData.putBoolean("isSelected", isSelected)

        // Without a changed URI, the payload carries only the URI list and isSelected. With one,
        // it also gets the URI string and the metadata that MediaMetadataManager extracts for it.
        if (changedUri != null) {
            eventData.putString("changedUri", changedUri)
            eventData.putMap(
                "changedItem",
                MediaMetadataManager.extractMetadata(appContext, Uri.parse(changedUri))
            )
        }

        return eventData
    }

    /**
     * Wraps a prebuilt payload so the dispatcher can deliver it to the view with the given surface
     * and tag.
     */
    internal class ItemsSelectedEvent(
        surfaceId: Int,
        viewId: Int,
        private val payload: WritableMap
    ) : Event<ItemsSelectedEvent>(surfaceId, viewId) {
        companion object {
            const val EVENT_NAME = "topItemsSelected"
        }

        override fun getEventName(): String = EVENT_NAME
        override fun getEventData(): WritableMap = payload
        // Each event tells of its own change: none may replace another sent in the same frame.
        override fun canCoalesce(): Boolean = false
    }

    /**
     * Maps the native event name to the JS prop name, so topItemsSelected reaches onItemsSelected.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            ItemsSelectedEvent.EVENT_NAME to mapOf("registrationName" to "onItemsSelected")
        )
    }
}
