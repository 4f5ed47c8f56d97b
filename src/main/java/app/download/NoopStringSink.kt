package app.download

// Callback that ignores the message it receives.
object NoopStringSink : (String) -> Unit {
    /**
     * Accepts any message and does nothing with it.
     */
    override fun invoke(message: String) {
        // Intentionally empty.
    }
}
