// Stand-in for com.amplifyframework:core (auth.AuthException), which no registry here serves.
package com.amplifyframework.auth

import com.amplifyframework.AmplifyException

open class AuthException @JvmOverloads constructor(
    message: String,
    recoverySuggestion: String?,
    cause: Throwable? = null,
) : AmplifyException(message, cause, recoverySuggestion)
