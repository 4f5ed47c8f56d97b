package com.belvirix.flexcilnote

import com.belvirix.flexcilnote.edu.R

/**
 * Coroutine version of showing "add document" progress.
 */
suspend fun addDocumentProgressCoroutine(activity: MainActivity) {
    // Shows the popup with the add-document message and no extra text.
    activity.showProcessingProgress(R.string.progressing_msg_adddocument, null)
}
