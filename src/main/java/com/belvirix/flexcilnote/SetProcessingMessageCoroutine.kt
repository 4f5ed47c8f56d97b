package com.belvirix.flexcilnote

/**
 * Coroutine version of showing message text with title.
 */
suspend fun setProcessingMessageCoroutine(activity: MainActivity, title: String?, message: String?) {
    // A null title leaves the current title in place, but the message is always set.
    title?.let { activity.processingProgressLayout?.setTitle(it) }
    activity.processingProgressLayout?.setMessage(message.orEmpty())
}
