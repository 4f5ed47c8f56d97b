package app.control

/**
 * Cancel request for the document being created in the background. makeDocument clears it when
 * it starts and checks it between steps.
 */
object send {
    @JvmField
    var cancelRequested: Boolean = false

    /** Content id the cancel was asked for; null when it applies to any creation. */
    @JvmField
    var cancelContentId: String? = null

    fun isCancelled(): Boolean = cancelRequested
}
