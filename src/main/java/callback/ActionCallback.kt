package callback

/** Told when a change it waited for has finished, so that what shows it can be refreshed. */
interface ActionCallback {
    fun onComplete()
}
