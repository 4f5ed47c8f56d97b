// Stand-in for com.amplifyframework:core (AmplifyException), which no registry here serves.
package com.amplifyframework

open class AmplifyException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
    val recoverySuggestion: String? = null,
) : Exception(message, cause)
