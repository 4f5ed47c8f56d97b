package billing

/**
 * Asked to offer the paid product behind a locked item: a paid template section, or the trial
 * banner of the standard colours.
 */
interface TrialColorListener {
    fun onProductRequested()

    /** The trial banner's button; it asks for the same product. */
    fun onTrialAlertClicked() = onProductRequested()
}
