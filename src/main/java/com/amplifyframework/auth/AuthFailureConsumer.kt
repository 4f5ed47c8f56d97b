package com.amplifyframework.auth

import auth.SocialAuthHelper
import com.amplifyframework.core.Consumer

/**
 * Auth error consumer that hands the readable message of the failure to a (String) -> Unit
 * callback; kind only picks the fallback text for an exception without a message.
 */
class AuthFailureConsumer(
    private val kind: Int,
    private val onError: (String) -> Unit
) : Consumer<AuthException> {
    override fun accept(value: AuthException) {
        when (kind) {
            1 -> onError(SocialAuthHelper.toErrorMessage(value) ?: "reset password failed")
            else -> onError(SocialAuthHelper.toErrorMessage(value) ?: "auth request failed")
        }
    }
}
