/*
 * Drives DynamicFeatureInstallerModule on a running app. Each call passes a JsPromise and then
 * idles the main looper, so the outcome is final when read. Play's side is simulated by feeding
 * SplitInstallSessionState values straight to the module's private splitInstallListener. Each
 * reported state is read back from the device events as a "feature status sessionId" string.
 */
package com.alrolio.nativecomponents.dynamicfeatures

import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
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
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DynamicFeatureInstallerModuleTest {
    private val running = RunningApp()
    private val module = running.module<DynamicFeatureInstallerModule>("DynamicFeatureInstaller")

    /**
     * Idling runs whatever the module posted to the main thread, so value and code are settled.
     */
    private fun call(method: (JsPromise) -> Unit) = JsPromise().also {
        method(it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun states() = running.deviceEvents(DynamicFeatureInstallerModule.EVENT_NAME)
        .map { it as ReadableMap }.map { "${it.getString("featureName")} ${it.getString("status")} ${it.getInt("sessionId")}" }

    private fun field(name: String) = DynamicFeatureInstallerModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)

    /** What Play does when a session's state changes. */
    private fun playUpdates(status: Int, feature: String = "feature_pos_hardware", sessionId: Int = 7) =
        playUpdates(SplitInstallSessionState.create(sessionId, status, 0, 10, 100, listOf(feature), emptyList()))

    private fun playUpdates(state: SplitInstallSessionState) {
        (field("splitInstallListener") as SplitInstallStateUpdatedListener).onStateUpdate(state)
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
        // A bundled feature needs no Play session, so the request resolves with session id -1, and
        // every emitted state is READY with -1.
        assertEquals(-1, call { module.requestDynamicFeatureInstall("feature_pos_hardware", it) }.value)

        assertEquals("PosHardware", running.instance.getModule("PosHardware")?.name)
        assertTrue(states().isNotEmpty())
        assertTrue(states().all { it == "feature_pos_hardware READY -1" })
    }

    @Test
    fun anAbsentFeatureGoesToPlayWhichIsMissingHere() {
        assertEquals(false, call { module.isDynamicFeatureInstalled("feature_absent", it) }.value)
        val install = call { module.requestDynamicFeatureInstall("feature_absent", it) }
        // The feature is unknown to the registry, and no Play service can install it here, so the
        // request rejects.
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
        // INSTALLED is reported as READY once the packages register, so three states reach
        // JavaScript, not four.
        assertEquals(
            listOf("feature_pos_hardware PENDING 7", "feature_pos_hardware DOWNLOADING 7", "feature_pos_hardware READY 7"),
            states(),
        )
        assertEquals("PosHardware", running.instance.getModule("PosHardware")?.name)
        // The registered session is forgotten.
        assertEquals("CONFIRMATION_FAILED", call { module.startDynamicFeatureInstallConfirmation(7, it) }.code)

        playUpdates(SplitInstallSessionStatus.FAILED, "feature_absent", 8)
        assertEquals("feature_absent FAILED 8", states().last())
        // A failed session cannot be confirmed either; the promise is rejected.
        assertFalse(call { module.startDynamicFeatureInstallConfirmation(8, it) }.code == null)

        // Play's dialog for a session can't be sent any more.
        val dialog = PendingIntent.getActivity(running.app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Built from a bundle so the state carries a PendingIntent for the confirmation dialog,
        // which the activity is then set to fail to send.
        playUpdates(SplitInstallSessionState.zzd(bundleOf("session_id" to 9, "status" to SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION,
            "module_names" to arrayListOf("feature_absent"), "user_confirmation_intent" to dialog)))
        shadowOf(running.activity).setThrowIntentSenderException(true)
        assertEquals("CONFIRMATION_FAILED", call { module.startDynamicFeatureInstallConfirmation(9, it) }.code)
    }

    @Test
    fun aFeatureWhosePackagesDontLoadYetFailsAndLeavesTheJsThreadFree() {
        // Installed by Play, its classes not reachable yet.
        shadowOf(running.app.packageManager).getInternalMutablePackageInfo(running.app.packageName).splitNames = arrayOf("feature_late")
        // Read without idling. The split is listed as installed, so the request resolves with -1
        // at once, while registering its packages waits on the main looper.
        assertEquals(-1, JsPromise().also { module.requestDynamicFeatureInstall("feature_late", it) }.value)
        // While the main thread registers it, JavaScript's next call (ensurePendingRegistrations)
        // holds the pending set and takes the registered one.
        val main = Thread.currentThread()
        val holding = CountDownLatch(1)
        var jsGotThrough = false
        // Holds pendingRegistrations until the main thread blocks on it, then checks from a third
        // thread that registeredFeatureModules can be locked within 2 s. If the main thread held
        // that lock while it waited, the check would time out and jsGotThrough would stay false.
        val js = Thread {
            synchronized(field("pendingRegistrations")) {
                holding.countDown()
                // A 5 s bound (5_000_000_000 ns) on the wait, in case the main thread never
                // blocks.
                val deadline = System.nanoTime() + 5_000_000_000
                while (main.state != Thread.State.BLOCKED && System.nanoTime() < deadline) Thread.sleep(10)
                jsGotThrough = !Thread { synchronized(field("registeredFeatureModules")) {} }.apply { start(); join(2000) }.isAlive
            }
        }.apply { start() }
        // The main looper is idled only after the lock is held, so registration has to contend for
        // it.
        holding.await()
        shadowOf(Looper.getMainLooper()).idle()
        js.join()
        assertTrue(jsGotThrough)
        assertEquals("feature_late FAILED -1", states().last())

        playUpdates(SplitInstallSessionStatus.INSTALLED, "feature_late", 9)
        // A later INSTALLED update, while the classes still do not load, is reported as FAILED
        // with the new session id.
        assertEquals("feature_late FAILED 9", states().last())
    }
}
