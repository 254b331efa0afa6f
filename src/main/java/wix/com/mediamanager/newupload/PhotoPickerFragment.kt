package wix.com.mediamanager.newupload

import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.fragment.app.Fragment

/**
 * A fragment without a view that launches the system photo picker for RNMediaPickerModule and
 * hands the picked items to the caller's callback: null or empty when the user cancelled.
 * The multiple picker is capped at multiSelectLimit when one above 1 is given.
 */
class PhotoPickerFragment(val multiSelectLimit: Int? = null) : Fragment() {

    private var pickCallback: ((Uri?) -> Unit)? = null
    private var multiplePickCallback: ((List<Uri>?) -> Unit)? = null

    private val pickLauncher = registerForActivityResult(PickVisualMedia()) { uri ->
        pickCallback?.invoke(uri)
        pickCallback = null
    }

    private val multiplePickLauncher = registerForActivityResult(
        if (multiSelectLimit != null && multiSelectLimit > 1) PickMultipleVisualMedia(multiSelectLimit) else PickMultipleVisualMedia()
    ) { uris ->
        multiplePickCallback?.invoke(uris)
        multiplePickCallback = null
    }

    fun openPicker(type: PickVisualMedia.VisualMediaType, callback: (Uri?) -> Unit) {
        pickCallback = callback
        pickLauncher.launch(PickVisualMediaRequest(type))
    }

    fun openMultiplePicker(type: PickVisualMedia.VisualMediaType, callback: (List<Uri>?) -> Unit) {
        multiplePickCallback = callback
        multiplePickLauncher.launch(PickVisualMediaRequest(type))
    }
}
