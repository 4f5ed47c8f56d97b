/*
 * A posted Runnable with two jobs, chosen by the constructor that built it. Mode 0 opens a
 * FileItem in a WritingFragment's PDF view, and mode 1 shows the overwrite or merge confirmation
 * popup for a sync conflict choice. Each constructor fills only the fields its mode reads and sets
 * the rest to null. Each branch returns early when a field it needs is null. The popup path gives
 * the activity a ConflictDialogListener, so the user's answer comes back through the same
 * onDecision callback.
 */
package app.mainui

import android.os.Bundle
import android.util.SizeF
import analytics.AnalyticsTracker
import app.document.core.RecentDocuments
import app.fileitem.FileItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment
import pdfview.PdfView
import app.util.PageRenderOptions
import syncconflict.ConflictChoice
import syncconflict.ConflictInfo
import java.io.File

class DocumentSyncRunnable : Runnable {
    private val decision: ConflictChoice?
    private val activity: MainActivity?
    private val conflictInfo: ConflictInfo?
    private val onDecision: ((ConflictChoice) -> Unit)?
    private val autoSync: Boolean
    /**
     * The fields from here down are set only by the file-open constructor. The fields above,
     * except autoSync, are set only by the conflict constructor.
     */
    private val origin: String?
    private val targetItem: FileItem?
    private val fragment: WritingFragment?
    private val pageNum: Int?
    private val mode: Int

    /**
     * Conflict-popup constructor: sets mode 1 and leaves every file-open field null.
     */
    constructor(
        activity: MainActivity,
        decision: ConflictChoice,
        conflictInfo: ConflictInfo?,
        onDecision: (ConflictChoice) -> Unit,
        autoSync: Boolean
    ) {
        mode = 1
        this.decision = decision
        this.activity = activity
        this.conflictInfo = conflictInfo
        this.onDecision = onDecision
        this.autoSync = autoSync
        origin = null
        targetItem = null
        fragment = null
        pageNum = null
    }

    /**
     * File-open constructor; pageNum may be null and is passed unchanged to the view's
     * initialPage.
     */
    constructor(
        targetItem: FileItem,
        fragment: WritingFragment,
        pageNum: Int?,
        origin: String?,
        flag: Boolean
    ) {
        mode = 0
        this.fragment = fragment
        this.targetItem = targetItem
        this.pageNum = pageNum
        this.origin = origin
        decision = null
        activity = null
        conflictInfo = null
        onDecision = null
        autoSync = flag
    }

    override fun run() {
        // Any mode other than 0 takes the popup path, but the constructors only ever set 0 or 1.
        when (mode) {
            0 -> {
                openFileItem()
            }
            else -> {
                showSyncConflictDialog()
            }
        }
    }

    private fun openFileItem() {
        val openFileItem = targetItem ?: return
        val owningFragment = fragment ?: return

        // Recovery is considered only when the item has no document loaded yet.
        if (openFileItem.document == null) {
            // A missing JDocument, or a file shorter than 32 bytes that still yields none, counts as lost
            val shouldUseRecoverDocument = if (openFileItem.getDocument() == null) {
                val jDocumentFile = File(openFileItem.getInfoPath())
                if (jDocumentFile.isFile && jDocumentFile.exists()) {
                    // When the info file exists, the item counts as lost if the file is under 32
                    // bytes or getDocument still returns null. For example, a 20-byte info file
                    // counts as lost even if a document loads.
                    !(File(openFileItem.getInfoPath()).length() >= 32L && openFileItem.getDocument() != null)
                } else {
                    true
                }
            } else {
                false
            }
            if (shouldUseRecoverDocument) {
                // openDocument runs only in the lost case, and the dev analytics event then
                // records the item name, or "null" when the item has none.
                openFileItem.openDocument()
                val documentName = openFileItem.getName() ?: "null"
                // Analytics failures are printed and ignored, so opening continues either way.
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "dev_RecoverLossJDocument")
                    bundle.putString("stringVariant", documentName)
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The recent list, tab scrolling and toolbar layout are updated only when the item now has
        // a document key.
        val docKey = openFileItem.document?.key
        if (docKey != null) {
            RecentDocuments.addKey(docKey)
            val docList = owningFragment.docTabList
            if (docList != null) {
                docList.scrollToDocument(docKey)
            }
            owningFragment.positionFloatingToolbar()
            owningFragment.refreshToolbarLayout(false)
        }

        val pdfView = owningFragment.pdfView
        val hasCurrentDocumentKey = pdfView?.curDocumentKey != null
        val currentHandler = owningFragment.fileIoHandler
        // Pending what-1 messages on the fragment's file IO handler are dropped only when the view
        // already shows a document.
        if (hasCurrentDocumentKey) {
            currentHandler?.removeMessages(1)
        }

        val pdfViewAfter = owningFragment.pdfView
        if (pdfViewAfter != null) {
            // Clears any annotation selection left from the previous document before the view is
            // rebuilt.
            pdfViewAfter.clearAnnotationSelection()
        }

        // The view is rebuilt with forced refresh, render options 0 and the fragment's layout
        // config. From here on, pdfView must be non-null, or the !! operators throw.
        val renderOptions = PageRenderOptions(0)
        val targetPdfView = owningFragment.pdfView!!
        PdfView.PdfRenderViewBuilder(targetPdfView).apply {
            fragment = owningFragment
            forceRefresh = true
            this.renderOptions = renderOptions
            layoutOptions = owningFragment.createViewConfig()
        }.build()

        val updatedPdfView = owningFragment.pdfView!!
        // Sets the start page before setFileItem hands the item to the view.
        updatedPdfView.initialPage = pageNum
        val updatedPdfViewAfter = owningFragment.pdfView!!
        updatedPdfViewAfter.setFileItem(openFileItem)
    }

    private fun showSyncConflictDialog() {
        val currentActivity = activity ?: return
        val selectedDecision = decision ?: return
        val decisionCallback = onDecision ?: return
        // UPLOAD and DOWNLOAD get a caution icon, an overwrite title and an HTML message. Any
        // other choice gets no icon, plus the merge title and message.
        val iconRes = when (selectedDecision) {
            ConflictChoice.HIGHPRIORTY_UPLOAD -> R.drawable.ic_sync_local_upload_overwrite_caustion
            ConflictChoice.HIGHPRIORTY_DOWNLOAD -> R.drawable.ic_sync_local_download_overwrite_caustion
            else -> null
        }
        val titleRes = when (selectedDecision) {
            ConflictChoice.HIGHPRIORTY_UPLOAD -> R.string.sync_local_upload_overwrite_title
            ConflictChoice.HIGHPRIORTY_DOWNLOAD -> R.string.sync_local_download_overwrite_title
            else -> R.string.sync_merge_title
        }
        val messageRes = when (selectedDecision) {
            ConflictChoice.HIGHPRIORTY_UPLOAD -> R.string.sync_local_upload_overwrite_msg_html
            ConflictChoice.HIGHPRIORTY_DOWNLOAD -> R.string.sync_local_download_overwrite_msg_html
            else -> R.string.sync_merge_msg
        }
        // Only MERGE gets the merge button label; every other choice gets the overwrite label.
        val confirmButtonRes = if (selectedDecision == ConflictChoice.MERGE) {
            R.string.btn_merge_desc
        } else {
            R.string.sync_conflict_confirm_overwrite_action
        }
        // The listener's onStart reopens the first decision popup, so it carries the same conflict
        // info and autoSync flag.
        val listener = ConflictDialogListener(
            activity = currentActivity,
            decision = selectedDecision,
            conflictInfo = conflictInfo,
            onDecision = decisionCallback,
            autoSync = autoSync
        )
        // Size comes from dimension resources, using the caution-popup height even when no icon is
        // shown.
        val dialogSize = SizeF(
            currentActivity.resources.getDimension(R.dimen.default_confirm_popup_width),
            currentActivity.resources.getDimension(R.dimen.sync_confirm_with_caustion_popup_height)
        )
        currentActivity.showSyncOverwriteConfirmPopup(selectedDecision, iconRes, titleRes, messageRes, confirmButtonRes, dialogSize, listener)
    }
}
