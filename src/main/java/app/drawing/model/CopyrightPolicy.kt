package app.drawing.model

/**
 * What a registered copyright allows: the options given when it is registered
 * (garrivo.GarriVoBrandKeys) and the restrictions the main screen checks before sharing or editing.
 */
class CopyrightPolicy(
    val allowManualCopyrightEntry: Boolean,
    val allowManualRegistration: Boolean,
    val allowReturnToExistingKeys: Boolean,
    val sharedCopyrightCode: Boolean,
    val exposeExportPackage: Boolean,
    val preventViewing: Boolean,
    val sharedPasswordCode: Boolean,
    val alwaysRegisterNewBrands: Boolean,
    /** Whether documents under this copyright may not be edited (page and note changes). */
    val editRestricted: Boolean = false,
) {
    /** Sharing is blocked when the content may not leave the app as an export package. */
    val restricted: Boolean get() = !exposeExportPackage

    /** Restricted content's text and images may not be copied or scrapped out of it. */
    val textCopyRestricted: Boolean get() = restricted
    val restrictText: Boolean get() = restricted
    val restrictImage: Boolean get() = restricted

    /** The page navigator hides its share button for content that may not leave the app. */
    val shareBlocked: Boolean get() = restricted

    /** Callers' names: share and export are hidden for content that may not leave the app. */
    val isShareBlocked: Boolean get() = shareBlocked
    val hidden: Boolean get() = restricted

    /** Pages may be moved to another document unless edits are restricted. */
    val isMoveAllowed: Boolean get() = !editRestricted

    /** Protected content may not be exported (as PDF) either. */
    val isProtected: Boolean get() = restricted

    companion object {
        fun getPolicy(contentId: String?): CopyrightPolicy? = DocumentRegistry.getPolicy(contentId)
    }
}
