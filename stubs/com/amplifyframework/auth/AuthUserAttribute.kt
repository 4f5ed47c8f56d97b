// Stand-in for com.amplifyframework:core (auth.AuthUserAttribute), which no registry here serves.
package com.amplifyframework.auth

class AuthUserAttribute(val key: AuthUserAttributeKey, val value: String)
