/*
 * Supplies one native module, named PosHardware and built on the given React context, and no view
 * managers. This is the package the feature registry returns when feature_pos_hardware's classes
 * load.
 */
package com.alrolio.poshardware

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewManager

/** What the feature_pos_hardware module brings, as if it were bundled into this build. */
class PosHardwarePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(object : ReactContextBaseJavaModule(reactContext) {
            override fun getName() = "PosHardware"
        })

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
