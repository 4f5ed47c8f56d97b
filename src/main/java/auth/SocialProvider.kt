package auth

/** Outside accounts the wizard can sign in with, through the Cognito hosted UI. */
enum class SocialProvider {
    GOOGLE,
    APPLE,
}
