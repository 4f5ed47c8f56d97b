// Stand-in for com.amplifyframework:core (auth.options.AuthSignUpOptions), which no registry here
// serves.
package com.amplifyframework.auth.options

import com.amplifyframework.auth.AuthUserAttribute

class AuthSignUpOptions private constructor(val userAttributes: List<AuthUserAttribute>) {

    /**
     * The library's builder also has userAttribute(key, value), while this one takes only a list.
     */
    class Builder internal constructor() {
        private var userAttributes: List<AuthUserAttribute> = emptyList()

        fun userAttributes(userAttributes: List<AuthUserAttribute>): Builder {
            this.userAttributes = ArrayList(userAttributes)
            return this
        }

        fun build(): AuthSignUpOptions = AuthSignUpOptions(userAttributes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
