/*
 * Reports a failed auth-session fetch immediately, without any I/O.
 */
package app.education2

import android.content.Context
import app.apiresult.ApiResultCode
import com.belvirix.flexcilnote.edu.R

fun fetchSconnAuthSessionTask(
    context: Context,
    onResult: (String, Int) -> Unit
) {
    val errString = context.resources.getString(R.string.msg_sconn_failed_fetchauthsession)
    val errCode = ApiResultCode.API_RESULT_FAILED.value
    // The callback always receives the localized failure message together with the
    // API_RESULT_FAILED code value.
    onResult(errString, errCode)
}
