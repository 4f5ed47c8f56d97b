// Stand-in for com.amplifyframework:core (auth.AuthUserAttributeKey), which no registry here serves.
package com.amplifyframework.auth

class AuthUserAttributeKey private constructor(val keyString: String) {
    companion object {
        @JvmStatic
        fun email(): AuthUserAttributeKey = AuthUserAttributeKey("email")

        @JvmStatic
        fun locale(): AuthUserAttributeKey = AuthUserAttributeKey("locale")
    }
}
