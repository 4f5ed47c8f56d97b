package errors

/**
 * Cause of a sign-up failure that only means the account still has to confirm its emailed code.
 */
class SignUpVerificationException(message: String?) : Exception(message)
