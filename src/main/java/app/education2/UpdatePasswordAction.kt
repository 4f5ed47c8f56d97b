/*
 * Ignores its Boolean input and asks Amplify Auth to change currentPassword to newPassword. On
 * success it signs in again, and errors are reported with code -1004.
 */
package app.education2

import android.content.Context
import auth.AuthErrorConsumer
import auth.CallbackAction
import com.amplifyframework.core.Amplify

internal class UpdatePasswordAction(
    private val currentPassword: String,
    private val newPassword: String,
    private val email: String,
    private val onResult: (Boolean) -> Unit,
    private val context: Context,
    private val onError: (String, Int) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        Amplify.Auth.updatePassword(
            currentPassword,
            newPassword,
            CallbackAction(1, SignInRequest(context, email, newPassword, onResult, onError)),
            AuthErrorConsumer(2, UpdatePasswordErrorHandler(onError))
        )
    }
}
