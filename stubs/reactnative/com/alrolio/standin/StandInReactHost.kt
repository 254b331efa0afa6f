// Stand-in for the ReactHost that React Native's DefaultReactHost builds (ReactHostImpl), whose
// instance needs native libraries. It stands for the running instance with the fields that
// DynamicFeatureInstallerModule reaches by reflection (mReactInstance, mTurboModuleManager,
// mModuleHolders, mDelegate with mModuleProviders and mPackageModuleInfos), and creates the app's
// packages' modules and view managers on a BridgeReactContext over StandInCatalystInstance.
package com.alrolio.standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

class StandInReactHost(private val context: Context, private val reactNativeHost: ReactNativeHost) : ReactHost {
    private var mReactInstance: StandInReactInstance? = null

    val instance: StandInReactInstance
        get() = checkNotNull(mReactInstance) { "start() first" }

    /** React Native reads the app's packages from its host: getPackages() is protected there. */
    @Suppress("UNCHECKED_CAST")
    val packages: List<ReactPackage>
        get() = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(reactNativeHost) as List<ReactPackage>

    override fun start(): TaskInterface<Void> {
        if (mReactInstance == null) mReactInstance = StandInReactInstance(context, packages)
        return Task.forResult(null)
    }

    override val currentReactContext: ReactContext? get() = mReactInstance?.reactContext
    override val lifecycleState get() = mReactInstance?.reactContext?.lifecycleState ?: LifecycleState.BEFORE_CREATE
    override fun onHostResume(activity: Activity?) {
        instance.reactContext.onHostResume(activity)
    }

    override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) = onHostResume(activity)
    override fun onHostPause(activity: Activity?) = instance.reactContext.onHostPause()
    override fun onHostPause() = instance.reactContext.onHostPause()
    override fun onHostDestroy() = instance.reactContext.onHostDestroy()
    override fun onHostDestroy(activity: Activity?) = instance.reactContext.onHostDestroy()
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        instance.reactContext.onActivityResult(activity, requestCode, resultCode, data)

    override fun onNewIntent(intent: Intent) = instance.reactContext.onNewIntent(instance.reactContext.currentActivity, intent)
    override val devSupportManager get() = throw UnsupportedOperationException("no dev support here")
    override val reactQueueConfiguration get() = mReactInstance?.catalystInstance?.reactQueueConfiguration
    override val memoryPressureRouter get() = throw UnsupportedOperationException("no memory pressure router here")
    override fun onBackPressed() = false
    override fun onHostLeaveHint(activity: Activity?) {}
    override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?) =
        throw UnsupportedOperationException("no surfaces here")
    override fun reload(reason: String): TaskInterface<Void> = Task.forResult(null)
    override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = Task.forResult(null)
    override fun invalidate() {}
    override fun onWindowFocusChange(hasFocus: Boolean) {}
    override fun onConfigurationChanged(updatedContext: Context) {}
    override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
    override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
    override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {}
    override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {}
}

/** The running instance: the React context, the bridge stand-in and the module registry. */
class StandInReactInstance(context: Context, packages: List<ReactPackage>) {
    val catalystInstance = StandInCatalystInstance()
    val reactContext = BridgeReactContext(context.applicationContext).also { it.initializeWithInstance(catalystInstance) }
    val viewManagers: List<ViewManager<*, *>>
    val uiManager: UIManagerModule
    private val mTurboModuleManager = StandInTurboModuleManager()
    private var batches = 0

    init {
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(context)
        // React Native's frame callbacks post themselves again every frame: on Robolectric's
        // paused choreographer a frame runs only when the main looper's clock moves on. Its
        // ReactChoreographer is kept once made, bound to a Choreographer that Robolectric makes
        // anew for each test: it is made anew too.
        ShadowChoreographer.setPaused(true)
        ReactChoreographer::class.java.getDeclaredField("choreographer").apply { isAccessible = true }.set(null, null)
        ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
        viewManagers = packages.flatMap { it.createViewManagers(reactContext) }
        uiManager = UIManagerModule(reactContext, viewManagers, 0)
        catalystInstance.uiManager = uiManager
        // React Native's own package builds its modules on demand (BaseReactPackage); the others
        // are created here, as the new architecture's interop layer does.
        val modules = packages.filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(reactContext) }
        catalystInstance.addNativeModules(modules)
        modules.forEach { mTurboModuleManager.register(it) }
        uiManager.initialize()
        modules.forEach { it.initialize() }
    }

    /**
     * What the bridge does when a batch of JavaScript calls ends: the UI work they queued is
     * dispatched, and runs with the next frames.
     */
    fun completeBatch() {
        uiManager.uiImplementation.dispatchViewUpdates(batches++)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The module registered under this name, as JavaScript would find it. */
    fun getModule(name: String): NativeModule? = mTurboModuleManager.getModule(name)
}

class StandInTurboModuleManager {
    private val mModuleHolders = mutableMapOf<String, Any>()
    private val mDelegate = StandInTurboModuleManagerDelegate()

    private val holderClass = Class.forName("com.facebook.react.internal.turbomodule.core.TurboModuleManager\$ModuleHolder")

    fun register(module: NativeModule) {
        val holder = holderClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        holderClass.getDeclaredMethod("setModule", NativeModule::class.java).apply { isAccessible = true }.invoke(holder, module)
        holderClass.getDeclaredMethod("endCreatingModule").apply { isAccessible = true }.invoke(holder)
        synchronized(mModuleHolders) { mModuleHolders[module.name] = holder }
    }

    fun getModule(name: String): NativeModule? {
        val holder = synchronized(mModuleHolders) { mModuleHolders[name] } ?: return mDelegate.getModule(name)
        return holderClass.getDeclaredMethod("getModule").apply { isAccessible = true }.invoke(holder) as NativeModule?
    }
}

class StandInTurboModuleManagerDelegate {
    private val mModuleProviders = mutableListOf<Any>()
    private val mPackageModuleInfos = mutableMapOf<Any, Map<String, ReactModuleInfo>>()

    /** Asks the providers whose module infos list the name, as ReactPackageTurboModuleManagerDelegate does. */
    fun getModule(name: String): NativeModule? = synchronized(mModuleProviders) { mModuleProviders.toList() }
        .filter { mPackageModuleInfos[it]?.containsKey(name) == true }
        .firstNotNullOfOrNull { provider ->
            provider.javaClass.getMethod("getModule", String::class.java).apply { isAccessible = true }.invoke(provider, name) as NativeModule?
        }
}
