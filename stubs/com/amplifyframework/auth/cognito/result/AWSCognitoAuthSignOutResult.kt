// Stand-in for com.amplifyframework:aws-auth-cognito (AWSCognitoAuthSignOutResult and the partial
// sign-out errors), which no registry here serves. The stand-in only signs out on this device, so
// it always answers CompleteSignOut.
package com.amplifyframework.auth.cognito.result

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignOutResult

sealed class AWSCognitoAuthSignOutResult : AuthSignOutResult() {
    object CompleteSignOut : AWSCognitoAuthSignOutResult()

    class PartialSignOut(
        val hostedUIError: HostedUIError?,
        val globalSignOutError: GlobalSignOutError?,
        val revokeTokenError: RevokeTokenError?,
    ) : AWSCognitoAuthSignOutResult()

    class FailedSignOut(val exception: AuthException) : AWSCognitoAuthSignOutResult()
}

class HostedUIError(val exception: Exception)

class GlobalSignOutError(val exception: Exception)

class RevokeTokenError(val exception: Exception)
