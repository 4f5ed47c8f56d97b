package billing

/**
 * The products bought on this device, as SharedListHolder loads and saves them; the same list as
 * [SharedListHolder.purchasedProducts].
 */
object ProductStore {
    val products: ArrayList<String> get() = SharedListHolder.purchasedProducts
}
