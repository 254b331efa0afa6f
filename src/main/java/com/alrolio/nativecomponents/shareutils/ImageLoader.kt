package com.alrolio.nativecomponents.shareutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.IOException

/**
 * Loads an image through Glide, off the caller's thread, and hands the result to the callback on
 * the main thread. Must be called on the main thread.
 */
internal class ImageLoader {

    fun loadImage(context: Context, uri: String, callback: ShareImageCallback) {
        Glide.with(context).asBitmap().load(uri).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.onBitmapLoaded(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback.onFailure(IOException("Could not load the image at $uri"))
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
