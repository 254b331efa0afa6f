/*
 * Drives the ShareUtils native module's shareImage against views registered under React tags, and
 * checks what reaches the system share chooser. Each test mounts a view as a root view, calls
 * shareImage with its tag and completes the batch. It then inspects the ACTION_CHOOSER intent
 * started for a result, decodes the shared image back through the content resolver, and watches
 * the files in the cache's share folder. The promise stays open until the host relays the
 * chooser's own request code, and the shared file is removed at that point.
 */
package com.alrolio.nativecomponents.shareutils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import com.alrolio.RunningApp
import com.alrolio.standin.JsPromise
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.image.ReactImageManager
import com.facebook.react.views.image.ReactImageView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets bitmaps really be compressed and decoded, so the shared image's width
 * can be read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareUtilsModuleTest {
    private val running = RunningApp()
    private val themed = ThemedReactContext(running.context, running.activity)
    private val module = running.module<ShareUtilsModule>("ShareUtils")

    /**
     * JUnit builds a new instance for every test method, so this clearing runs before each test.
     */
    init {
        // FileProvider keeps the folders it serves from the first test that asked, in a static map.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** A ReactImageView made by React Native's own image manager. */
    private fun imageView(source: String?): ReactImageView {
        val manager = running.viewManager<ReactImageManager>("RCTImageView")
        val view = manager.createView(10, themed, null, null, JSResponderHandler()) as ReactImageView
        // A null source gives an empty src array, which leaves the image view with no source to
        // load from.
        val sources = JavaOnlyArray.of(*listOfNotNull(source).map { JavaOnlyMap.of("uri", it) }.toTypedArray())
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("src", sources)))
        return view
    }

    private fun share(view: View, tag: Int = 1): JsPromise {
        // The view is queued as a root under the tag before shareImage is called; completeBatch
        // then lets the queued UI work run.
        running.instance.uiManager.addUIBlock { it.addRootView(tag, view) }
        return JsPromise().also {
            module.shareImage(tag, it)
            running.instance.completeBatch()
        }
    }

    /** The chooser's ACTION_SEND intent, and the request code it was started with. */
    private fun chooser(): Pair<Intent, Int> {
        // Consumes the next started activity, so each call sees a later one.
        val started = shadowOf(running.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        return started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! to started.requestCode
    }

    private fun sharedBitmap(send: Intent): Bitmap {
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return running.context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }

    /**
     * listFiles returns null when the folder doesn't exist yet; orEmpty turns that into an empty
     * list.
     */
    private fun sharedFiles() = File(running.context.cacheDir, "share").listFiles().orEmpty().toList()

    @Test
    fun sharesTheBitmapOfAnImageInsideAContainerAndCleansUpOnTheChoosersResult() {
        // As Fresco shows a loaded image.
        val image = imageView(null)
        image.hierarchy.setImage(BitmapDrawable(image.resources, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)), 1f, true)
        image.layout(0, 0, 40, 30)
        // The image sits two FrameLayouts deep, so the module has to search the container's
        // descendants to find it.
        val container = FrameLayout(running.activity).apply { addView(FrameLayout(running.activity).apply { addView(image) }) }

        val promise = share(container)
        val (send, requestCode) = chooser()
        assertEquals(40, sharedBitmap(send).width)

        // Another result passes the listener by.
        running.host.onActivityResult(running.activity, requestCode + 1, Activity.RESULT_OK, null)
        // A mismatched request code leaves the promise open and the one shared file in place.
        assertFalse(promise.settled)
        assertEquals(1, sharedFiles().size)

        running.host.onActivityResult(running.activity, requestCode, Activity.RESULT_OK, null)
        assertTrue(promise.settled)
        // Settled with no error code means the promise resolved, and the shared file is deleted at
        // that point.
        assertNull(promise.code)
        assertEquals(emptyList<File>(), sharedFiles())
    }

    @Test
    fun loadsAnImageWithoutABitmapAgainFromItsSource() {
        val source = File(running.context.cacheDir, "source.png")
        source.outputStream().use { Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val promise = share(imageView(Uri.fromFile(source).toString()))
        // Glide decodes off the main thread, then hands the bitmap back on it.
        repeat(50) {
            // Waits up to 50 rounds, each a 20 ms sleep plus 20 ms of main looper time; once the
            // chooser has started, the remaining rounds do nothing.
            if (shadowOf(running.activity).peekNextStartedActivityForResult() == null) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
        // The promise stays open after the chooser starts, because it settles only on the
        // chooser's result.
        assertFalse(promise.toString(), promise.settled)
        assertEquals(12, sharedBitmap(chooser().first).width)
    }

    @Test
    fun rejectsAViewWithoutAnImage() {
        // A container holding only a plain View rejects with ShareImageInvalidView.
        assertEquals("ShareImageInvalidView", share(FrameLayout(running.activity).apply { addView(View(running.activity)) }).code)
        // An image view with neither a bitmap nor a source.
        val empty = ReactImageView(themed, Fresco.newDraweeControllerBuilder(), null, null)
        assertEquals("rejected ShareImageInvalidView: provided view tag doesn't contain an image", share(empty, 2).toString())
        // Neither rejection starts any chooser.
        assertNull(shadowOf(running.activity).peekNextStartedActivityForResult())
    }
}
