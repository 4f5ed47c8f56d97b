/*
 * Like the post variant, but calls setTargetStudyingTimePut, forwarding the seconds, the callbacks
 * and the true flag.
 */
package app.education2

import android.content.Context

suspend fun targetTimePutSuspendLambda(
    context: Context,
    sec: Int,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onFailure:(String) -> Unit
) {
    EduClient.setTargetStudyingTimePut(context, sec, onSuccess, onError, onFailure, true)
}
