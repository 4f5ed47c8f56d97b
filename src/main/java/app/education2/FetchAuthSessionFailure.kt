/*
 * Reports a failed auth-session fetch by sending a localized message and the API_CAUSE_ERROR code
 * value to the given error callback, with no other effect.
 */
package app.education2

import android.content.Context
import app.eduerror.EduErrorCode
import com.belvirix.flexcilnote.edu.R

private suspend fun fetchAuthSessionFailure(
    context: Context,
    errorCallback: (String, Int) -> Unit
) {
    val errMsg = context.resources.getString(R.string.msg_sconn_failed_fetchauthsession)
    errorCallback(errMsg, EduErrorCode.API_CAUSE_ERROR.value)
    return
}
