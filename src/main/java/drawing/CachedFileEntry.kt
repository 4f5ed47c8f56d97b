package drawing

import java.lang.ref.Reference

/**
 * Base of the saved model objects: holds the link to the parent node of the file tree. The link
 * is weak and never saved (Gson skips transient fields); the tree is rebuilt on load.
 */
public open class CachedFileEntry {
    @Transient
    @get:JvmName("parentRefValue")
    @set:JvmName("parentRefValue")
    public var parentRef: Reference<out Drawable2>? = null

    public fun getParent(): Reference<out Drawable2>? = parentRef

    public fun getParentRef(): Reference<out Drawable2>? = parentRef

    public fun getParentReference(): Reference<out Drawable2>? = parentRef

    public fun getItemReference(): Reference<out Drawable2>? = parentRef
}
