/*
 * Suspend wrapper that passes a D-Day request and its three callbacks to EduClient.setDDayInfo,
 * with true as the final flag.
 */
package app.education2

import android.content.Context
import app.braroLia.EduDDayPostRequest

suspend fun dDayInfoSuspendLambda(
    context: Context,
    request: EduDDayPostRequest,
    onResult: (Boolean) -> Unit,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    EduClient.setDDayInfo(
        context,
        request,
        onResult,
        onSuccess,
        onError,
        true
    )
}
