// Stand-in for com.amplifyframework:core (auth.AuthChannelEventName), which no registry here serves.
package com.amplifyframework.auth

enum class AuthChannelEventName { SIGNED_IN, SIGNED_OUT, SESSION_EXPIRED, USER_DELETED }
