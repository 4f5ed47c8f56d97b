// Stand-in for com.amplifyframework:core (auth.AuthUser), which no registry here serves.
package com.amplifyframework.auth

class AuthUser(val userId: String, val username: String)
