/*
 * Wraps a native action handle with its owning document, turns it into a type-specific subclass,
 * and resolves its destination.
 */
package com.belvirix.androidpdfium

open class PdfAction internal constructor(internal val document: PdfDocument, internal var pointer: Long, val type: PdfActionTypes){
    companion object {
        /**
         * Maps the native type code through PdfActionTypes.getByValue, which throws on an unlisted
         * code; UNSUPPORTED falls through to a plain PdfAction.
         */
        internal fun createAction(document: PdfDocument, pointer: Long): PdfAction {
            val type = PdfActionTypes.getByValue(PdfLibrary.nativeActionGetType(pointer))
            return when (type) {
                PdfActionTypes.GOTO -> PdfGoToAction(document, pointer)
                PdfActionTypes.REMOTEGOTO -> PdfRemoteGoToAction(document, pointer)
                PdfActionTypes.LAUNCH -> PdfLaunchAction(document, pointer)
                PdfActionTypes.URI -> PdfUrlAction(document, pointer)
                else -> PdfAction(document, pointer, type)
            }
        }
    }

    fun getDestination(): PdfDestination? {
        // A zero result means the action has no destination, so null is returned.
        val ptr = PdfLibrary.nativeActionGetDest(document.pointer, pointer)
        return if (ptr != 0L) PdfDestination(document, ptr) else null
    }
}
