package wix.com.mediamanager.embeddedMediaPicker

/**
 * How PhotoPicker reports a change: ALL with the whole selection, SINGLE with only the items that
 * changed.
 */
enum class SelectionMode {
    ALL,
    SINGLE,
}
