// Stand-in for React Native's bridge (CatalystInstance), whose real one runs JavaScript through
// native libraries that can't load on a JVM. What the code sends to JavaScript is kept in jsCalls;
// every queue runs on the main looper; React Native's own UIManagerModule is handed out.
package com.alrolio.standin

import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeArrayInterface
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.internal.turbomodule.core.interfaces.TurboModuleRegistry
import com.facebook.react.uimanager.UIManagerModule
import java.lang.reflect.Proxy

/** A call to a JavaScript module: for example RCTDeviceEventEmitter.emit(name, data). */
data class JsCall(val module: String, val method: String, val args: List<Any?>)

/**
 * Records each call to a JavaScript module in jsCalls through a proxy that returns null, and
 * serves native modules from uiManager first, then the added modules in order.
 */
class StandInCatalystInstance : CatalystInstance {
    val jsCalls = mutableListOf<JsCall>()
    var uiManager: UIManagerModule? = null
    private val modules = mutableListOf<NativeModule>()
    private var destroyed = false

    private val queues = ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec(MessageQueueThreadSpec.mainThreadSpec(), MessageQueueThreadSpec.mainThreadSpec())
    ) { throw it }

    fun addNativeModules(added: Collection<NativeModule>) {
        modules.addAll(added)
    }

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            synchronized(jsCalls) { jsCalls.add(JsCall(jsInterface.simpleName, method.name, args?.toList().orEmpty())) }
            null
        })

    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
        (listOfNotNull(uiManager) + modules).firstNotNullOfOrNull { module ->
            module.takeIf { nativeModuleInterface.isInstance(it) }?.let { nativeModuleInterface.cast(it) }
        }

    override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) = getNativeModule(nativeModuleInterface) != null
    override fun getNativeModule(moduleName: String): NativeModule? = nativeModules.firstOrNull { it.name == moduleName }
    override val nativeModules: Collection<NativeModule> get() = listOfNotNull(uiManager) + modules
    override val reactQueueConfiguration = queues
    override val isDestroyed get() = destroyed
    override fun destroy() {
        // This only sets the flag, whereas CatalystInstanceImpl's destroy also notifies its native
        // modules and tears down its queue threads.
        destroyed = true
    }

    override fun runJSBundle() {}
    /**
     * This reports a bundle as run though runJSBundle loads nothing, where the real bridge answers
     * false until its bundle has run.
     */
    override fun hasRunJSBundle() = true
    override val sourceURL: String? = null
    override fun invokeCallback(callbackID: Int, arguments: NativeArrayInterface) {}
    override fun callFunction(module: String, method: String, arguments: NativeArray?) {}
    override fun initialize() {}
    override fun extendNativeModules(modules: NativeModuleRegistry) {}
    override fun addBridgeIdleDebugListener(listener: NotThreadSafeBridgeIdleDebugListener) {}
    override fun removeBridgeIdleDebugListener(listener: NotThreadSafeBridgeIdleDebugListener) {}
    override fun registerSegment(segmentId: Int, path: String) {}
    override fun setGlobalVariable(propName: String, jsonValue: String) {}
    override val javaScriptContextHolder get() = throw UnsupportedOperationException("no JavaScript runtime here")
    override val runtimeExecutor get() = throw UnsupportedOperationException("no JavaScript runtime here")
    override val runtimeScheduler get() = throw UnsupportedOperationException("no JavaScript runtime here")
    override val jsCallInvokerHolder get() = throw UnsupportedOperationException("no JavaScript runtime here")
    override val nativeMethodCallInvokerHolder get() = throw UnsupportedOperationException("no JavaScript runtime here")
    override fun setTurboModuleRegistry(turboModuleRegistry: TurboModuleRegistry) {}
    override fun setFabricUIManager(fabricUIManager: UIManager) {}
    override fun getFabricUIManager(): UIManager? = null
    override fun handleMemoryPressure(level: Int) {}
    override fun loadScriptFromAssets(assetManager: android.content.res.AssetManager, assetURL: String, loadSynchronously: Boolean) {}
    override fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean) {}
    override fun loadSplitBundleFromFile(fileName: String, sourceURL: String) {}
    override fun setSourceURLs(deviceURL: String, remoteURL: String) {}
}
