/*
 * Refreshes the auth session. Success goes through ClearSessionCallback, which reports the account
 * change before onResult, and errors reach onFailure with their codes.
 */
package app.education2

import android.content.Context

internal class SignInAction(
    private val context: Context,
    private val onResult: (Boolean) -> Unit,
    private val onFailure: (String, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        EduClient.refreshAuthSession(
            context,
            callback = ClearSessionCallback(context, onResult),
            errCallback = ErrorForwarder(onFailure)
        )
    }
}
