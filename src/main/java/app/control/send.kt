package app.control

/**
 * Cancel request for the document being created in the background. makeDocument clears it when
 * it starts and checks it between steps.
 */
object send {
    /** Cancels whatever is being created. */
    @JvmField
    var cancelAllRequested: Boolean = false

    /** Cancels the creation of [cancelContentId]. */
    @JvmField
    var cancelRequested: Boolean = false

    /** Content id the cancel was asked for; null when it applies to any creation. */
    @JvmField
    var cancelContentId: String? = null

    fun isCancelled(): Boolean = cancelAllRequested
}
