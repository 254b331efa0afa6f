package com.alrolio.example

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.alrolio.WixApplication
import com.alrolio.nativecomponents.dynamicfeatures.DynamicFeatureInstallerModule
import com.alrolio.nativecomponents.shareutils.ShareUtilsModule
import com.alrolio.standin.JsPromise
import com.alrolio.standin.StandInReactHost
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wix.com.mediamanager.newupload.RNMediaPickerModule

/**
 * Starts the app the way React Native does on a device, with Robolectric as the Android host: the
 * manifest's WixApplication, a FragmentActivity in front, and the modules and view managers that
 * WixApplication's packages create. Prints them and one call's answer from each module.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as WixApplication
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = app.reactHost as StandInReactHost
        host.start()
        host.onHostResume(activity)
        val instance = host.instance
        println("Packages: " + host.packages.joinToString { it.javaClass.simpleName })
        println("Modules: " + instance.catalystInstance.nativeModules.joinToString { it.name })
        println("View managers: " + instance.viewManagers.joinToString { it.name })

        // JavaScript calls each module once.
        val installed = JsPromise()
        (instance.getModule("DynamicFeatureInstaller") as DynamicFeatureInstallerModule).isInstalledFromGooglePlay(installed)
        println("DynamicFeatureInstaller.isInstalledFromGooglePlay(): $installed")

        instance.uiManager.addUIBlock { it.addRootView(1, View(activity)) }
        val shared = JsPromise()
        (instance.getModule("ShareUtils") as ShareUtilsModule).shareImage(1, shared)
        instance.completeBatch()
        println("ShareUtils.shareImage(a plain view): $shared")

        val picked = JsPromise()
        (instance.getModule("RNMediaPicker") as RNMediaPickerModule).pickMedia(JavaOnlyArray.of("DOCUMENTS"), picked)
        val started = shadowOf(activity).nextStartedActivityForResult
        println("RNMediaPicker.pickMedia([DOCUMENTS]) starts ${started.intent.action}")
        host.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null)
        println("RNMediaPicker.pickMedia([DOCUMENTS]), cancelled: $picked")
    }
}
