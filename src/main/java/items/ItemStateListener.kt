package items

/** Hears an item, named by its key, being added or removed. */
interface ItemStateListener {
    fun onItemAdded(id: String)
    fun onItemRemoved(id: String)
}
