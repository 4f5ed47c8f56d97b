package app.listener

/** Told when the user asks to send feedback from the settings panel. */
interface FeedbackActionListener {
    fun onFeedbackClicked()
}
