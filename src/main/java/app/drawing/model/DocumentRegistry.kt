package app.drawing.model

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registry of copyright-protected content: the AES key table ([KeyEntry]) and the copyrights
 * registered by purchases. Holds only the members its callers use so far; registration
 * (garrivo.GarriVoBrandKeys) and the policy look-ups belong to the store/licence side.
 */
object DocumentRegistry {
    /** A registered copyright; [encodedText] is the ciphertext stored for it. */
    class Entry(val copyrightName: String, val encodedText: String?)

    private val keyEntries = CopyOnWriteArrayList<KeyEntry>()
    private val entries = CopyOnWriteArrayList<Entry>()

    /** The entry registered under [copyright] (case-insensitive), or null. */
    fun findEntry(copyright: String): Entry? =
        entries.firstOrNull { it.copyrightName.equals(copyright, ignoreCase = true) }

    /** The AES key of the first key-table entry matching [copyright], or null when none does. */
    fun findKey(copyright: String): String? =
        keyEntries.firstOrNull { it.matches(copyright) }?.copyrightAESKey

    /** The registered copyrights. */
    val documents: List<Entry> get() = entries

    /**
     * Whether content under [copyright] may be read: content without a copyright always may,
     * protected content only once its copyright is registered.
     */
    fun isReady(copyright: String?): Boolean = copyright.isNullOrEmpty() || findEntry(copyright) != null
}
