package util

/**
 * Named secret resources (the sticker copyright key). Their values are not part of this code
 * base, so none is handed out and protected content stays locked.
 */
object Common {
    /** The resource called [name], or null when it is not available (always, here). */
    @JvmStatic
    fun getResource(name: String): String? = null
}
