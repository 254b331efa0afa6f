/*
 * Shares the image shown by a React Native view through the system share sheet. shareImage runs on
 * the UI thread inside a UI block and finds the ReactImageView for the tag. It then tries to copy
 * the view's bitmap into a JPEG temp file and share it. If there is no bitmap, it reloads the
 * image from the view's source and hands the promise to ShareImageCallback. shareFile registers a
 * ShareFileListener before it starts the chooser, so the result for the request code can be
 * caught.
 */
package com.alrolio.nativecomponents.shareutils

import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.views.image.ReactImageView
import com.facebook.react.views.imagehelper.ImageSource
import com.alrolio.utilities.ViewUtils
import java.io.IOException

class ShareUtilsModule internal constructor (reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String  = MODULE_NAME

    @ReactMethod
    fun shareImage(imageViewTag: Int, promise: Promise?) {
        // With a null promise nothing is scheduled at all, so the call does nothing.
        promise?.let {
            // The UI block runs on the UI thread after the view operations already queued have
            // been applied, so the tag resolves to a mounted view; UIManagerModule must be
            // registered or the !! throws.
            reactApplicationContext.getNativeModule(UIManagerModule::class.java)!!.addUIBlock { reactViewResolver ->
                try {
                    // Request code for the chooser, derived from the current time
                    val shareCode: Int = (System.currentTimeMillis() and 0xFFFF).toInt()
                    val uiView = reactViewResolver.resolveView(imageViewTag)

                    // The tag may point at the image itself or at a container, which ViewUtils
                    // searches for a ReactImageView child; any other view type counts as no image.
                    val imageView: ReactImageView? = when {
                        uiView is ReactImageView -> uiView
                        uiView is ViewGroup -> ViewUtils.findChildByClass(uiView, ReactImageView::class.java)
                        else -> null
                    }

                    if (imageView == null) {
                        promise.reject("ShareImageInvalidView", "provided view tag doesn't contain an image")

                        return@addUIBlock
                    }

                    // A null bitmap from the view skips the temp file and leads to the fallback
                    // below.
                    val savedTempFileOrNull: TempSharableFile? = ImageViewUtils.extractBitmapFromView(imageView)?.let { bitmap ->
                        saveImageToTempFile(bitmap)
                    }

                    if (savedTempFileOrNull == null) {
                        // The image source is read through reflection from a field named
                        // imageSource; a missing field or one of another type rejects with the
                        // same error as a missing view.
                        val imageSource: ImageSource = ReflectionUtils.getDeclaredField(imageView, "imageSource") as? ImageSource
                                ?: run {
                                    promise.reject("ShareImageInvalidView", "provided view tag doesn't contain an image")
                                    return@addUIBlock
                                }

                        // Loading continues asynchronously from the source URI, and the promise is
                        // passed on instead of being settled here.
                        ImageLoader().loadImage(imageView.context, imageSource.uri.toString(), ShareImageCallback(promise, this, shareCode))
                    } else {
                        shareFile(savedTempFileOrNull, shareCode, promise)
                    }
                } catch (e: IOException) {
                    // Only IOException, such as a failed temp-file write, is turned into a
                    // rejection.
                    promise.reject(e)
                }
            }
        }
    }

    /**
     * Compresses as JPEG at quality 85, and use closes the stream even if compress throws.
     */
    @Throws(IOException::class)
    internal fun saveImageToTempFile(bitmap: Bitmap): TempSharableFile {
        val tempFile = TempSharableFile(reactApplicationContext)
        val outputStream = tempFile.createWriteStream()

        outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_QUALITY, it) }

        return tempFile
    }

    /**
     * The chooser is started for a result with shareCode as the request code.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read file.shareUri, and assigning flags
     * replaces any earlier flags.
     */
    internal fun shareFile(file: TempSharableFile, shareCode: Int, promise: Promise?){
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, file.shareUri)
        intent.type = MIME_TYPE
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val chooser = Intent.createChooser(intent, "Share via")
        // The listener is added before the activity starts, so no result can arrive before it is
        // listening.
        reactApplicationContext.addActivityEventListener(ShareFileListener(shareCode, this, file, promise))
        reactApplicationContext.startActivityForResult(chooser, shareCode, null)
    }

    /**
     * Gives code that holds this module a way to unregister a listener it added.
     */
    internal fun removeActivityEventListener(listener: ActivityEventListener) =
        reactApplicationContext.removeActivityEventListener(listener)

    companion object {
        private const val MODULE_NAME = "ShareUtils"
        private const val MIME_TYPE = "image/*"
        private const val JPEG_COMPRESSION_QUALITY = 85
    }

}
