package sync

/**
 * The sync action the progress overlays' setSyncAction takes. The overlays keep no action and
 * nothing passes one, so it has no members.
 */
interface PointPickerB
