package listeners

/** Told when the data behind a list changed, so the list can be redrawn. */
interface ActionCallback {
    fun onDataChanged()
}
