/*
 * Registers the media-picking pieces with React Native: the RNMediaPickerModule native module,
 * built on the application context, and the SafMediaGrid and MediaPickerView view managers, which
 * take no context here because createViewInstance receives one.
 */
package wix.com.mediamanager

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import wix.com.mediamanager.embeddedMediaPicker.MediaPickerViewManager
import wix.com.mediamanager.embeddedMediaPicker.SafMediaGridViewManager
import wix.com.mediamanager.newupload.RNMediaPickerModule

class MediaManagerPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNMediaPickerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(SafMediaGridViewManager(), MediaPickerViewManager())
}
