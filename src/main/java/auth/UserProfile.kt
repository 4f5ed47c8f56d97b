package auth

/**
 * The signed-in account as EduClient stores it: the session tokens (see [UserInfo]), the decoded
 * token claims and the school data from the account response.
 */
class UserProfile {
    var userId: String? = null
    var email: String? = null
    var refreshToken: String? = null
    var session: CognitoPayload? = null
    var organization: String? = null
    var level: Int? = null

    /** The account's email address, taken from the token claims. */
    val sessionToken: String?
        get() = session?.email

    /** Accounts signed in through Google or Apple carry linked identities in their claims. */
    val provider: LoginProvider
        get() = if (session?.hasIdentities == true) LoginProvider.SOCIAL else LoginProvider.EMAIL

    /** Null until the account response has given a level; a level above 0 is a paid licence. */
    val isPremium: Boolean?
        get() = level?.let { it > 0 }
}
