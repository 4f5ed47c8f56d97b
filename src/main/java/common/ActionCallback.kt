package common

/** Told when an action that was waited for has been done. */
interface ActionCallback {
    fun onFinished()
}
