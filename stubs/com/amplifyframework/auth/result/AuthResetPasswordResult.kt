// Stand-in for com.amplifyframework:core (auth.result.AuthResetPasswordResult), which no registry
// here serves. isPasswordReset stays false until the emailed code is confirmed.
package com.amplifyframework.auth.result

class AuthResetPasswordResult(val isPasswordReset: Boolean)
