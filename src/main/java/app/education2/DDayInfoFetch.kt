/*
 * Suspending wrapper that passes its context and three callbacks to EduClient.getDDayInfo, with
 * the last argument fixed to true.
 */
package app.education2

import android.content.Context
import response.EduDDayGetResponse

internal suspend fun dDayInfoFetch(
    context: Context,
    dDayInfoCallback: (EduDDayGetResponse) -> Unit,
    messageCallback: (String) -> Unit,
    errorCallback: (String) -> Unit,
) {
    EduClient.getDDayInfo(context, dDayInfoCallback, messageCallback, errorCallback, true)
}
