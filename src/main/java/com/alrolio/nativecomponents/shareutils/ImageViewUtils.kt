package com.alrolio.nativecomponents.shareutils

import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.views.image.ReactImageView

internal object ImageViewUtils {

    /**
     * Draws what the view shows into a new bitmap. Null when Fresco has not set an image on the
     * view yet, or when the view has not been laid out.
     */
    fun extractBitmapFromView(imageView: ReactImageView): Bitmap? {
        if (!imageView.hasHierarchy() || !imageView.hierarchy.hasImage()) return null
        if (imageView.width <= 0 || imageView.height <= 0) return null
        val bitmap = Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)
        imageView.draw(Canvas(bitmap))
        return bitmap
    }
}
