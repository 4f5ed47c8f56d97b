// Stand-in for com.amplifyframework:core (auth.result.AuthSignUpResult), which no registry here
// serves. isSignUpComplete stays false until the emailed code is confirmed.
package com.amplifyframework.auth.result

class AuthSignUpResult(val isSignUpComplete: Boolean, val userId: String?)
