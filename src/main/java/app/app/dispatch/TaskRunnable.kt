package app.dispatch

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import audio.AudioItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import copyright.CopyrightChecker
import app.drawing.model.DropAction
import app.control.TaskEvent
import elvetia.ElveTiaDownload
import app.documents.DocumentsFragment
import documents.DocumentsFragmentTask
import errors.ExceptionInfo
import app.document.core.DocumentManager
import save.ErrorHandler
import app.popup.listener.ThumbnailRenderer
import app.pdf.decode.PdfTaskHandler
import pdfview.PdfView
import rendering.RenderPart
import app.popup.listener.NavigationAdapter
import app.popup.listener.SideNavigationFragment
import java.util.Collections
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several posted actions, selected by [caseId],
 * on the captured [target] and [argument].
 */
class TaskRunnable(
    @JvmField val target: Any?,
    @JvmField val caseId: Int,
    @JvmField val argument: Any?,
) : Runnable {

    /**
     * The secondary constructor always selects case 4, so the argument is a file item key string.
     */
    constructor(fragment: DocumentsFragment, fileItemKey: String) : this(fragment, 4, fileItemKey)

    /**
     * Each case casts target and argument to the types it expects; a mismatched pairing of caseId
     * and captured values fails with ClassCastException when run, not when constructed.
     */
    override fun run() {
        when (caseId) {
            0 -> {
                // The cast still runs first, so a wrong target type fails with ClassCastException
                // before the NullPointerException below.
                target as ListProvider
                Collections.emptyList<Any>()
                // This path always fails.
                throw NullPointerException()
            }
            1 -> {
                val mainActivity = target as MainActivity
                val set = argument as Set<*>?
                mainActivity.applySelection(set, null, null)
            }
            2 -> {
                val layout = target as DMCLoginLayout
                val editText = argument as EditText?
                if (layout.visibility == View.VISIBLE && editText != null) {
                    editText.requestFocus()
                }
            }
            3 -> {
                val layout = target as EduElveTiaDownloadListLayout
                val download = argument as ElveTiaDownload
                Toast.makeText(layout.context, download.message, Toast.LENGTH_SHORT).show()
            }
            4 -> {
                val fileItemKey = argument as String
                val fragment = target as DocumentsFragment
                val fileItem = DocumentManager.getFileItemByFileKey(fileItemKey, true)
                if (fileItem != null) {
                    val certificationDate = fileItem.getDocument()?.getCertificationDate()
                    if (certificationDate != null && certificationDate.length > 0) {
                        if (!CopyrightChecker.needsCaution(certificationDate)) {
                            // Only a MainActivity host gets its loading indicator hidden; any
                            // other activity leaves it as is.
                            val activity = fragment.requireActivity() as? MainActivity
                            if (activity != null) {
                                MainActivity.hideLoading(activity)
                            }
                            // Returning here skips the location validation and the final
                            // hideLoading below, since loading was already hidden just above.
                            fragment.contentView?.post(DocumentsFragmentTask(fragment, 1))
                            return
                        }
                        // The caution path returns without hiding the loading indicator; the
                        // rename callback receives the key, the item and the fragment to continue
                        // from there.
                        val action = DropAction.DUPLICATE
                        fragment.handleCopyrightCaution(
                            CopyrightChecker.buildCautionMessage(certificationDate, action),
                            action,
                            DocumentsFragment.RenameFileCallback(fileItemKey, fileItem, fragment),
                        )
                        return
                    }
                    val parentKey = fileItem.getParentReference()?.get()?.getKey()
                    // The item is fetched again after validation so the folder reload uses the
                    // parent as it stands now, which may differ from parentKey.
                    if (DocumentManager.validateItemLocation(fileItemKey, parentKey)) {
                        val updatedItem = DocumentManager.getFileItemByFileKey(fileItemKey, true)
                        if (updatedItem != null) {
                            fragment.reloadFolder(updatedItem.getParentReference()?.get()?.getKey(), false)
                        }
                    }
                }
                // Reached when the item is missing or has no certification date, so loading is
                // hidden in both cases.
                val activity = fragment.requireActivity() as? MainActivity
                if (activity != null) {
                    MainActivity.hideLoading(activity)
                }
            }
            5 -> {
                val layout = target as PDFPagesNavigationLayout
                val processingMsg = argument as String
                layout.showProcessing(processingMsg)
            }
            6 -> {
                val layout = target as AudioItemSettingListLayout
                val audioItem = argument as AudioItem?
                layout.listener?.onItemSelected(audioItem)
            }
            7 -> {
                val bar = target as CreateDocumentNotificationBar
                val creatingEvent = argument as TaskEvent
                // The cast throws ClassCastException for any creating event other than Progress.
                bar.progressBar?.max = (creatingEvent as TaskEvent.OnProgress).maxProgressPosition
                bar.progressBar?.progress = (creatingEvent as TaskEvent.OnProgress).progress
            }
            8 -> {
                val fragment = target as WritingFragment
                val newDocKey = argument as Ref.ObjectRef<*>
                // The key is read from the shared reference only when this runs, so it reflects
                // the last value written before that point, which may be null.
                fragment.openDocument(newDocKey.element as String?, null, null, false)
            }
            9 -> {
                val view = target as GestureConnectorView
                val event = argument as MotionEvent
                if (view.isLongPressPending) {
                    // The long press is reported only if it is still pending when this runs; the
                    // point comes from the original event coordinates.
                    view.gestureListener!!.onLongPress(PointF(event.x, event.y))
                }
            }
            10 -> {
                val sideNavigationFragment = target as SideNavigationFragment
                val pageKey = argument as String
                val activity = sideNavigationFragment.context as? WritingViewActivity
                val pageManager = activity?.pageManager
                if (pageManager != null) {
                    val documentId = pageManager.getDocumentId()
                    if (documentId != null) {
                        // If the layout manager is null both bounds fall back to 0, so only
                        // position 0 is checked.
                        val first = sideNavigationFragment.navLayoutManager?.findFirstVisibleItemPosition() ?: 0
                        val last = sideNavigationFragment.navLayoutManager?.findLastVisibleItemPosition() ?: 0
                        // Only holders currently bound in this inclusive range are searched; a
                        // page scrolled off screen is not reloaded here.
                        for (position in first..last) {
                            val holder = sideNavigationFragment.navRecyclerView
                                ?.findViewHolderForAdapterPosition(position) as? NavigationAdapter.ThumbnailViewHolder
                            if (holder?.thumbnail != null &&
                                pageKey == holder.thumbnail?.thumbnailPageKey
                            ) {
                                holder.thumbnail?.loadThumbnail(documentId, pageKey)
                            }
                        }
                    }
                }
            }
            11 -> {
                val sideOutlineFragment = target as SideOutlineFragment
                val addedOutlineKey = argument as String
                sideOutlineFragment.outlineRecyclerView?.scrollToOutline(addedOutlineKey)
            }
            12 -> {
                val pdfView: PdfView = target as AnnotationPDFView
                val onPageRotateCompletion = argument as () -> Unit
                // The rotating flag is cleared before the callback runs, so the callback sees the
                // view as no longer rotating.
                pdfView.isPageRotating = false
                onPageRotateCompletion.invoke()
            }
            13 -> {
                val loader = target as ErrorHandler
                val ex = argument as ExceptionInfo
                loader.pdfView.onError(ex)
            }
            14 -> {
                val task = target as ThumbnailRenderer.Task
                val bitmap = argument as Bitmap?
                task.callback?.onRendered(bitmap, task.key)
            }
            15 -> {
                val handler = target as PdfTaskHandler
                val renderPart = argument as RenderPart
                val pdfView = handler.pdfView
                // The LOADED to SHOWN change happens once, so onDocumentShown fires only for the
                // first rendered part.
                if (pdfView.state == PdfView.PageState.LOADED) {
                    pdfView.state = PdfView.PageState.SHOWN
                    pdfView.listener?.onDocumentShown(pdfView.pageCounts)
                }
                val partCache = pdfView.partCache
                // makeRoom and offer run under the same lock so another thread cannot fill the
                // cache between freeing space and inserting.
                synchronized(partCache.lock) {
                    partCache.makeRoom()
                    partCache.parts.offer(renderPart)
                }
                // Invalidation comes after the part is cached so the redraw can draw it.
                pdfView.invalidate()
            }
            16 -> {
                val handler = target as PdfTaskHandler
                val ex = argument as ExceptionInfo
                handler.pdfView.onError(ex)
            }
        }
    }
}
