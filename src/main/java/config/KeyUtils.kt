package config

/**
 * Source of the key that protects copyrighted sticker packs. The key material belongs to the
 * content's publisher and is not part of this code base, so no key is handed out: protected
 * packs keep no password and stay locked.
 */
object KeyUtils {
    /** The key for [seedName], or null when none is available (always, here). */
    @JvmStatic
    fun makeKey(seedName: String): String? = null
}
