// Stand-in for com.amplifyframework:aws-auth-cognito (AWSCognitoAuthPlugin), which no registry here
// serves. There is no user pool behind it: accounts live in this app's SharedPreferences, the
// confirmation code that the mail would carry is written to the log, and the session tokens are
// unsigned JWTs made on the device. Callbacks run on the calling thread.
package com.amplifyframework.auth.cognito

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthProvider
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.cognito.exceptions.invalidstate.SignedInException
import com.amplifyframework.auth.cognito.exceptions.service.CodeMismatchException
import com.amplifyframework.auth.cognito.result.AWSCognitoAuthSignOutResult
import com.amplifyframework.auth.exceptions.NotAuthorizedException
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class AWSCognitoAuthPlugin {
    private var prefs: SharedPreferences? = null
    private val random = SecureRandom()

    internal val isConfigured: Boolean
        get() = prefs != null

    internal fun configure(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val store: SharedPreferences
        get() = prefs!!

    internal fun signUp(
        username: String,
        password: String,
        options: AuthSignUpOptions,
        onSuccess: Consumer<in AuthSignUpResult>,
        onError: Consumer<in AuthException>,
    ) {
        val existing = account(username)
        // An account that is already confirmed gives a plain AuthException here, where the library
        // reports UsernameExistsException. Cognito raises that error for a name that is still
        // unconfirmed too, while this stub starts the sign-up over.
        if (existing != null && existing.optBoolean(KEY_CONFIRMED)) {
            onError.accept(AuthException("An account with the given email already exists.", "Sign in with this email instead."))
            return
        }
        // An unconfirmed sign-up may be repeated; it replaces the earlier password and code.
        val userId = existing?.optString(KEY_USER_ID)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val attributes = JSONObject()
        options.userAttributes.forEach { attributes.put(it.key.keyString, it.value) }
        val record = JSONObject()
            .put(KEY_USER_ID, userId)
            .put(KEY_PASSWORD, hash(password))
            .put(KEY_CONFIRMED, false)
            .put(KEY_ATTRIBUTES, attributes)
            .put(KEY_CODE, issueCode(username, "sign-up"))
        saveAccount(username, record)
        onSuccess.accept(AuthSignUpResult(false, userId))
    }

    internal fun confirmSignUp(
        username: String,
        confirmationCode: String,
        onSuccess: Consumer<in AuthSignUpResult>,
        onError: Consumer<in AuthException>,
    ) {
        val record = account(username)
        if (record == null) {
            onError.accept(userNotFound())
            return
        }
        // Confirming an account that is already confirmed succeeds here, where Cognito refuses it
        // with an error.
        if (record.optBoolean(KEY_CONFIRMED)) {
            onSuccess.accept(AuthSignUpResult(true, record.optString(KEY_USER_ID)))
            return
        }
        if (record.optString(KEY_CODE) != confirmationCode.trim()) {
            onError.accept(CodeMismatchException("Invalid verification code provided, please try again.", "Enter the code sent to your email."))
            return
        }
        record.put(KEY_CONFIRMED, true).remove(KEY_CODE)
        saveAccount(username, record)
        onSuccess.accept(AuthSignUpResult(true, record.optString(KEY_USER_ID)))
    }

    internal fun resendSignUpCode(
        username: String,
        onSuccess: Consumer<in AuthCodeDeliveryDetails>,
        onError: Consumer<in AuthException>,
    ) {
        val record = account(username)
        if (record == null) {
            onError.accept(userNotFound())
            return
        }
        if (record.optBoolean(KEY_CONFIRMED)) {
            onError.accept(AuthException("User is already confirmed.", "Sign in with this email."))
            return
        }
        record.put(KEY_CODE, issueCode(username, "sign-up"))
        saveAccount(username, record)
        onSuccess.accept(AuthCodeDeliveryDetails(mask(username)))
    }

    internal fun resetPassword(
        username: String,
        onSuccess: Consumer<in AuthResetPasswordResult>,
        onError: Consumer<in AuthException>,
    ) {
        val record = account(username)
        if (record == null) {
            onError.accept(userNotFound())
            return
        }
        record.put(KEY_RESET_CODE, issueCode(username, "password reset"))
        saveAccount(username, record)
        onSuccess.accept(AuthResetPasswordResult(false))
    }

    internal fun confirmResetPassword(
        username: String,
        newPassword: String,
        confirmationCode: String,
        onSuccess: Action,
        onError: Consumer<in AuthException>,
    ) {
        val record = account(username)
        if (record == null) {
            onError.accept(userNotFound())
            return
        }
        if (!record.has(KEY_RESET_CODE) || record.optString(KEY_RESET_CODE) != confirmationCode) {
            onError.accept(CodeMismatchException("Invalid verification code provided, please try again.", "Enter the code from the log."))
            return
        }
        record.remove(KEY_RESET_CODE)
        record.put(KEY_PASSWORD, hash(newPassword))
        saveAccount(username, record)
        onSuccess.call()
    }

    internal fun signIn(
        username: String,
        password: String,
        onSuccess: Consumer<in AuthSignInResult>,
        onError: Consumer<in AuthException>,
    ) {
        if (currentUsername() != null) {
            onError.accept(SignedInException())
            return
        }
        val record = account(username)
        if (record == null || record.optString(KEY_PASSWORD) != hash(password)) {
            onError.accept(NotAuthorizedException("Incorrect username or password.", "Check the email and password and try again."))
            return
        }
        if (!record.optBoolean(KEY_CONFIRMED)) {
            onError.accept(AuthException("User is not confirmed.", "Confirm the account with the code sent to your email."))
            return
        }
        store.edit().putString(KEY_CURRENT, normalize(username)).putLong(KEY_SIGNED_IN_AT, System.currentTimeMillis() / 1000).apply()
        onSuccess.accept(AuthSignInResult(true))
    }

    /** There is no hosted sign-in page here, so social sign-in always fails. */
    internal fun signInWithSocialWebUI(
        provider: AuthProvider,
        callingActivity: Activity,
        onSuccess: Consumer<in AuthSignInResult>,
        onError: Consumer<in AuthException>,
    ) {
        onError.accept(AuthException("Sign-in with ${provider.providerKey} is not available.", "Sign in with your email and password."))
    }

    internal fun signOut(onComplete: Consumer<in AuthSignOutResult>) {
        store.edit().remove(KEY_CURRENT).remove(KEY_SIGNED_IN_AT).apply()
        onComplete.accept(AWSCognitoAuthSignOutResult.CompleteSignOut)
    }

    internal fun fetchAuthSession(onSuccess: Consumer<in AuthSession>, onError: Consumer<in AuthException>) {
        val username = currentUsername()
        val record = username?.let { account(it) }
        // With no one signed in, this answers through onSuccess with a signed-out session whose
        // results carry a plain AuthException; the library uses SignedOutException there.
        if (username == null || record == null) {
            val signedOut = AuthException("There is no user signed in.", "Sign in to get a session.")
            onSuccess.accept(AWSCognitoAuthSession(false, AuthSessionResult.failure(signedOut), AuthSessionResult.failure(signedOut)))
            return
        }
        val userId = record.optString(KEY_USER_ID)
        // The tokens are rebuilt from the stored sign-in time on each call. After an hour they
        // carry an exp in the past while the session still reports signed in, where the library
        // would refresh them.
        val signedInAt = store.getLong(KEY_SIGNED_IN_AT, System.currentTimeMillis() / 1000)
        val tokens = AWSCognitoUserPoolTokens(
            accessToken = token(username, userId, "access", signedInAt),
            idToken = token(username, userId, "id", signedInAt),
            refreshToken = UUID.nameUUIDFromBytes((userId + signedInAt).toByteArray()).toString(),
        )
        onSuccess.accept(AWSCognitoAuthSession(true, AuthSessionResult.success("local:$userId"), AuthSessionResult.success(tokens)))
    }

    internal fun getCurrentUser(onSuccess: Consumer<in AuthUser>, onError: Consumer<in AuthException>) {
        val username = currentUsername()
        val record = username?.let { account(it) }
        // The library reports SignedOutException here rather than a plain AuthException.
        if (username == null || record == null) {
            onError.accept(AuthException("There is no user signed in.", "Sign in first."))
            return
        }
        onSuccess.accept(AuthUser(record.optString(KEY_USER_ID), username))
    }

    internal fun updatePassword(
        oldPassword: String,
        newPassword: String,
        onSuccess: Action,
        onError: Consumer<in AuthException>,
    ) {
        val username = currentUsername()
        val record = username?.let { account(it) }
        if (username == null || record == null) {
            onError.accept(AuthException("There is no user signed in.", "Sign in first."))
            return
        }
        if (record.optString(KEY_PASSWORD) != hash(oldPassword)) {
            onError.accept(NotAuthorizedException("Incorrect username or password.", "Check the current password and try again."))
            return
        }
        record.put(KEY_PASSWORD, hash(newPassword))
        saveAccount(username, record)
        onSuccess.call()
    }

    private fun currentUsername(): String? = store.getString(KEY_CURRENT, null)

    private fun account(username: String): JSONObject? =
        store.getString(ACCOUNT_PREFIX + normalize(username), null)?.let { JSONObject(it) }

    private fun saveAccount(username: String, record: JSONObject) {
        store.edit().putString(ACCOUNT_PREFIX + normalize(username), record.toString()).apply()
    }

    // The code goes to the log, standing in for the mail that would carry it.
    private fun issueCode(username: String, purpose: String): String {
        val code = String.format("%06d", random.nextInt(1_000_000))
        Log.i(TAG, "Confirmation code for $purpose of $username: $code")
        return code
    }

    /** An unsigned JWT whose claims are what the app reads from the Cognito tokens. */
    private fun token(username: String, userId: String, use: String, issuedAt: Long): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val claims = JSONObject()
            .put("sub", userId)
            .put("email", username)
            .put("email_verified", true)
            .put("cognito:username", userId)
            .put("identities", JSONArray())
            .put("token_use", use)
            .put("auth_time", issuedAt)
            .put("iat", issuedAt)
            .put("exp", issuedAt + TOKEN_LIFETIME_SECONDS)
            .put("jti", UUID.nameUUIDFromBytes((userId + use + issuedAt).toByteArray()).toString())
        // Token parts use the URL-safe Base64 alphabet without padding, as Cognito's do.
        return encode(header.toString()) + "." + encode(claims.toString()) + "." + encode("unsigned")
    }

    private fun encode(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun normalize(username: String) = username.trim().lowercase()

    private fun mask(email: String): String {
        val at = email.indexOf('@')
        return if (at <= 1) email else email.take(1) + "***" + email.substring(at)
    }

    /**
     * The library raises UserNotFoundException for an unknown user, while this stub gives a plain
     * AuthException.
     */
    private fun userNotFound() = AuthException("User does not exist.", "Sign up with this email first.")

    private companion object {
        const val TAG = "AWSCognitoAuthPlugin"
        const val PREFS_NAME = "amplify_auth_accounts"
        const val ACCOUNT_PREFIX = "account:"
        const val KEY_CURRENT = "current_user"
        const val KEY_SIGNED_IN_AT = "signed_in_at"
        const val KEY_USER_ID = "userId"
        const val KEY_PASSWORD = "passwordSha256"
        const val KEY_CONFIRMED = "confirmed"
        const val KEY_ATTRIBUTES = "attributes"
        const val KEY_CODE = "code"
        const val KEY_RESET_CODE = "resetCode"
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
