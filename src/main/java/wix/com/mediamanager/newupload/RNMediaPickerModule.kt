/*
 * Exposes media and document picking to React Native and settles each JavaScript promise with
 * metadata for the chosen content URIs. Filter strings from the caller become MediaTypeFilter
 * values. Any DOCUMENTS filter sends the request to the system open-document screen; otherwise a
 * PhotoPickerFragment kept in the activity's fragment manager shows the visual media picker.
 * Document results come back through the activity event listener registered in init, which reads
 * the promise and selection limit saved in fields before launch and clears them afterwards. Both
 * paths turn the chosen URIs into results through MediaMetadataManager.extractMetadata.
 */
package wix.com.mediamanager.newupload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import wix.com.mediamanager.util.MediaMetadataManager

@ReactModule(name = RNMediaPickerModule.NAME)
class RNMediaPickerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Holds the promise of the pending document request. There is only one slot, so a newer launch
   * replaces an earlier promise that was not yet settled. The photo-picker paths pass their
   * promise to a callback and never use this field.
   */
  private var pickerPromise: Promise? = null
  /**
   * Only pickMultipleMedia sets this, and only on the document path; null or a value of zero or
   * less means no cap.
   */
  private var documentMultiSelectLimit: Int? = null

  companion object {
    const val NAME = "RNMediaPicker"
    const val E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST"
    const val E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER"
    const val E_PICKER_CANCELLED = "E_PICKER_CANCELLED"
    const val E_NO_IMAGE_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND"

    /**
     * These codes let the listener tell its own results from others, and the two document codes
     * also decide whether one map or an array is resolved.
     */
    const val IMAGE_PICKER_REQUEST = 1
    const val DOCUMENT_PICKER_REQUEST = 2
    const val DOCUMENT_PICKER_MULTI_REQUEST = 3
  }

  private val activityEventListener: ActivityEventListener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // The listener receives results from every activity, so any code other than these three
        // returns without touching the pending state.
        when (requestCode) {
          IMAGE_PICKER_REQUEST,
          DOCUMENT_PICKER_REQUEST,
          DOCUMENT_PICKER_MULTI_REQUEST -> {}
          else -> return
        }

        // With no pending promise the result is dropped. Result codes other than OK and CANCELED
        // settle nothing, yet the fields below are still cleared.
        pickerPromise?.let { promise ->
          when (resultCode) {
            Activity.RESULT_OK -> {
              // This branch checks only the intent's single data URI and resolves its string
              // without metadata; no launch method in this class starts an activity with this
              // code.
              if (requestCode == IMAGE_PICKER_REQUEST) {
                val uri = data?.data
                if (uri != null) {
                  promise.resolve(uri.toString())
                } else {
                  promise.reject(E_NO_IMAGE_DATA_FOUND, "No image data found")
                }
              } else {
                // An empty list covers both a null intent and an intent with neither a data URI
                // nor clip items.
                val uris = extractUrisFromIntent(data)
                if (uris.isEmpty()) {
                  promise.reject(E_NO_IMAGE_DATA_FOUND, "No document data found")
                } else {
                  // For example, five picked URIs with a stored limit of 3 keep the first three;
                  // pickMedia does not set the limit.
                  val limited = limitUris(uris, documentMultiSelectLimit)
                  val resultArray = convertUrisToWritableArray(limited)
                  if (requestCode == DOCUMENT_PICKER_MULTI_REQUEST) {
                    promise.resolve(resultArray)
                  } else {
                    // A single request resolves only the first map, which is the intent's data URI
                    // when one was returned.
                    promise.resolve(resultArray.getMap(0))
                  }
                }
              }
            }
            Activity.RESULT_CANCELED -> promise.reject(E_PICKER_CANCELLED, "Picker was cancelled")
            else -> {}
          }
          // Clearing both fields means a later result with the same code finds no promise and is
          // ignored.
          pickerPromise = null
          documentMultiSelectLimit = null
        }
      }
    }

  /**
   * Builds an ACTION_OPEN_DOCUMENT intent whose MIME types come from the filters, saves the
   * promise, then starts the activity; the answer arrives in activityEventListener.
   */
  private fun launchDocumentPicker(
    allowMultiple: Boolean,
    mediaTypeFilters: ReadableArray,
    promise: Promise,
  ) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist")
      return
    }

    // CATEGORY_OPENABLE limits choices to content that can be opened as a stream; the grant flags
    // are requested here, and extractUrisFromIntent later reads the ones the result carries.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
      addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
      )
    }

    val filters = mediaTypeFilters.toMediaFilterList()
    val mimeTypes = mutableListOf<String>()
    // Both callers get here only when DOCUMENTS is among the filters, so the list holds at least
    // the nine document types and the multi-type branch below is taken; for example, [documents,
    // images] yields ten types.
    if (filters.contains(MediaTypeFilter.DOCUMENTS)) {
      mimeTypes.addAll(DOCUMENT_MIME_TYPES)
    }
    if (filters.contains(MediaTypeFilter.IMAGES)) {
      mimeTypes.add("image/*")
    }
    if (filters.contains(MediaTypeFilter.VIDEOS)) {
      mimeTypes.add("video/*")
    }

    when {
      mimeTypes.isEmpty() -> intent.type = "*/*"
      mimeTypes.size == 1 -> intent.type = mimeTypes.first()
      else -> {
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
      }
    }

    // The promise is stored before launching so the listener can find it when the result returns.
    this.pickerPromise = promise
    activity.startActivityForResult(
      intent,
      if (allowMultiple) DOCUMENT_PICKER_MULTI_REQUEST else DOCUMENT_PICKER_REQUEST,
    )
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Maps the filters to the photo picker's media type. No filters, or only unknown ones, give
   * images and videos; both kinds give images and videos; one kind gives that kind alone. The
   * final else applies only to a list with neither IMAGES nor VIDEOS, such as DOCUMENTS alone,
   * which the callers send to the document picker instead.
   */
  private fun getVisualMediaType(
    mediaTypeFilters: ReadableArray,
  ): ActivityResultContracts.PickVisualMedia.VisualMediaType {
    val filters = mediaTypeFilters.toMediaFilterList()
    if (filters.isEmpty()) {
      return ActivityResultContracts.PickVisualMedia.ImageAndVideo
    }

    val hasImages = filters.contains(MediaTypeFilter.IMAGES)
    val hasVideos = filters.contains(MediaTypeFilter.VIDEOS)

    return when {
      hasImages && hasVideos -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
      hasImages -> ActivityResultContracts.PickVisualMedia.ImageOnly
      hasVideos -> ActivityResultContracts.PickVisualMedia.VideoOnly
      else -> ActivityResultContracts.PickVisualMedia.ImageOnly
    }
  }

  private fun containsDocuments(mediaTypeFilters: ReadableArray): Boolean {
    return mediaTypeFilters.toMediaFilterList().contains(MediaTypeFilter.DOCUMENTS)
  }

  /**
   * Picks one item and resolves a metadata map: from the photo picker directly, or for documents
   * the first map of the result.
   */
  @ReactMethod
  fun pickMedia(
    mediaTypeFilters: ReadableArray,
    promise: Promise,
  ) {
    // A FragmentActivity is required even when the request goes on to the document picker.
    val activity = currentActivity as? FragmentActivity
    if (activity == null) {
      promise.reject(
        E_ACTIVITY_DOES_NOT_EXIST,
        "Activity is not a FragmentActivity",
      )
      return
    }

    if (containsDocuments(mediaTypeFilters)) {
      launchDocumentPicker(allowMultiple = false, mediaTypeFilters, promise)
      return
    }

    // Fragment work and the picker launch run on the main thread, and commitNow attaches the
    // fragment at once so openPicker can use it within the same block.
    activity.runOnUiThread {
      try {
        val fragmentManager = activity.supportFragmentManager
        // The fragment is found again by tag across calls, so repeated picks reuse it instead of
        // adding new ones.
        var fragment =
          fragmentManager.findFragmentByTag("PhotoPickerFragment") as? PhotoPickerFragment
        if (fragment == null) {
          fragment = PhotoPickerFragment()
          fragmentManager.beginTransaction()
            .add(fragment, "PhotoPickerFragment")
            .commitNow()
        }
        // A null URI is treated as cancellation.
        fragment.openPicker(getVisualMediaType(mediaTypeFilters)) { uri: Uri? ->
          if (uri != null) {
            promise.resolve(
              MediaMetadataManager.extractMetadata(reactApplicationContext, uri),
            )
          } else {
            promise.reject(E_PICKER_CANCELLED, "Image picker was cancelled")
          }
        }
      } catch (exception: Exception) {
        // Any exception while finding, adding or opening the fragment is logged and rejects the
        // promise with its message, or a fallback text when the message is null.
        SentryLogcatAdapter.e("ImagePickerModule", "Error launching picker: ${exception.message}")
        promise.reject(
          E_FAILED_TO_SHOW_PICKER,
          exception.message ?: "Unknown error",
        )
      }
    }
  }

  /**
   * Works like pickMedia but resolves an array of metadata maps; on the document path a null, zero
   * or negative multiSelectLimit means no cap.
   */
  @ReactMethod
  fun pickMultipleMedia(
    mediaTypeFilters: ReadableArray,
    multiSelectLimit: Int?,
    promise: Promise,
  ) {
    val activity = currentActivity as? FragmentActivity
    if (activity == null) {
      promise.reject(
        E_ACTIVITY_DOES_NOT_EXIST,
        "Activity is not a FragmentActivity",
      )
      return
    }

    if (containsDocuments(mediaTypeFilters)) {
      // Stored for the listener, which trims the returned URIs to this count.
      documentMultiSelectLimit = multiSelectLimit
      launchDocumentPicker(allowMultiple = true, mediaTypeFilters, promise)
      return
    }

    activity.runOnUiThread {
      try {
        val fragmentManager = activity.supportFragmentManager
        var fragment =
          fragmentManager.findFragmentByTag("PhotoPickerFragment") as? PhotoPickerFragment
        // The limit is fixed when the fragment is made, so one made with another limit is replaced.
        if (fragment == null || fragment.multiSelectLimit != multiSelectLimit) {
          // The old fragment is removed before a new one is added under the same tag, so the
          // lookup by tag finds only one.
          fragment?.let { fragmentManager.beginTransaction().remove(it).commitNow() }
          fragment = PhotoPickerFragment(multiSelectLimit)
          fragmentManager.beginTransaction()
            .add(fragment, "PhotoPickerFragment")
            .commitNow()
        }
        fragment.openMultiplePicker(getVisualMediaType(mediaTypeFilters)) { uris ->
          if (uris != null) {
            // A null list settles nothing, while an empty list counts as cancellation.
            if (uris.isNotEmpty()) {
              promise.resolve(convertUrisToWritableArray(uris))
            } else {
              promise.reject(E_PICKER_CANCELLED, "Image picker was cancelled")
            }
          }
        }
      } catch (exception: Exception) {
        SentryLogcatAdapter.e("ImagePickerModule", "Error launching picker: ${exception.message}")
        promise.reject(
          E_FAILED_TO_SHOW_PICKER,
          exception.message ?: "Unknown error",
        )
      }
    }
  }

  /**
   * The listener is registered once per module instance so document results reach it.
   */
  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  /**
   * Collects the intent's data URI first, then every non-null clip item URI in order, and tries to
   * take a lasting grant for each one.
   */
  private fun extractUrisFromIntent(data: Intent?): List<Uri> {
    if (data == null) return emptyList()

    val uris = mutableListOf<Uri>()
    data.data?.let { uris.add(it) }

    val clipData = data.clipData
    if (clipData != null) {
      for (i in 0 until clipData.itemCount) {
        val uri = clipData.getItemAt(i).uri
        if (uri != null) {
          uris.add(uri)
        }
      }
    }

    // Only the read and write bits of the returned intent's flags are kept, because
    // takePersistableUriPermission accepts just those.
    val takeFlags = data.flags and (
      Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
    uris.forEach { uri ->
      try {
        reactApplicationContext.contentResolver.takePersistableUriPermission(uri, takeFlags)
      } catch (_: SecurityException) {
        // Best-effort only for OPEN_DOCUMENT URIs
      }
    }

    return uris
  }

  /**
   * For example, a limit of 2 on three URIs returns the first two; null, 0 or -1 returns the list
   * unchanged.
   */
  private fun limitUris(uris: List<Uri>, limit: Int?): List<Uri> {
    if (limit == null || limit <= 0) return uris
    return uris.take(limit)
  }

  /**
   * Each URI becomes one map from MediaMetadataManager, in the same order as the input.
   */
  private fun convertUrisToWritableArray(uris: List<Uri>): WritableArray {
    val array = Arguments.createArray()
    uris.forEach { uri ->
      array.pushMap(
        MediaMetadataManager.extractMetadata(reactApplicationContext, uri),
      )
    }
    return array
  }

  /**
   * Office formats, PDF, RTF and any text type, all added together whenever DOCUMENTS is
   * requested.
   */
  private val DOCUMENT_MIME_TYPES = arrayOf(
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/pdf",
    "application/rtf",
    "text/*",
  )

  /**
   * Filter names match regardless of case; unknown names and null entries are skipped and
   * duplicates are kept. For example, ["images", "gif", "VIDEOS"] gives IMAGES and VIDEOS.
   */
  fun ReadableArray.toMediaFilterList(): List<MediaTypeFilter> {
    val filters = mutableListOf<MediaTypeFilter>()
    for (i in 0 until size()) {
      try {
        filters.add(MediaTypeFilter.valueOf(getString(i)?.uppercase(Locale.ROOT) ?: ""))
      } catch (_: IllegalArgumentException) {
        // Ignore unknown filters
      }
    }
    return filters
  }
}
