// Stand-in for com.amplifyframework:aws-auth-cognito (CodeMismatchException), which no registry here serves.
package com.amplifyframework.auth.cognito.exceptions.service

import com.amplifyframework.auth.AuthException

class CodeMismatchException(message: String, recoverySuggestion: String?) : AuthException(message, recoverySuggestion)
