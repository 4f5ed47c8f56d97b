package com.belvirix.flexcilnote

/**
 * Coroutine version of setting processing title only.
 */
suspend fun setProcessingTitleCoroutine(activity: MainActivity, title: String?) {
    // A null title changes nothing.
    title?.let { activity.processingProgressLayout?.setTitle(it) }
}
