package save

/** Result of one queued thumbnail save. */
interface SaveCallback {
    fun onSuccess()
    fun onFailure()
}
