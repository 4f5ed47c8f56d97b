package analytics

/** Object form of the top-level [checkKeys], as the page store calls it. */
object CacheKeys {
    fun checkKeys(value: Int, docKey: String, pageKey: String) = analytics.checkKeys(value, docKey, pageKey)
}
