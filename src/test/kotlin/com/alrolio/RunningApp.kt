package com.alrolio

import androidx.fragment.app.FragmentActivity
import com.alrolio.standin.StandInReactHost
import com.facebook.react.bridge.NativeModule
import com.facebook.react.uimanager.ViewManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The app as the manifest starts it, with its React host running and a FragmentActivity in front. */
class RunningApp {
    val app = RuntimeEnvironment.getApplication() as WixApplication
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val host = (app.reactHost as StandInReactHost).apply {
        start()
        onHostResume(activity)
    }
    val instance = host.instance
    val context = instance.reactContext

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String) = instance.getModule(name) as T

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewManager<*, *>> viewManager(name: String) = instance.viewManagers.first { it.name == name } as T

    /** The data of each device event with this name that reached JavaScript. */
    fun deviceEvents(name: String): List<Any?> =
        instance.catalystInstance.jsCalls.filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] }

    /** The payload of each view event that reached JavaScript. */
    fun viewEvents(name: String): List<Any?> =
        instance.catalystInstance.jsCalls.filter { it.method == "receiveEvent" && it.args[1] == name }.map { it.args[2] }
}
