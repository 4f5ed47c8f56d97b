// Stand-in for com.amplifyframework:aws-auth-cognito (SignedInException), which no registry here
// serves: sign-in refused because a user is already signed in.
package com.amplifyframework.auth.cognito.exceptions.invalidstate

import com.amplifyframework.auth.AuthException

class SignedInException : AuthException(
    "There is already a user signed in.",
    "Sign out the user before calling sign in.",
)
