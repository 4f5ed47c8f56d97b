// Stand-in for com.amplifyframework:core (auth.result.AuthSignInResult), which no registry here
// serves.
package com.amplifyframework.auth.result

class AuthSignInResult(val isSignedIn: Boolean)
