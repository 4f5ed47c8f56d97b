/*
 * Suspend wrapper that sends a target studying time, in seconds, through
 * setTargetStudyingTimePost, with true as the last argument.
 */
package app.education2

import android.content.Context

suspend fun targetTimePostSuspendLambda(
    context: Context,
    sec: Int,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onFailure: (String) -> Unit
) {
    EduClient.setTargetStudyingTimePost(context, sec, onSuccess, onError, onFailure, true)
}
