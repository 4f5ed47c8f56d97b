package auth

/**
 * How the account signs in. Only email accounts own a password the app can change.
 */
enum class LoginProvider {
    EMAIL,
    SOCIAL,
}
