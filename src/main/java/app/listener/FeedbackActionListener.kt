package app.listener

/** Told when the user asks to send feedback from the settings panel. */
interface FeedbackActionListener {
    fun onFeedbackClicked()

    /** The send-feedback button's name for the same request. */
    fun onSendFeedback() = onFeedbackClicked()
}
