/*
 * Hands the ShareUtils and DynamicFeatureInstaller modules, both built on the same application
 * context, to the React instance; this package adds no view managers.
 */
package com.alrolio.nativecomponents

import com.alrolio.nativecomponents.dynamicfeatures.DynamicFeatureInstallerModule
import com.alrolio.nativecomponents.shareutils.ShareUtilsModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NativeComponentsPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ShareUtilsModule(reactContext), DynamicFeatureInstallerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
