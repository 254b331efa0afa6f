package com.alrolio.nativecomponents.dynamicfeatures

import android.os.Looper
import com.alrolio.RunningApp
import com.alrolio.standin.JsPromise
import com.facebook.react.bridge.ReadableMap
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DynamicFeatureInstallerModuleTest {
    private val running = RunningApp()
    private val module = running.module<DynamicFeatureInstallerModule>("DynamicFeatureInstaller")

    private fun call(method: (JsPromise) -> Unit) = JsPromise().also {
        method(it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun states() = running.deviceEvents(DynamicFeatureInstallerModule.EVENT_NAME)
        .map { it as ReadableMap }.map { "${it.getString("featureName")} ${it.getString("status")} ${it.getInt("sessionId")}" }

    /** What Play does when a session's state changes. */
    private fun playUpdates(status: Int, feature: String = "feature_pos_hardware", sessionId: Int = 7) {
        val listener = DynamicFeatureInstallerModule::class.java.getDeclaredField("splitInstallListener")
            .apply { isAccessible = true }.get(module) as SplitInstallStateUpdatedListener
        listener.onStateUpdate(SplitInstallSessionState.create(sessionId, status, 0, 10, 100, listOf(feature), emptyList()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun answersWhetherThePlayStoreInstalledTheApp() {
        assertEquals(false, call(module::isInstalledFromGooglePlay).value)
        @Suppress("DEPRECATION") running.app.packageManager.setInstallerPackageName(running.app.packageName, "com.android.vending")
        assertEquals(true, call(module::isInstalledFromGooglePlay).value)
    }

    @Test
    fun aBundledFeatureIsInstalledAndItsModulesRegisteredWithTheRunningInstance() {
        assertEquals(true, call { module.isDynamicFeatureInstalled("feature_pos_hardware", it) }.value)
        assertEquals(-1, call { module.requestDynamicFeatureInstall("feature_pos_hardware", it) }.value)

        assertEquals("PosHardware", running.instance.getModule("PosHardware")?.name)
        assertTrue(states().isNotEmpty())
        assertTrue(states().all { it == "feature_pos_hardware READY -1" })
    }

    @Test
    fun anAbsentFeatureGoesToPlayWhichIsMissingHere() {
        assertEquals(false, call { module.isDynamicFeatureInstalled("feature_absent", it) }.value)
        val install = call { module.requestDynamicFeatureInstall("feature_absent", it) }
        assertEquals("INSTALL_FAILED", install.code)
    }

    @Test
    fun everyPlayUpdateReachesJavaScriptAndConfirmationNeedsAKnownSession() {
        assertEquals("CONFIRMATION_FAILED", call { module.startDynamicFeatureInstallConfirmation(7, it) }.code)

        playUpdates(SplitInstallSessionStatus.PENDING)
        playUpdates(SplitInstallSessionStatus.DOWNLOADING)
        // A known session reaches Play, which has no dialog to show for this one.
        assertEquals("resolved false", call { module.startDynamicFeatureInstallConfirmation(7, it) }.toString())
        // Installed: the feature's packages are registered, and READY replaces INSTALLED.
        playUpdates(SplitInstallSessionStatus.INSTALLED)
        assertEquals(
            listOf("feature_pos_hardware PENDING 7", "feature_pos_hardware DOWNLOADING 7", "feature_pos_hardware READY 7"),
            states(),
        )
        assertEquals("PosHardware", running.instance.getModule("PosHardware")?.name)
        // The registered session is forgotten.
        assertEquals("CONFIRMATION_FAILED", call { module.startDynamicFeatureInstallConfirmation(7, it) }.code)

        playUpdates(SplitInstallSessionStatus.FAILED, "feature_absent", 8)
        assertEquals("feature_absent FAILED 8", states().last())
        assertFalse(call { module.startDynamicFeatureInstallConfirmation(8, it) }.code == null)
    }
}
