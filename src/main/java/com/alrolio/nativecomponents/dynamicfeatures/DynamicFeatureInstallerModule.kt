package com.alrolio.nativecomponents.dynamicfeatures

import android.util.Log
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.alrolio.WixApplication
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * React Native module for managing dynamic feature module installation.
 * 
 * This module wraps the Google Play Core SplitInstallManager to provide:
 * - Checking if dynamic features are already installed
 * - Requesting installation of dynamic features
 * - Handling user confirmation dialogs
 * - Emitting installation state updates to JavaScript
 */
class DynamicFeatureInstallerModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * JS subscribes to this name for both Play states and READY or FAILED.
         */
        const val EVENT_NAME = "dynamicFeatureInstallState"
        const val DYNAMIC_FEATURE_CONFIRMATION_REQUEST_CODE = 4891
    }

    private val splitInstallManager: SplitInstallManager = SplitInstallManagerFactory.create(reactContext)
    /**
     * Maps each session id to its latest state. Entries stay until FAILED, CANCELED or
     * registration cleanup.
     */
    private val sessionStates = Collections.synchronizedMap(mutableMapOf<Int, SplitInstallSessionState>())
    private val packageRegistry = DynamicFeaturePackageRegistry(reactContext)
    /**
     * Holds modules that have been claimed for registration, including ones whose registration has
     * not run yet.
     */
    private val registeredFeatureModules = mutableSetOf<String>()
    private val pendingRegistrations = mutableSetOf<String>() // Modules that are installed but not yet registered
    private val splitCompatInstalled = AtomicBoolean(false)

    // Native libraries that need to be preloaded for each feature module
    // This ensures libraries are loaded before any JNI native method calls
    private val nativeLibrariesToPreload = mapOf(
        "feature_pos_hardware" to listOf(
            "tlvtree",
            "pcl_serial_port",
            "csdkutility",
            "dataformats",
            "commercesecurity",
            "commercetlv",
            "pluginframework",
            "hostmodule-api",
            "transport",
            "hostmodule-manager",
            "hostmodule-unifiedgateway-plugin",
            "hostmodule-registrar-csdk"
        )
    )

    private val splitInstallListener = SplitInstallStateUpdatedListener { state ->
        // Set only once this listener has marked the module as registered, so the error handler can undo it
        var registeringModuleName: String? = null
        
        try {
            val status = state.status()
            val sessionId = state.sessionId()
            val featureName = state.moduleNames().firstOrNull() ?: "unknown"
            
            Log.d("DynamicFeatureInstaller", "Status update: sessionId=$sessionId, status=$status (${statusToString(status)}), feature=$featureName")

            // Store state before emitting
            sessionStates[sessionId] = state

            // Register packages as soon as the module is available
            if (status == SplitInstallSessionStatus.INSTALLED) {
                // The flag limits this call to once from the listener. registerFeaturePackages
                // still calls SplitCompat.install on every registration.
                if (!splitCompatInstalled.getAndSet(true)) {
                    SplitCompat.install(reactContext)
                }

                // Only the first module of a session is registered, even if the session names
                // several.
                val moduleName = state.moduleNames().firstOrNull()
                
                if (moduleName != null) {
                    // Atomic check-and-mark; an already registered module falls through to emitting state
                    synchronized(registeredFeatureModules) {
                        // The check and the add happen under one lock, so the listener,
                        // ensurePendingRegistrations and requestDynamicFeatureInstall cannot all
                        // claim the same module. The module is marked before its registration
                        // runs. Every failure path must remove it again so a later attempt can
                        // retry.
                        if (!registeredFeatureModules.contains(moduleName)) {
                            registeredFeatureModules.add(moduleName)
                            registeringModuleName = moduleName
                            
                            // Post the registration work to the UI queue thread
                            reactContext.runOnUiQueueThread {
                                // The session id is passed so a finished registration can drop the
                                // session from sessionStates.
                                registerFeaturePackages(moduleName, state.sessionId())
                            }
                            // Returning here skips emitStateSafe, so JS never sees INSTALLED for a
                            // newly claimed module. registerFeaturePackages emits READY or FAILED
                            // for it instead.
                            return@SplitInstallStateUpdatedListener
                        }
                    }
                }
            }

            // Emit every state that was not handed off to package registration
            emitStateSafe(state)

            // INSTALLED sessions are dropped by cleanupSessionState instead. Non-terminal states
            // stay so startDynamicFeatureInstallConfirmation can find them.
            if (status == SplitInstallSessionStatus.FAILED || 
                status == SplitInstallSessionStatus.CANCELED) {
                sessionStates.remove(sessionId)
                Log.d("DynamicFeatureInstaller", "Removed session $sessionId from sessionStates (terminal state: ${statusToString(status)})")
            }
        } catch (e: Exception) {
            // Catch all exceptions to prevent crashes from listener callbacks
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Error in splitInstallListener", e)
            // Clean up and emit failure state if possible
            registeringModuleName?.let { removeFromRegisteredModules(it) }
            // This has its own try so a failure to emit the error can never escape the listener.
            // FAILED events always carry error code -1.
            try {
                val errorFeatureName = state.moduleNames().firstOrNull() ?: "unknown"
                emitCustomStateSafe("FAILED", errorFeatureName, state.sessionId(), -1)
            } catch (emitError: Exception) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit error state", emitError)
            }
        }
    }

    init {
        Log.d("DynamicFeatureInstaller", "Registering SplitInstallStateUpdatedListener")
        splitInstallManager.registerListener(splitInstallListener)

        // Discover installed/bundled features and defer their registration until JS first calls in
        val playInstalledModules = splitInstallManager.installedModules
        val availableFeatures = mutableSetOf<String>().apply {
            addAll(playInstalledModules)
            // Bundled discovery is used only when Play reports no installed modules. The two
            // sources are never merged.
            if (isEmpty()) {
                addAll(packageRegistry.discoverBundledFeatures())
            }
        }
        
        Log.d("DynamicFeatureInstaller", "Available features: $availableFeatures (play=$playInstalledModules)")
        
        // Registration is not done here. It is deferred to the first isDynamicFeatureInstalled or
        // requestDynamicFeatureInstall call.
        if (availableFeatures.isNotEmpty()) {
            synchronized(pendingRegistrations) {
                pendingRegistrations.addAll(availableFeatures)
            }
            Log.d("DynamicFeatureInstaller", "Marked ${availableFeatures.size} modules as pending registration")
        }
    }

    /**
     * A feature counts as available when Play lists it or when its classes load from the bundle.
     * Either way, no download is requested.
     */
    private fun isFeatureAvailable(featureName: String): Boolean {
        return splitInstallManager.installedModules.contains(featureName) ||
            packageRegistry.isFeatureClassLoadable(featureName)
    }

    /**
     * Lazily registers any pending feature packages when JS first calls into the module.
     */
    private fun ensurePendingRegistrations() {
        synchronized(pendingRegistrations) {
            if (pendingRegistrations.isEmpty()) {
                return
            }
            
            // The loop works on a copy because it removes entries from pendingRegistrations while
            // it iterates.
            pendingRegistrations.toSet().forEach { featureName ->
                // Atomically check if already registered and mark as registered if not
                synchronized(registeredFeatureModules) {
                    if (!registeredFeatureModules.contains(featureName)) {
                        Log.d("DynamicFeatureInstaller", "Lazy-registering packages for already-installed module: $featureName")
                        registeredFeatureModules.add(featureName)
                        // Remove from pending now that we're processing it
                        pendingRegistrations.remove(featureName)
                        
                        // The feature is claimed now, but the work runs later on the UI queue
                        // thread. If it throws, the feature is unmarked and returned to pending,
                        // so the next JS call retries it.
                        reactContext.runOnUiQueueThread {
                            try {
                                // A sessionId of -1 marks work with no Play session.
                                // cleanupSessionState ignores it.
                                registerFeaturePackages(featureName, -1) // sessionId -1 for already-installed modules
                            } catch (e: Exception) {
                                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to lazy-register $featureName", e)
                                removeFromRegisteredModules(featureName)
                                synchronized(pendingRegistrations) { pendingRegistrations.add(featureName) }
                            }
                        }
                    } else {
                        // Already registered, just remove from pending
                        pendingRegistrations.remove(featureName)
                    }
                }
            }
        }
    }

    override fun getName(): String = "DynamicFeatureInstaller"

    override fun onCatalystInstanceDestroy() {
        // After teardown Play no longer calls into this module. Forgotten sessions make later
        // confirmation calls reject.
        splitInstallManager.unregisterListener(splitInstallListener)
        sessionStates.clear()
    }

    /**
     * Checks if the app was installed from Google Play Store.
     */
    @ReactMethod
    fun isInstalledFromGooglePlay(promise: Promise) {
        val installerPackageName = reactContext.packageManager.getInstallerPackageName(
            reactContext.packageName
        )
        // com.android.vending is the Play Store's package name. A null installer, meaning unknown,
        // resolves false.
        promise.resolve(installerPackageName == "com.android.vending")
    }

    /**
     * Checks if a dynamic feature module is already installed.
     * @param featureName The name of the dynamic feature module
     * @param promise Resolves with true if installed, false otherwise
     */
    @ReactMethod
    fun isDynamicFeatureInstalled(featureName: String, promise: Promise) {
        // Lazily register pending features when JS first interacts
        ensurePendingRegistrations()
        
        val isInstalled = isFeatureAvailable(featureName)
        Log.d("DynamicFeatureInstaller", "isDynamicFeatureInstalled: feature=$featureName, available=$isInstalled")
        promise.resolve(isInstalled)
    }

    /**
     * Requests installation of a dynamic feature module.
     * @param featureName The name of the dynamic feature module
     * @param promise Resolves with sessionId on success, rejects on error
     */
    @ReactMethod
    fun requestDynamicFeatureInstall(featureName: String, promise: Promise) {
        // Lazily register pending features when JS first interacts
        ensurePendingRegistrations()
        
        val isAlreadyInstalled = isFeatureAvailable(featureName)
        Log.d("DynamicFeatureInstaller", "requestDynamicFeatureInstall: feature=$featureName, alreadyAvailable=$isAlreadyInstalled")
        
        // An already available feature skips Play entirely. The promise resolves with -1 at once,
        // before registration runs. JS then learns the outcome from a READY or FAILED event
        // carrying sessionId -1.
        if (isAlreadyInstalled) {
            Log.d("DynamicFeatureInstaller", "Feature $featureName already available, ensuring packages are registered")
            promise.resolve(-1)
            reactContext.runOnUiQueueThread {
                // Check and mark under the lock to prevent a race with lazy registration. The
                // registration runs outside it, as it takes pendingRegistrations, which
                // ensurePendingRegistrations takes first.
                val claimed = synchronized(registeredFeatureModules) { registeredFeatureModules.add(featureName) }
                if (claimed) {
                    Log.d("DynamicFeatureInstaller", "Registering packages for already-installed feature: $featureName")
                    registerFeaturePackages(featureName, -1)
                } else {
                    Log.d("DynamicFeatureInstaller", "Packages already registered for $featureName, emitting READY")
                    // Emitted even when nothing new was registered, so JS waiting on this
                    // event still gets an answer.
                    emitCustomStateSafe("READY", featureName, -1)
                }
            }
            return
        }

        val request = SplitInstallRequest.newBuilder()
            .addModule(featureName)
            .build()

        Log.d("DynamicFeatureInstaller", "Starting install for $featureName")
        splitInstallManager.startInstall(request)
            .addOnSuccessListener { sessionId ->
                Log.d("DynamicFeatureInstaller", "Install started successfully: sessionId=$sessionId for $featureName")
                // This resolves when the install starts, not when it finishes. Progress, INSTALLED
                // handling and any later failure arrive as events for this sessionId, not as a
                // rejection.
                promise.resolve(sessionId)
            }
            .addOnFailureListener { exception ->
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Install failed for $featureName", exception)
                promise.reject("INSTALL_FAILED", exception.message, exception)
            }
    }

    /**
     * Starts the confirmation dialog for a pending dynamic feature install.
     * @param sessionId The session ID returned from requestDynamicFeatureInstall
     * @param promise Resolves with true if dialog was shown, rejects on error
     */
    @ReactMethod
    fun startDynamicFeatureInstallConfirmation(sessionId: Int, promise: Promise) {
        // A session is only found once the listener has stored an update for it. It stops being
        // found after FAILED, CANCELED or the end of registration.
        val state = sessionStates[sessionId]
        if (state == null) {
            promise.reject("CONFIRMATION_FAILED", "Missing activity or session state")
            return
        }

        val activity = currentActivity
        if (activity == null) {
            promise.reject("CONFIRMATION_FAILED", "Missing activity or session state")
            return
        }

        activity.runOnUiThread {
            // The activity is read again on the UI thread because it may have gone away since the
            // check above.
            val act = currentActivity
            if (act == null) {
                promise.reject("CONFIRMATION_FAILED", "Activity became null before confirmation")
                return@runOnUiThread
            }
            // The result comes back to that activity under
            // DYNAMIC_FEATURE_CONFIRMATION_REQUEST_CODE. The promise resolves with whether the
            // dialog was started, not with the user's choice, and rejects when it can't be sent.
            try {
                val started = splitInstallManager.startConfirmationDialogForResult(
                    state,
                    act,
                    DYNAMIC_FEATURE_CONFIRMATION_REQUEST_CODE
                )
                promise.resolve(started)
            } catch (e: Exception) {
                promise.reject("CONFIRMATION_FAILED", e.message, e)
            }
        }
    }

    /**
     * Emits the installation state to JavaScript.
     */
    private fun emitState(state: SplitInstallSessionState) {
        val statusStr = statusToString(state.status())
        val featureName = state.moduleNames().firstOrNull() ?: "unknown"
        val sessionId = state.sessionId()
        
        Log.d("DynamicFeatureInstaller", "Emitting state: sessionId=$sessionId, status=$statusStr, feature=$featureName")
        
        // Build the event map
        val eventMap = Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putString("featureName", featureName)
            putString("status", statusStr)
            putInt("errorCode", state.errorCode())
            // WritableMap has no long setter. Byte counts travel as doubles, which are exact up to
            // 2^53. For example, 3,000,000,000 bytes would not fit in an Int.
            putDouble("bytesDownloaded", state.bytesDownloaded().toDouble())
            putDouble("totalBytes", state.totalBytesToDownload().toDouble())
            // The event shape matches emitCustomState, so JS handles both kinds of event with one
            // listener.
            putBoolean("requiresUserConfirmation", state.status() == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION)
        }
        
        // Emit directly to JS
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, eventMap)
    }

    /**
     * Gets the current session ID for a feature being installed.
     */
    private fun getCurrentSessionId(featureName: String): Int {
        // Returns the first stored session that includes the feature, in insertion order, or -1
        // when none does.
        return synchronized(sessionStates) {
            sessionStates.values
                .firstOrNull { featureName in it.moduleNames() }
        }?.sessionId() ?: -1
    }

    /**
     * Safe wrapper for emitState that catches and logs any exceptions.
     */
    private fun emitStateSafe(state: SplitInstallSessionState) {
        try {
            emitState(state)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit state", e)
        }
    }

    private fun statusToString(status: Int): String {
        return when (status) {
            SplitInstallSessionStatus.UNKNOWN -> "UNKNOWN"
            SplitInstallSessionStatus.PENDING -> "PENDING"
            SplitInstallSessionStatus.DOWNLOADING -> "DOWNLOADING"
            SplitInstallSessionStatus.DOWNLOADED -> "DOWNLOADED"
            SplitInstallSessionStatus.INSTALLING -> "INSTALLING"
            SplitInstallSessionStatus.INSTALLED -> "INSTALLED"
            SplitInstallSessionStatus.FAILED -> "FAILED"
            SplitInstallSessionStatus.CANCELED -> "CANCELED"
            SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> "REQUIRES_USER_CONFIRMATION"
            SplitInstallSessionStatus.CANCELING -> "CANCELING"
            // These two values are matched as raw numbers. Any other unmatched status reports
            // UNKNOWN.
            10 -> "POST_INSTALLING"
            11 -> "REQUIRES_PERSONALIZATION"
            else -> "UNKNOWN"
        }
    }

    /**
     * Preloads native libraries for a specific feature module.
     * This must be called before any JNI native method calls to that library.
     */
    private fun preloadNativeLibraries(featureName: String) {
        // Features without an entry in nativeLibrariesToPreload load no native libraries.
        val libraries = nativeLibrariesToPreload[featureName] ?: return
        
        Log.d("DynamicFeatureInstaller", "Preloading ${libraries.size} native libraries for $featureName")
        
        // Try to load libraries in dependency order, retrying if dependencies not yet available
        // This handles cases where libraries depend on other libraries in the same feature
        val remainingLibraries = libraries.toMutableList()
        // Each pass tries every remaining library and drops the ones that load. The loop ends when
        // all are loaded or when a pass loads nothing new. For example, 12 libraries listed
        // exactly in reverse dependency order take 12 passes and 78 load attempts (12+11+…+1).
        var lastSize: Int
        
        do {
            lastSize = remainingLibraries.size
            val iterator = remainingLibraries.iterator()
            while (iterator.hasNext()) {
                val libraryName = iterator.next()
                try {
                    System.loadLibrary(libraryName)
                    Log.d("DynamicFeatureInstaller", "Preloaded native library: $libraryName")
                    iterator.remove()
                } catch (e: UnsatisfiedLinkError) {
                    // Library may depend on another library that isn't loaded yet, will retry
                    Log.d("DynamicFeatureInstaller", "Deferred loading of $libraryName: ${e.message}")
                }
            }
        } while (remainingLibraries.isNotEmpty() && remainingLibraries.size < lastSize)
        
        // Libraries that never load are only logged. Registration continues without them.
        if (remainingLibraries.isNotEmpty()) {
            SentryLogcatAdapter.w("DynamicFeatureInstaller", "Could not preload ${remainingLibraries.size} native libraries: $remainingLibraries")
        } else {
            Log.d("DynamicFeatureInstaller", "Successfully preloaded all ${libraries.size} native libraries for $featureName")
        }
    }

    /**
     * Loads and registers packages from a feature module, then emits READY state.
     * Runs on UI thread to ensure consistent execution context.
     */
    private fun registerFeaturePackages(featureName: String, sessionId: Int) {
        // The order matters. SplitCompat makes the split's classes reachable, native libraries
        // load before any class that binds JNI methods, and only then are packages loaded. Every
        // failure undoes the registeredFeatureModules mark.
        try {
            // Make the split's code and resources available to this context
            SplitCompat.install(reactContext)

            // Preload native libraries BEFORE any Kotlin/Java code tries to use them
            // This ensures JNI method registration succeeds
            preloadNativeLibraries(featureName)

            // Load packages (may be empty if classloader not ready yet)
            val packages = packageRegistry.loadPackagesForFeature(featureName)
            
            // This path puts the feature back in pendingRegistrations, emits FAILED and drops its
            // session. The retry happens on the next JS call that runs
            // ensurePendingRegistrations.
            if (packages.isEmpty()) {
                // Don't throw - allow retry when packages become available via lazy registration
                SentryLogcatAdapter.w("DynamicFeatureInstaller", 
                    "No packages loaded for $featureName - classloader may not be ready yet, allowing retry")
                // Remove from registered so it can be retried
                removeFromRegisteredModules(featureName)
                synchronized(pendingRegistrations) { pendingRegistrations.add(featureName) }
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                cleanupSessionState(sessionId)
                return
            }

            // Get application context
            val application = reactContext.applicationContext as? WixApplication
            if (application == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get WixApplication")
                removeFromRegisteredModules(featureName)
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                return
            }

            // Get current React context
            val currentContext = try {
                // ReactHost is reached through reflection. Both an exception and a null result end
                // in FAILED.
                val getCurrentReactContextMethod = application.reactHost.javaClass.getMethod("getCurrentReactContext")
                getCurrentReactContextMethod.invoke(application.reactHost) as? ReactContext
            } catch (e: Exception) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get React context from ReactHost", e)
                null
            }

            if (currentContext == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "No current React context available")
                removeFromRegisteredModules(featureName)
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                return
            }

            // Register native modules with the context
            val moduleRegistrationSuccess = registerNativeModules(packages, currentContext)
            if (!moduleRegistrationSuccess) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register native modules for $featureName")
                removeFromRegisteredModules(featureName)
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                cleanupSessionState(sessionId)
                return
            }

            Log.d("DynamicFeatureInstaller", "Registered ${packages.size} packages for $featureName")

            // Emit ready state to JS
            emitCustomStateSafe("READY", featureName, sessionId)
            
            // Clean up session state after successful registration
            cleanupSessionState(sessionId)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register packages for $featureName", e)
            removeFromRegisteredModules(featureName)
            emitCustomStateSafe("FAILED", featureName, sessionId, -1)
            cleanupSessionState(sessionId)
        }
    }
    
    /**
     * Cleans up session state after registration completes.
     */
    private fun cleanupSessionState(sessionId: Int) {
        if (sessionId != -1) {
            sessionStates.remove(sessionId)
            Log.d("DynamicFeatureInstaller", "Removed session $sessionId from sessionStates (registration complete)")
        }
    }
    
    /**
     * Removes a feature from the registered modules set.
     */
    private fun removeFromRegisteredModules(featureName: String) {
        synchronized(registeredFeatureModules) {
            registeredFeatureModules.remove(featureName)
            Log.d("DynamicFeatureInstaller", "Removed $featureName from registeredFeatureModules due to failure")
        }
    }

    /**
     * Publishes the packages' modules straight into TurboModuleManager's private mModuleHolders
     * map through reflection. The field and class names must match the React Native build in use.
     * A missing one throws, and the outer catch turns that into false.
     */
    private fun registerNativeModules(packages: List<ReactPackage>, reactContext: ReactContext): Boolean {
        return try {
            if (packages.isNotEmpty()) {
                // Get the application context to access the new architecture components
                val application = reactContext.applicationContext as? WixApplication
                if (application == null) {
                    SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get WixApplication for module registration")
                    return false
                }
                
                // Get the ReactInstance from ReactHost
                val reactHost = application.reactHost
                val reactInstanceField = reactHost.javaClass.getDeclaredField("mReactInstance")
                reactInstanceField.isAccessible = true
                val reactInstance = reactInstanceField.get(reactHost)
                
                if (reactInstance == null) {
                    SentryLogcatAdapter.e("DynamicFeatureInstaller", "ReactInstance is null")
                    return false
                }
                
                // Get the TurboModuleManager from ReactInstance
                val turboManagerField = reactInstance.javaClass.getDeclaredField("mTurboModuleManager")
                turboManagerField.isAccessible = true
                val turboManager = turboManagerField.get(reactInstance)
                
                if (turboManager == null) {
                    SentryLogcatAdapter.e("DynamicFeatureInstaller", "TurboModuleManager is null")
                    return false
                }
                
                // Get the moduleHolders map
                val moduleHoldersField = turboManager.javaClass.getDeclaredField("mModuleHolders")
                moduleHoldersField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val moduleHolders = moduleHoldersField.get(turboManager) as? MutableMap<String, Any>
                
                if (moduleHolders == null) {
                    SentryLogcatAdapter.e("DynamicFeatureInstaller", "mModuleHolders is null")
                    return false
                }
                
                // Get ModuleHolder class and its module setter
                val moduleHolderClass = Class.forName("com.facebook.react.internal.turbomodule.core.TurboModuleManager\$ModuleHolder")
                val moduleHolderConstructor = moduleHolderClass.getDeclaredConstructor()
                moduleHolderConstructor.isAccessible = true
                
                val setModuleMethod = moduleHolderClass.getDeclaredMethod("setModule", NativeModule::class.java)
                setModuleMethod.isAccessible = true
                
                val endCreatingModuleMethod = moduleHolderClass.getDeclaredMethod("endCreatingModule")
                endCreatingModuleMethod.isAccessible = true
                
                // FIRST: Register modules in TurboModuleManager's cache
                val registeredModuleNames = mutableListOf<String>()
                val applicationReactContext = reactContext as ReactApplicationContext
                val modulesMap = mutableMapOf<String, NativeModule>()
                var registeredModules = 0
                packages.forEach { pkg ->
                    getModulesFromPackage(pkg, applicationReactContext).forEach { module ->
                        val moduleName = module.name
                        val moduleHolder = moduleHolderConstructor.newInstance()
                        setModuleMethod.invoke(moduleHolder, module)
                        endCreatingModuleMethod.invoke(moduleHolder)
                        
                        // The module is initialized before its holder is published, so a lookup
                        // through the map never finds an uninitialized module.
                        module.initialize()
                        synchronized(moduleHolders) {
                            // A name that is already present is overwritten, so a later package's
                            // module replaces the earlier holder.
                            moduleHolders[moduleName] = moduleHolder
                        }
                        
                        registeredModules++
                        registeredModuleNames.add(moduleName)
                        modulesMap[moduleName] = module
                        Log.d("DynamicFeatureInstaller", "Registered module in TurboModuleManager cache: $moduleName")
                    }
                }
                
                Log.d("DynamicFeatureInstaller", "Successfully registered $registeredModules modules via TurboModuleManager cache")
                
                // SECOND: Also register the modules with the TurboModuleManagerDelegate.
                // Failures there are logged but don't fail the registration.
                registerWithDelegate(turboManager, modulesMap)
                
                // THIRD: Validate that all modules were successfully registered
                val failedToRegister = mutableListOf<String>()
                // Checks that every name published above is still present in the map after the
                // delegate step.
                synchronized(moduleHolders) {
                    for (moduleName in registeredModuleNames) {
                        if (!moduleHolders.containsKey(moduleName)) {
                            failedToRegister.add(moduleName)
                            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Validation failed: $moduleName not found in moduleHolders after registration")
                        }
                    }
                }
                
                if (failedToRegister.isNotEmpty()) {
                    SentryLogcatAdapter.e("DynamicFeatureInstaller", "Registration validation failed for ${failedToRegister.size} module(s): ${failedToRegister.joinToString()}")
                    return false
                }
                
                Log.d("DynamicFeatureInstaller", "Validation passed: all $registeredModules modules verified in TurboModuleManager cache")
                return true
            } else {
                Log.d("DynamicFeatureInstaller", "No packages to register")
                return true // No packages to register is not a failure
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register native modules", e)
            false
        }
    }

    /**
     * Adds a proxy ModuleProvider and its module infos to the delegate's private collections. Each
     * field is looked up on the delegate's own class and then on its direct superclass only.
     */
    private fun registerWithDelegate(turboModuleManager: Any, modules: Map<String, NativeModule>) {
        try {
            // Get the delegate from TurboModuleManager
            val delegateField = turboModuleManager.javaClass.getDeclaredField("mDelegate")
            delegateField.isAccessible = true
            val delegate = delegateField.get(turboModuleManager)
            
            if (delegate == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "TurboModuleManager delegate is null, skipping delegate registration")
                return
            }
            
            // Access mModuleProviders from the delegate class hierarchy
            val delegateClass = delegate.javaClass
            val moduleProvidersField = try {
                delegateClass.getDeclaredField("mModuleProviders")
            } catch (e: NoSuchFieldException) {
                // Try superclass
                delegateClass.superclass?.getDeclaredField("mModuleProviders")
            }
            
            if (moduleProvidersField == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "Could not find mModuleProviders field in delegate")
                return
            }
            
            moduleProvidersField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val moduleProviders = moduleProvidersField.get(delegate) as? MutableList<Any>
            if (moduleProviders == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "mModuleProviders is null")
                return
            }
            
            // Access mPackageModuleInfos from the delegate class hierarchy
            val packageModuleInfosField = try {
                delegateClass.getDeclaredField("mPackageModuleInfos")
            } catch (e: NoSuchFieldException) {
                // Try superclass
                delegateClass.superclass?.getDeclaredField("mPackageModuleInfos")
            }
            
            if (packageModuleInfosField == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "Could not find mPackageModuleInfos field in delegate")
                return
            }
            
            packageModuleInfosField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val packageModuleInfos = packageModuleInfosField.get(delegate) as? MutableMap<Any, Map<String, ReactModuleInfo>>
            if (packageModuleInfos == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "mPackageModuleInfos is null")
                return
            }
            
            // Create a dynamic ModuleProvider that implements the interface
            // ModuleProvider is actually an interface, so we can create a dynamic proxy
            val moduleProviderClass = Class.forName("com.facebook.react.ReactPackageTurboModuleManagerDelegate\$ModuleProvider")
            // The handler must answer hashCode and equals itself because the proxy is used as a
            // map key below. Returning null for those int and boolean methods would make the proxy
            // call throw. Identity semantics keep each provider a distinct key.
            val moduleProvider = Proxy.newProxyInstance(
                moduleProviderClass.classLoader,
                arrayOf(moduleProviderClass),
                InvocationHandler { proxy, method, args ->
                // Implement getModule(String name) -> NativeModule?
                when (method.name) {
                    "getModule" -> if (!args.isNullOrEmpty()) modules[args[0] as String] else null
                    "toString" -> "DynamicFeatureModuleProvider(modules=${modules.keys.sorted()})"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.getOrNull(0)
                    else -> null
                }
            })
            
            // Build a ReactModuleInfo for each module, keyed by module name
            // We need to use reflection to construct ReactModuleInfo correctly
            val reactModuleInfoConstructor = ReactModuleInfo::class.java.getDeclaredConstructor(
                String::class.java, // name
                String::class.java, // className
                Boolean::class.javaPrimitiveType, // canOverrideExistingModule
                Boolean::class.javaPrimitiveType, // needsEagerInit
                Boolean::class.javaPrimitiveType, // isCxxModule
                Boolean::class.javaPrimitiveType  // isTurboModule
            )
            reactModuleInfoConstructor.isAccessible = true
            
            val perModuleInfos = mutableMapOf<String, ReactModuleInfo>()
            modules.forEach { (moduleName, module) ->
                val isTurboModule = TurboModule::class.java.isAssignableFrom(module.javaClass)
                // canOverrideExistingModule is true so these infos can replace same-named entries.
                // isTurboModule follows the module's actual class.
                val moduleInfo = reactModuleInfoConstructor.newInstance(
                    moduleName, // name - must match the module's name
                    module.javaClass.name, // className
                    true, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    isTurboModule // isTurboModule - true if it's a TurboModule
                    )
                perModuleInfos[moduleName] = moduleInfo
                Log.d("DynamicFeatureInstaller", "Created ReactModuleInfo for $moduleName (isTurboModule=$isTurboModule)")
            }
            
            synchronized(moduleProviders) {
                moduleProviders.add(moduleProvider)
            }
            
            // The same proxy instance added to moduleProviders is the key for its infos.
            synchronized(packageModuleInfos) {
                // The provider is the key for all of its module infos
                packageModuleInfos[moduleProvider] = perModuleInfos
            }
            
            Log.d("DynamicFeatureInstaller", "Successfully registered ${modules.size} modules with TurboModuleManagerDelegate")
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register with delegate (modules may still work via cache)", e)
            // Don't fail - modules might still be accessible via the moduleHolders cache
        }
    }

    /**
     * Gets the native modules of a package, using getModule() for every name from its
     * ReactModuleInfoProvider when available and createNativeModules() otherwise.
     */
    private fun getModulesFromPackage(pkg: ReactPackage, reactContext: ReactApplicationContext): List<NativeModule> {
        // Prefers calling getModule for each name the package's ReactModuleInfoProvider lists. It
        // falls back to createNativeModules when there is no provider or the provider lists
        // nothing. Names whose getModule returns null or throws are skipped.
        return try {
            val getProviderMethod = try {
                pkg.javaClass.getMethod("getReactModuleInfoProvider")
            } catch (e: NoSuchMethodException) {
                null
            }
            if (getProviderMethod == null) {
                return pkg.createNativeModules(reactContext)
            }
            val providerInstance = getProviderMethod.invoke(pkg) ?: return pkg.createNativeModules(reactContext)
            val infoMap = providerInstance.javaClass.getMethod("getReactModuleInfos").invoke(providerInstance) as? Map<*, *>
            if (infoMap == null || infoMap.isEmpty()) {
                return pkg.createNativeModules(reactContext)
            }
            val getModuleMethod = pkg.javaClass.getMethod("getModule", String::class.java, ReactApplicationContext::class.java)
            val modules = mutableListOf<NativeModule>()
            for (key in infoMap.keys) {
                val name = key as String
                try {
                    val module = getModuleMethod.invoke(pkg, name, reactContext) as? NativeModule
                    if (module != null) {
                        modules.add(module)
                        Log.d("DynamicFeatureInstaller", "Got module via getModule(): $name")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("DynamicFeatureInstaller", "Failed to get module $name via getModule()", e)
                }
            }
            modules
        } catch (e: UnsupportedOperationException) {
            SentryLogcatAdapter.w("DynamicFeatureInstaller", "Package ${pkg.javaClass.name} doesn't support createNativeModules and couldn't get modules via getModule()")
            emptyList()
        } catch (e: Exception) {
            SentryLogcatAdapter.w("DynamicFeatureInstaller", "Failed to get modules from package ${pkg.javaClass.name}", e)
            emptyList()
        }
    }

    /**
     * Emits a custom state event (such as READY or FAILED) directly to JavaScript.
     */
    private fun emitCustomState(status: String, featureName: String, sessionId: Int, errorCode: Int = 0) {
        Log.d("DynamicFeatureInstaller", "Emitting custom state: sessionId=$sessionId, status=$status, feature=$featureName, errorCode=$errorCode")
        
        // Build the event map
        val eventMap = Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putString("featureName", featureName)
            putString("status", status)
            putInt("errorCode", errorCode)
            putDouble("bytesDownloaded", 0.0)
            putDouble("totalBytes", 0.0)
            putBoolean("requiresUserConfirmation", false)
        }
        
        // Emit directly to JS
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, eventMap)
    }

    /**
     * Safe wrapper for emitCustomState that catches and logs any exceptions.
     */
    private fun emitCustomStateSafe(status: String, featureName: String, sessionId: Int, errorCode: Int = 0) {
        try {
            emitCustomState(status, featureName, sessionId, errorCode)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit custom state: $status", e)
        }
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module.
     * Events are emitted regardless of listener count.
     */
    @ReactMethod
    fun addListener(_eventName: String) {
        // No-op
    }

    @ReactMethod
    fun removeListeners(_count: Int) {
        // No-op
    }
}
