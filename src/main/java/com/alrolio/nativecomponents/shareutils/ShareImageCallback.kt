package com.alrolio.nativecomponents.shareutils

import android.graphics.Bitmap
import com.facebook.react.bridge.Promise
import java.io.IOException

/**
 * Shares the image that ImageLoader loaded again from the view's source, or rejects the promise
 * when it could not be loaded or saved.
 */
internal class ShareImageCallback(
    private val promise: Promise,
    private val module: ShareUtilsModule,
    private val shareCode: Int
) {

    fun onBitmapLoaded(bitmap: Bitmap) {
        try {
            module.shareFile(module.saveImageToTempFile(bitmap), shareCode, promise)
        } catch (e: IOException) {
            promise.reject(e)
        }
    }

    fun onFailure(error: Throwable) {
        promise.reject(error)
    }
}
