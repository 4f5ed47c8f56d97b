package clipboard

/**
 * Out-parameter of a clipboard copy: the copy writes the file it made into [path], so the clip
 * can also offer the file to other apps.
 */
class ClipHolder(capacity: Int) {
    private val slots = arrayOfNulls<String>(capacity)

    var path: String?
        get() = slots[0]
        set(value) {
            slots[0] = value
        }
}
