/*
 * Suspending wrapper that hands its context and callbacks to EduClient.getElveTiaCategory, always
 * with true as the last argument. Results come back only through the callbacks.
 */
package app.education2

import android.content.Context
import response.EduElveTiaCategoryResponse

internal suspend fun elveTiaCategoryFetch(
    context: Context,
    categoryCallback: (EduElveTiaCategoryResponse) -> Unit,
    messageCallback: (String) -> Unit,
    errorCallback: (String) -> Unit,
) {
    EduClient.getElveTiaCategory(context, categoryCallback, messageCallback, errorCallback, true)
    return
}
