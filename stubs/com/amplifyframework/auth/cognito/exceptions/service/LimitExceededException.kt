// Stand-in for com.amplifyframework:aws-auth-cognito (LimitExceededException), which no registry here serves.
package com.amplifyframework.auth.cognito.exceptions.service

import com.amplifyframework.auth.AuthException

class LimitExceededException(message: String, recoverySuggestion: String?) : AuthException(message, recoverySuggestion)
