package app.onboarding

/**
 * The editor as the first-run landings see it: it shows each landing balloon and runs [onClosed]
 * once the user has closed it.
 */
interface DeferredTaskHost {
    fun showStylusOptionLanding(onClosed: () -> Unit)

    fun showMaskingOptionLanding(onClosed: () -> Unit)
}
