package com.belvirix.androidpdfium

class PdfRemoteGoToAction(document: PdfDocument, pointer: Long) : PdfAction(document, pointer, PdfActionTypes.REMOTEGOTO) {

    /**
     * Get the file path of a remote go-to action.
     * The action must be a remote go-to action
     */
    fun getRelativePath(): String? {
        // Always reads through this action's pointer, so calling it on an action of another type
        // leaves the result to the native call.
        return PdfLibrary.nativeActionGetFilePath(pointer)
    }
}
