/*
 * Checks, with Robolectric's application context, that the dynamic feature registry judges a
 * feature by whether its package class can be loaded. feature_pos_hardware loads, is the only
 * feature discovered as bundled, and yields exactly one PosHardwarePackage.
 */
package com.alrolio.nativecomponents.dynamicfeatures

import com.alrolio.poshardware.PosHardwarePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DynamicFeaturePackageRegistryTest {
    private val registry = DynamicFeaturePackageRegistry(RuntimeEnvironment.getApplication())

    @Test
    fun knowsAFeatureByWhetherItsPackageClassesLoad() {
        assertTrue(registry.isFeatureClassLoadable("feature_pos_hardware"))
        assertEquals(setOf("feature_pos_hardware"), registry.discoverBundledFeatures())
        assertTrue(registry.loadPackagesForFeature("feature_pos_hardware").single() is PosHardwarePackage)

        assertFalse(registry.isFeatureClassLoadable("feature_absent"))
        // A feature whose classes don't load gives an empty package list rather than throwing.
        assertEquals(emptyList<Any>(), registry.loadPackagesForFeature("feature_absent"))
    }
}
