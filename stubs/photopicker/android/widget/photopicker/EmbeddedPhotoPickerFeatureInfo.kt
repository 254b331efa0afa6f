// Stand-in for android.widget.photopicker.EmbeddedPhotoPickerFeatureInfo, a class of Android 16
// (API 36) that android-all 15 lacks: the options that an embedded photo picker session opens
// with, holding only the ones that MediaPickerView sets.
package android.widget.photopicker

class EmbeddedPhotoPickerFeatureInfo private constructor(
    val maxSelectionLimit: Int?,
    val accentColor: Int?,
    val mimeTypes: List<String>,
) {
    class Builder {
        private var maxSelectionLimit: Int? = null
        private var accentColor: Int? = null
        private var mimeTypes: List<String> = emptyList()

        fun setMaxSelectionLimit(limit: Int) = apply { maxSelectionLimit = limit }

        fun setAccentColor(color: Int) = apply { accentColor = color }

        fun setMimeTypes(types: List<String>) = apply { mimeTypes = types }

        fun build() = EmbeddedPhotoPickerFeatureInfo(maxSelectionLimit, accentColor, mimeTypes)
    }
}
