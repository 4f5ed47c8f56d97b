/*
 * Starts account deletion by refreshing the auth session. The outcome goes to a
 * SignInAuthInfoHandler and a SignInErrorReporter, built from three lambdas that post toast
 * coroutines or a MainTask back to the activity.
 */
package app.mainui

import app.education2.EduClient
import app.education2.SignInAuthInfoHandler
import app.education2.SignInErrorReporter
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun accountDelete(activity: MainActivity) {
    // Both failure paths (missing auth info, refused or failed request) show their message.
    val signOutAction: (String) -> Unit = { handle ->
        CoroutineScope(Dispatchers.Main).launch {
            // invokeSuspend is called directly inside a coroutine on the Main dispatcher, so the
            // toast coroutine's body runs on the main thread.
            AccountDeleteToastCoroutine(activity, handle, null).invokeSuspend(Unit)
        }
    }
    val deleteAccountAction: (String) -> Unit = { handle ->
        CoroutineScope(Dispatchers.Main).launch {
            SyncAccountDeleteToastCoroutine(activity, handle, null).invokeSuspend(Unit)
        }
    }
    // The Boolean result is ignored, and MainTask with mode 1 always runs on the UI thread.
    val finishAction: (Boolean) -> Unit = {
        activity.runOnUiThread(MainTask(activity, 1))
    }
    val authInfoHandler = SignInAuthInfoHandler(
        activity = activity,
        withdrawalAction = signOutAction,
        requestAction = deleteAccountAction,
        finishAction = finishAction
    )
    // Errors reuse signOutAction, so they take the same toast path as withdrawal.
    val errorHandler = SignInErrorReporter(action = signOutAction)
    EduClient.refreshAuthSession(
        context = activity,
        callback = authInfoHandler,
        errCallback = errorHandler
    )
}
