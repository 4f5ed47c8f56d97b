package auth

/**
 * What a finished sign-in hands on: the claims decoded from the Cognito id token.
 */
class SignInResult {
    var session: CognitoPayload? = null
}
