// Stand-in for com.amplifyframework:core (auth.AuthCategory, reached as Amplify.Auth), which no
// registry here serves. Each call goes to the plugin added through Amplify.addPlugin.
package com.amplifyframework.auth

import android.app.Activity
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer

/**
 * Only these overloads exist here; the library also has forms of signIn and signInWithSocialWebUI
 * that take an options argument.
 */
class AuthCategory internal constructor() {
    internal var plugin: AWSCognitoAuthPlugin? = null

    private val configured: AWSCognitoAuthPlugin
        get() = plugin?.takeIf { it.isConfigured }
            ?: throw IllegalStateException("Amplify Auth is not configured; call Amplify.configure first.")

    fun signUp(
        username: String,
        password: String,
        options: AuthSignUpOptions,
        onSuccess: Consumer<in AuthSignUpResult>,
        onError: Consumer<in AuthException>,
    ) = configured.signUp(username, password, options, onSuccess, onError)

    fun confirmSignUp(
        username: String,
        confirmationCode: String,
        onSuccess: Consumer<in AuthSignUpResult>,
        onError: Consumer<in AuthException>,
    ) = configured.confirmSignUp(username, confirmationCode, onSuccess, onError)

    fun resendSignUpCode(
        username: String,
        onSuccess: Consumer<in AuthCodeDeliveryDetails>,
        onError: Consumer<in AuthException>,
    ) = configured.resendSignUpCode(username, onSuccess, onError)

    fun signIn(
        username: String,
        password: String,
        onSuccess: Consumer<in AuthSignInResult>,
        onError: Consumer<in AuthException>,
    ) = configured.signIn(username, password, onSuccess, onError)

    fun signInWithSocialWebUI(
        provider: AuthProvider,
        callingActivity: Activity,
        onSuccess: Consumer<in AuthSignInResult>,
        onError: Consumer<in AuthException>,
    ) = configured.signInWithSocialWebUI(provider, callingActivity, onSuccess, onError)

    fun fetchAuthSession(onSuccess: Consumer<in AuthSession>, onError: Consumer<in AuthException>) =
        configured.fetchAuthSession(onSuccess, onError)

    fun getCurrentUser(onSuccess: Consumer<in AuthUser>, onError: Consumer<in AuthException>) =
        configured.getCurrentUser(onSuccess, onError)

    fun signOut(onComplete: Consumer<in AuthSignOutResult>) = configured.signOut(onComplete)

    fun updatePassword(
        oldPassword: String,
        newPassword: String,
        onSuccess: Action,
        onError: Consumer<in AuthException>,
    ) = configured.updatePassword(oldPassword, newPassword, onSuccess, onError)

    fun confirmResetPassword(
        username: String,
        newPassword: String,
        confirmationCode: String,
        onSuccess: Action,
        onError: Consumer<in AuthException>,
    ) = configured.confirmResetPassword(username, newPassword, confirmationCode, onSuccess, onError)

    fun resetPassword(
        username: String,
        onSuccess: Consumer<in AuthResetPasswordResult>,
        onError: Consumer<in AuthException>,
    ) = configured.resetPassword(username, onSuccess, onError)
}
