// Stand-in for com.amplifyframework:core (auth.AuthSession), which no registry here serves.
package com.amplifyframework.auth

open class AuthSession(val isSignedIn: Boolean)
