package app.drawing.model

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registry of copyright-protected content: the AES key table ([KeyEntry]) and the copyrights
 * registered by purchases. Holds only the members its callers use so far; registration
 * (garrivo.GarriVoBrandKeys) and the policy look-ups belong to the store/licence side.
 */
object DocumentRegistry {
    /**
     * A registered copyright; [encodedText] is the ciphertext stored for it, [productId] the store
     * product it was bought as (null for content that is not sold) and [policy] what it allows.
     */
    class Entry(
        val copyrightName: String,
        val encodedText: String?,
        val productId: String? = null,
        val policy: CopyrightPolicy? = null,
        /** How refused actions on this content are told to the user. */
        val messages: DialogTypes? = null,
    )

    private val keyEntries = CopyOnWriteArrayList<KeyEntry>()
    private val entries = CopyOnWriteArrayList<Entry>()

    /** The entry registered under [copyright] (case-insensitive), or null. */
    fun findEntry(copyright: String): Entry? =
        entries.firstOrNull { it.copyrightName.equals(copyright, ignoreCase = true) }

    /** The AES key of the first key-table entry matching [copyright], or null when none does. */
    fun findKey(copyright: String): String? =
        keyEntries.firstOrNull { it.matches(copyright) }?.copyrightAESKey

    /**
     * Registers a purchased copyright: [copyrightName] with its [ciphertext], bought as
     * [registeredId], allowing [allowedActions]. [searchableId], [pinnedLabel] and
     * [registerCopyright] are taken as the store sends them; the entry is what later checks read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun register(
        searchableId: String,
        copyrightName: String,
        registeredId: String,
        ciphertext: String,
        allowedActions: CopyrightPolicy,
        contextualMessages: DialogTypes,
        pinnedLabel: Boolean,
        registerCopyright: Boolean,
    ) {
        if (!registerCopyright || findEntry(copyrightName) != null) return
        entries.add(Entry(copyrightName, ciphertext, registeredId, allowedActions, contextualMessages))
    }

    /** The registered copyrights. */
    val documents: List<Entry> get() = entries

    /**
     * Whether content under [copyright] may be read: content without a copyright always may,
     * protected content only once its copyright is registered.
     */
    fun isReady(copyright: String?): Boolean = copyright.isNullOrEmpty() || findEntry(copyright) != null

    /**
     * Whether [copyright] has been registered (by a purchase); the purchase check asks it with the
     * product id the copyright was bought as.
     */
    fun isRegistered(copyright: String): Boolean =
        findEntry(copyright) != null || entries.any { it.productId.equals(copyright, ignoreCase = true) }

    /** A document carrying this copyright may be opened here: only registered content may. */
    fun isAllowed(copyright: String): Boolean = isRegistered(copyright)

    /** Whether content under [copyright] is open to read; same rule as [isReady]. */
    fun isUnlocked(copyright: String?): Boolean = isReady(copyright)

    /** Whether [copyright] is registered as a store product, so a purchase can be checked. */
    fun isProductContent(copyright: String): Boolean = getProductId(copyright) != null

    /** The store product id registered for [copyright], or null when it is not a known product. */
    fun getProductId(copyright: String): String? = findEntry(copyright)?.productId

    /** The policy registered for [copyright]; null (no restriction) when none is registered. */
    fun getPolicy(copyright: String?): CopyrightPolicy? =
        if (copyright.isNullOrEmpty()) null else findEntry(copyright)?.policy

    /** [getPolicy] under the page navigator's name. */
    fun findPolicy(copyright: String?): CopyrightPolicy? = getPolicy(copyright)
    fun findCopyrightPolicy(copyright: String?): CopyrightPolicy? = getPolicy(copyright)

    /**
     * How [action] on content under [copyright] is answered. The outcomes registered with the
     * copyright ([DialogTypes]) stand one per action, in [DropAction] order; content that is not
     * registered answers NONE.
     */
    fun resolve(copyright: String, action: DropAction): DropOutcome {
        val outcomes = findEntry(copyright)?.messages ?: return DropOutcome.NONE
        return when (action) {
            DropAction.DUPLICATE -> outcomes.exportPackageOutcome
            DropAction.MERGE -> outcomes.openAttemptOutcome
            DropAction.PAGEEDIT_FOR_COPYRIGHT_SOURCE -> outcomes.governanceRefusalOutcome
            DropAction.SCRAP_FOR_COPYRIGHT_SOURCE -> outcomes.saveDismissalOutcome
            DropAction.COPYRIGHT_IMAGE_PASTE -> outcomes.quotaExhaustedOutcome
        }
    }

    /** Scraps may leave content only under a registered copyright. */
    fun isScrapAllowed(copyright: String): Boolean = isAllowed(copyright)

    /** The notice shown for [action] on content under [copyright]: [resolve] under the editor's name. */
    fun getNotice(copyright: String, action: DropAction): DropOutcome = resolve(copyright, action)

    /** How the main screen's [action] (merge, duplicate) on [copyright] content is answered: [resolve]. */
    fun checkAction(copyright: String, action: DropAction): DropOutcome = resolve(copyright, action)

    // The names the library's duplicate check uses for the two rules above.
    fun allowsFeature(copyright: String): Boolean = isAllowed(copyright)
    fun outcomeFor(copyright: String, action: DropAction): DropOutcome = resolve(copyright, action)
}
