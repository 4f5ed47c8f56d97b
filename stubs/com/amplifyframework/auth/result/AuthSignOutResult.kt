// Stand-in for com.amplifyframework:core (auth.result.AuthSignOutResult), which no registry here
// serves.
package com.amplifyframework.auth.result

abstract class AuthSignOutResult
