// Stand-in for com.amplifyframework:core (auth.AuthProvider), which no registry here serves.
package com.amplifyframework.auth

class AuthProvider private constructor(val providerKey: String) {
    companion object {
        @JvmStatic
        fun google(): AuthProvider = AuthProvider("Google")

        @JvmStatic
        fun apple(): AuthProvider = AuthProvider("SignInWithApple")
    }
}
