/*
 * Names the kinds of media a caller may ask the picker module to offer.
 */
package wix.com.mediamanager.newupload

enum class MediaTypeFilter {
    IMAGES,
    VIDEOS,
    DOCUMENTS,
}
