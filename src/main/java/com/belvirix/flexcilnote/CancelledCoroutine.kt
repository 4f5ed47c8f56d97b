package com.belvirix.flexcilnote

/**
 * Coroutine version of hiding cancelled operation.
 */
suspend fun cancelledCoroutine(activity: MainActivity) = activity.hideProcessingProgress()
