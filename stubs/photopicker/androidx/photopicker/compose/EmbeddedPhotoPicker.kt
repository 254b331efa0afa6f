// Stand-in for androidx.photopicker:photopicker-compose, which no registry here serves. The real
// embedded picker is the device's system photo picker UI; it is not rebuilt. This one draws a plain
// grey placeholder and reports grants and revocations the way the system picker does: pick() and
// unpick() are what the user does in it, and deselectUris() revokes as the app asks. A test acts as
// the user through the state, which the placeholder view carries as its tag.
package androidx.photopicker.compose

import android.net.Uri
import android.view.View
import android.widget.photopicker.EmbeddedPhotoPickerFeatureInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

class EmbeddedPhotoPickerState internal constructor(
    private val onUriPermissionGranted: (List<Uri>) -> Unit,
    private val onUriPermissionRevoked: (List<Uri>) -> Unit,
) {
    var featureInfo: EmbeddedPhotoPickerFeatureInfo? = null
        internal set

    /** The user picks these items in the picker. */
    fun pick(uris: List<Uri>) = onUriPermissionGranted(uris)

    /** The user unpicks these items in the picker. */
    fun unpick(uris: List<Uri>) = onUriPermissionRevoked(uris)

    suspend fun deselectUris(uris: List<Uri>) = onUriPermissionRevoked(uris)
}

@Composable
fun rememberEmbeddedPhotoPickerState(
    onUriPermissionGranted: (List<Uri>) -> Unit = {},
    onUriPermissionRevoked: (List<Uri>) -> Unit = {},
): EmbeddedPhotoPickerState = remember(onUriPermissionGranted, onUriPermissionRevoked) {
    EmbeddedPhotoPickerState(onUriPermissionGranted, onUriPermissionRevoked)
}

@Composable
fun EmbeddedPhotoPicker(
    state: EmbeddedPhotoPickerState,
    modifier: Modifier = Modifier,
    featureInfo: EmbeddedPhotoPickerFeatureInfo,
) {
    state.featureInfo = featureInfo
    AndroidView(
        factory = { context -> View(context).apply { setBackgroundColor(0xFFE0E0E0.toInt()) } },
        modifier = modifier,
        update = { it.tag = state },
    )
}
