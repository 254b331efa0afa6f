/*
 * Starts the app and checks that each of the three modules resolves under its own name and that
 * both media view managers are registered.
 */
package com.alrolio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WixApplicationTest {

    @Test
    fun startRegistersEveryModuleAndViewManager() {
        val running = RunningApp()
        for (name in listOf("ShareUtils", "DynamicFeatureInstaller", "RNMediaPicker")) {
            assertEquals(name, running.instance.getModule(name)?.name)
        }
        assertTrue(running.instance.viewManagers.map { it.name }.containsAll(listOf("SafMediaGrid", "MediaPickerView")))
    }
}
