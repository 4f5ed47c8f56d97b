package app.education2

import android.content.Context
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import org.robolectric.shadows.ShadowLog

/** Test set-up shared by the account tests: an email account signed in as the wizard leaves it. */
object EduTestAccounts {
    /** The last code the sign-in stand-in "mailed" for [purpose] to [email] (it logs them). */
    fun mailedCode(email: String, purpose: String): String? =
        ShadowLog.getLogs().lastOrNull { it.msg.startsWith("Confirmation code for $purpose of $email") }
            ?.msg?.substringAfterLast(": ")

    /** Signs up and confirms [email] at the sign-in stand-in bound to [context]. */
    fun signUp(context: Context, email: String, password: String) {
        Amplify.configure(context)
        val options = AuthSignUpOptions.builder()
            .userAttributes(listOf(AuthUserAttribute(AuthUserAttributeKey.email(), email))).build()
        Amplify.Auth.signUp(email, password, options, Consumer {}, Consumer { throw it })
        Amplify.Auth.confirmSignUp(email, mailedCode(email, "sign-up")!!, Consumer {}, Consumer { throw it })
    }

    /** Signs up, signs in and stores the session with the account, as the app keeps it after login. */
    fun signIn(context: Context, email: String, password: String = "Passw0rd!") {
        signUp(context, email, password)
        logIn(context, email, password)
    }

    /** Signs an existing account in again (e.g. after the main screen signed it out) and stores the session. */
    fun logIn(context: Context, email: String, password: String = "Passw0rd!") {
        Amplify.Auth.signIn(email, password, Consumer {}, Consumer { throw it })
        var stored = false
        EduClient.refreshAuthSession(context, { stored = it }, { message, _ -> throw AssertionError(message) })
        check(stored)
    }
}
