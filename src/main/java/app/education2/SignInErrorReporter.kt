package app.education2

import app.mainui.SignOutCallback

/**
 * Drops the numeric code and forwards only the message.
 */
class SignInErrorReporter(private val onErrorMessage: SignOutCallback) : (String, Int) -> Unit {
    override fun invoke(errorMessage: String, code: Int) = onErrorMessage(errorMessage)
}
