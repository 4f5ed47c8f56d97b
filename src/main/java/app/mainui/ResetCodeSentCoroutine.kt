package app.mainui

/**
 * Shared stateless instance: the message and the code are both discarded.
 */
object ResetCodeSentCoroutine : Function2<String, Int, Unit> {
    override fun invoke(errorMessage: String, code: Int) {
        // The error is ignored.
    }
}
