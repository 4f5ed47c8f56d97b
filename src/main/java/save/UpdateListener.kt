package save

/** Follows a batch of thumbnail updates. */
interface UpdateListener {
    fun onItemUpdated()
    fun onFinished()
}
