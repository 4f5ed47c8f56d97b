package auth

/**
 * The Cognito user-pool tokens of the current session, under the names the sign-in code reads
 * them by: [userId] holds the id token (the backend's bearer token), [email] the access token and
 * [name] the refresh token.
 */
class UserInfo {
    var userId: String? = null
    var email: String? = null
    var name: String? = null
}
