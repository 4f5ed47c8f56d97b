/*
 * Events a long task reports: start with file name, progress toward a maximum, end, or
 * cancellation.
 */
package app.control

sealed class TaskEvent {
    data class OnProgress(val progress: Int, val maxProgressPosition: Int) : TaskEvent()
    data class OnStart(val fileName: String, val contentId: String? = "contentId") : TaskEvent()

    data object OnEnded : TaskEvent()
    data object OnCanceled : TaskEvent()
}
