package com.amplifyframework.auth.cognito

import auth.SocialAuthHelper
import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer

/**
 * Auth result consumer; kind fixes the callback shape. Kind 1 reports a finished request to a
 * () -> Unit; kind 2 reports a failure to a (String, Int) -> Unit with the message and -2, the code
 * the other auth error consumers send for a failed request.
 */
class AuthCallbackConsumer(
    private val kind: Int,
    private val callback: Function<*>
) : Consumer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any) {
        when (kind) {
            1 -> (callback as () -> Unit)()
            else -> {
                val exception = value as AuthException
                val onError = callback as (String, Int) -> Unit
                onError(SocialAuthHelper.toErrorMessage(exception) ?: "resend code failed", -2)
            }
        }
    }
}
