package store

/**
 * Views that show locked (unpaid) content register here, so that they can drop their lock icons
 * once a purchase goes through.
 */
object StoreListenerRegistry {
    fun interface Listener {
        fun onPurchasesChanged()
    }

    val listeners = ArrayList<Listener>()

    /** Called after the store has applied a completed purchase. */
    fun notifyPurchasesChanged() {
        // A copy, so a listener may unregister itself while being told.
        for (listener in listeners.toList()) listener.onPurchasesChanged()
    }
}
