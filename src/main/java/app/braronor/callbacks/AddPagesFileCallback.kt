/*
 * Handles files picked for import into the pages navigation layout. It uses the first picked file
 * that exists, and only when the layout has both a pending document key and a pending page index.
 * When the u_2.g flag is set, notes and planners are limited by page count and other documents by
 * checkProAccess. If allowed, it shows an adding-progress message and posts a DeferredAction with
 * the index, layout, path and key to the layout's queue.
 */
package app.braronor.callbacks

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ActivityUtils
import androidx.appcompat.app.u_2
import app.document.core.DocumentManager
import app.fileimport.FileImportCallback
import app.mainui.DeferredAction
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import java.io.File

class AddPagesFileCallback(
    private val layout: PDFPagesNavigationLayout
) : FileImportCallback {
    override fun onFilesSelected(files: List<File>) {
        val file = files.firstOrNull { it.exists() } ?: return
        // Both values must be set, and -1 marks no pending page index.
        if (layout.pendingDocKey == null || layout.pendingPageIndex == -1) return
        
        val filePath = file.path
        val docKey = layout.pendingDocKey!!
        val pageIndex = layout.pendingPageIndex
        
        if (u_2.g) {
            val item = ActivityUtils.findFileItem(DocumentManager, docKey, "docKey", docKey)
            // Notes and planners are limited by page count, other documents by the access check
            if (item?.isNote() == true || item?.isPlanner() == true) {
                val session = DocumentManager.getPdfSession(docKey)
                // A missing session counts as zero pages. For example, with a maximum of 20, a
                // note with 20 pages stops here and one with 19 continues.
                val pageCount = session?.pageCount ?: 0
                if (pageCount >= DocumentManager.maxPageCount) {
                    // The result of the access check is ignored here, so reaching the limit always
                    // ends the add.
                    layout.checkProAccess()
                    return
                }
            } else if (layout.checkProAccess()) {
                return
            }
        }
        
        val msg = layout.resources.getString(R.string.progressing_msg_nav_pageedit_adding)
        layout.showProgress(msg)
        val action = DeferredAction(pageIndex, layout, filePath, docKey)
        layout.post(action)
    }
    override fun onNameEntered(err: String) {
        Toast.makeText(layout.context, err, Toast.LENGTH_SHORT).show()
    }
    override fun onCancel() {}
    override fun onDone() {}
    override fun saveState(): Bundle? = null
}
