// Stand-in for com.amplifyframework:core (auth.exceptions.NotAuthorizedException), which no
// registry here serves.
package com.amplifyframework.auth.exceptions

import com.amplifyframework.auth.AuthException

class NotAuthorizedException(message: String, recoverySuggestion: String?) : AuthException(message, recoverySuggestion)
