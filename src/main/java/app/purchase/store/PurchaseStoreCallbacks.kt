package app.purchase.store

/** Listeners of store purchases, registered by the screens that show paid content. */
object PurchaseStoreCallbacks {

    /** Told when a purchase has completed. */
    interface Listener {
        fun onComplete()
    }

    private val listeners = LinkedHashSet<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun containsListener(listener: Listener): Boolean = listener in listeners
}
