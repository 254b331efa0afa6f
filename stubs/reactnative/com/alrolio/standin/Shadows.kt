// Stand-ins, as Robolectric shadows, for the parts of React Native that load native libraries on a
// JVM (robolectric.properties lists them): Arguments' maps, SoLoader's start, the new architecture
// entry point and the ReactHost that DefaultReactHost builds.
package com.alrolio.standin

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Java-only maps and arrays where Arguments builds JNI-backed ones. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** No native libraries to map: SoLoader only loads in test mode, which loads nothing. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
            SoLoader.setInTestMode()
        }
    }
}

/** The entry point loads the native feature flags; their JVM defaults are set instead. */
@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowDefaultNewArchitectureEntryPoint {
    companion object {
        @JvmStatic @Implementation fun load(turboModulesEnabled: Boolean, fabricEnabled: Boolean, bridgelessEnabled: Boolean) {
            ReactNativeFeatureFlagsForTests.setUp()
        }
    }
}

/** One StandInReactHost for the app, as DefaultReactHost keeps one ReactHost (a test's app is new). */
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        private var host: Pair<Context, StandInReactHost>? = null

        @JvmStatic @Implementation fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
            host?.takeIf { it.first === context }?.second
                ?: StandInReactHost(context, reactNativeHost).also { host = context to it }
    }
}
