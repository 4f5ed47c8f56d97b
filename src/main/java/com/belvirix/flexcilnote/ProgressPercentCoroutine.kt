/*
 * Formats a completion percentage into the annotation-loading message and shows it on the
 * processing overlay.
 */
package com.belvirix.flexcilnote

import app.control.DrawingResources

/**
 * Coroutine version of showing progress percent.
 */
suspend fun progressPercentCoroutine(total: Int, current: Int, activity: MainActivity) {
    // Example: total 4, current 1 gives 25.0. A total of 0 gives 100.0 rather than dividing by
    // zero.
    val percent = if (total != 0) (current * 100.0f) / total else 100.0f
    val msg = String.format(
        DrawingResources.loadAnnotationFormat, percent
    )
    activity.setProcessingMessage(msg, null)
}
