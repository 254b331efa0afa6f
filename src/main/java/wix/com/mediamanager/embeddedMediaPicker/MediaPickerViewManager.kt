/*
 * Exposes MediaPickerView to JavaScript as the native component "MediaPickerView".
 * createViewInstance turns the view's selection callback into an event, props configure the view,
 * and receiveCommand forwards string commands to it. The event reuses SafMediaGridViewManager's
 * event class and name, and the exported constant maps that name to the onItemsSelected prop, so
 * both components deliver the same payload.
 */
package wix.com.mediamanager.embeddedMediaPicker

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

@ReactModule(name = MediaPickerViewManager.REACT_CLASS)
class MediaPickerViewManager : SimpleViewManager<MediaPickerView>() {
    companion object {
        const val REACT_CLASS = "MediaPickerView"
    }

    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): MediaPickerView {
        val view = MediaPickerView(reactContext)
        view.onItemsSelected = { uris, isSelected ->
            val payload = Arguments.createMap()
            val urisArray = Arguments.createArray()
            uris.forEach { urisArray.pushString(it.toString()) }
            payload.putArray("uris", urisArray)
            payload.putBoolean("isSelected", isSelected)

            // As in SafMediaGridViewManager: without a dispatcher for the tag, the event goes
            // through RCTEventEmitter with the same name and payload.
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            if (dispatcher != null) {
                dispatcher.dispatchEvent(
                    SafMediaGridViewManager.ItemsSelectedEvent(UIManagerHelper.getSurfaceId(reactContext), view.id, payload)
                )
            } else {
                reactContext.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(view.id, SafMediaGridViewManager.ItemsSelectedEvent.EVENT_NAME, payload)
            }
        }
        return view
    }

    override fun receiveCommand(root: MediaPickerView, commandId: String, args: ReadableArray?) {
        // Unknown command ids are ignored. A missing uri argument becomes an empty list rather
        // than an error, and setPickerVisible defaults to visible when args is null.
        when (commandId) {
            "clearSelection" -> root.clearSelectionFromJs()
            "deselectByUris" -> root.deselectByUrisFromJs(args.strings(0))
            "restoreContent" -> root.restoreContent(args.strings(0))
            "setPickerVisible" -> root.setPickerVisible(args?.getBoolean(0) ?: true)
            "cleanupCopiedFiles" -> root.cleanupCopiedFiles()
        }
    }

    /** The strings of the array argument at the index; empty when it is missing. */
    private fun ReadableArray?.strings(index: Int): List<String> {
        // takeIf checks the index against size before getArray, so a null or short args gives an
        // empty list; mapNotNull drops null entries.
        val array = this?.takeIf { size() > index }?.getArray(index) ?: return emptyList()
        return (0 until array.size()).mapNotNull { array.getString(it) }
    }

    @ReactProp(name = "selectionMode")
    fun setSelectionMode(view: MediaPickerView, mode: String?) {
        // Any other value, including null and "ALL", selects ALL; the match ignores case, so
        // "single" also selects SINGLE.
        view.selectionMode = if (mode.equals("SINGLE", ignoreCase = true)) SelectionMode.SINGLE else SelectionMode.ALL
    }

    @ReactProp(name = "storeInPrivateStorage", defaultBoolean = false)
    fun setStoreInPrivateStorage(view: MediaPickerView, value: Boolean) {
        view.storeInPrivateStorage = value
    }

    @ReactProp(name = "multiSelectLimit", defaultInt = -1)
    fun setMultiSelectLimit(view: MediaPickerView, limit: Int) {
        // The default -1, and 0, both mean no limit and become null; 5 stays 5.
        view.multiSelectLimit = if (limit > 0) limit else null
    }

    @ReactProp(name = "tintColor", customType = "Color")
    fun setTintColor(view: MediaPickerView, color: Int?) {
        view.tintColor = color
    }

    @ReactProp(name = "mediaType")
    fun setMediaType(view: MediaPickerView, type: String?) {
        view.mediaType = type
    }

    @ReactProp(name = "autoCleanupOnUnmount", defaultBoolean = false)
    fun setAutoCleanupOnUnmount(view: MediaPickerView, value: Boolean) {
        view.autoCleanupOnUnmount = value
    }

    /**
     * Without this mapping, a JavaScript onItemsSelected prop would not receive the direct event.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            SafMediaGridViewManager.ItemsSelectedEvent.EVENT_NAME to mapOf("registrationName" to "onItemsSelected")
        )
    }
}
