package billing

/** The bought product ids that the purchase-restore list offers again. */
object ProductIds {
    val ids: List<String> get() = ProductStore.products
}
