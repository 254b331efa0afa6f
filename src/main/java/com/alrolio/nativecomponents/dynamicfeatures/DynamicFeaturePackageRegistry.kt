package com.alrolio.nativecomponents.dynamicfeatures

import android.content.Context
import com.facebook.react.ReactPackage

/**
 * Knows the ReactPackage classes that each dynamic feature module brings. A feature's classes load
 * once Play has installed its split (after SplitCompat.install) or when it is bundled into the
 * build.
 */
class DynamicFeaturePackageRegistry(private val context: Context) {

    fun isFeatureClassLoadable(featureName: String): Boolean = loadPackageClasses(featureName) != null

    /** The features whose classes load in this build. */
    fun discoverBundledFeatures(): Set<String> = FEATURE_PACKAGES.keys.filter(::isFeatureClassLoadable).toSet()

    /** New instances of the feature's packages; empty when its classes don't load. */
    fun loadPackagesForFeature(featureName: String): List<ReactPackage> =
        loadPackageClasses(featureName).orEmpty().map { it.getDeclaredConstructor().newInstance() as ReactPackage }

    /** Null unless the feature is known and every one of its package classes loads. */
    private fun loadPackageClasses(featureName: String): List<Class<*>>? {
        val classNames = FEATURE_PACKAGES[featureName] ?: return null
        return try {
            classNames.map { Class.forName(it, true, context.classLoader) }
        } catch (_: ClassNotFoundException) {
            null
        }
    }

    companion object {
        private val FEATURE_PACKAGES = mapOf(
            "feature_pos_hardware" to listOf("com.alrolio.poshardware.PosHardwarePackage")
        )
    }
}
