/*
 * Runs one deferred UI or rendering action, picked by an integer case id, on the captured target
 * and argument. Each case casts both values to the types it expects, so a mismatched pair throws
 * when run, and any id not handled does nothing. The cases focus a login field, show navigation
 * progress, pass an audio item to a listener, update a creation progress bar, and open a document.
 * Others reload a visible page thumbnail, scroll to an outline, finish a page rotation, forward
 * errors to a PDF view, or hand a rendered part to the view's cache.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import app.control.TaskEvent
import errors.ExceptionInfo
import app.document.core.DocumentManager
import save.ErrorHandler
import app.pdf.decode.PdfTaskHandler
import pdfview.PdfView
import rendering.RenderPart
import app.popup.listener.NavigationAdapter
import app.popup.listener.SideNavigationFragment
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

    override fun run() {
        when (caseId) {
            2 -> {
                val layout = target as DMCLoginLayout
                // The argument may be null, and focus is requested only while the login layout is
                // visible.
                val editText = argument as EditText?
                if (layout.visibility == View.VISIBLE && editText != null) {
                    editText.requestFocus()
                }
            }
            5 -> {
                val layout = target as PDFPagesNavigationLayout
                val processingMsg = argument as String
                layout.showProgress(processingMsg)
            }
            6 -> {
                val layout = target as AudioItemSettingListLayout
                val audioItem = argument as AudioBookmarkSync
                layout.listener?.setItem(audioItem)
            }
            7 -> {
                val bar = target as CreateDocumentNotificationBar
                val creatingEvent = argument as TaskEvent
                // The event must be the OnProgress subtype, or the cast fails. The maximum is set
                // before the progress so the new progress is checked against the new maximum.
                bar.progressBar?.max = (creatingEvent as TaskEvent.OnProgress).maxProgressPosition
                bar.progressBar?.progress = (creatingEvent as TaskEvent.OnProgress).progress
            }
            8 -> {
                val fragment = target as WritingFragment
                // The key is read from the ref's element when this runs, not when it was posted,
                // so the latest value stored in the ref is opened.
                val newDocKey = argument as Ref.ObjectRef<*>
                fragment.openDocument(newDocKey.element as String?, null, null, false)
            }
            10 -> {
                val sideNavigationFragment = target as SideNavigationFragment
                val pageKey = argument as String
                val activity = sideNavigationFragment.context as? WritingViewActivity
                val pageManager = activity?.pageManager
                if (pageManager != null) {
                    val documentId = pageManager.getDocumentId()
                    if (documentId != null) {
                        // If the layout manager is missing, both ends fall back to 0 and only
                        // position 0 is checked. With first 2 and last 5, positions 2 through 5
                        // are scanned.
                        val first = sideNavigationFragment.navLayoutManager?.findFirstVisibleItemPosition() ?: 0
                        val last = sideNavigationFragment.navLayoutManager?.findLastVisibleItemPosition() ?: 0
                        for (position in first..last) {
                            val holder = sideNavigationFragment.navRecyclerView
                                ?.findViewHolderForAdapterPosition(position) as? NavigationAdapter.NavItemHolder
                            // Only visible holders whose thumbnail shows this exact page key
                            // reload, so other items keep their current image.
                            if (holder?.thumbnail != null &&
                                pageKey == holder.thumbnail?.thumbnailPageKey
                            ) {
                                // The document id comes from the hosting activity's page manager,
                                // so nothing reloads when the fragment is not in a
                                // WritingViewActivity.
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
                // The flag is cleared before the callback runs, so the callback already sees the
                // view as not rotating.
                pdfView.isPageRotating = false
                onPageRotateCompletion.invoke()
            }
            13 -> {
                val loader = target as ErrorHandler
                val ex = argument as ExceptionInfo
                loader.pdfView.onError(ex)
            }
            15 -> {
                val handler = target as PdfTaskHandler
                val renderPart = argument as RenderPart
                val pdfView = handler.pdfView
                // Only the first part delivered after loading moves the state from LOADED to SHOWN
                // and reports the page count. Later parts skip this.
                if (pdfView.state == PdfView.PageState.LOADED) {
                    pdfView.state = PdfView.PageState.SHOWN
                    pdfView.listener?.onDocumentShown(pdfView.pageCounts)
                }
                val partCache = pdfView.partCache
                // Making room and adding the part happen together under the cache's lock, so the
                // room freed is not taken by another insert in between.
                synchronized(partCache.lock) {
                    partCache.makeRoom()
                    partCache.parts.offer(renderPart)
                }
                // Triggers a redraw so the new part can appear.
                pdfView.invalidate()
            }
            16 -> {
                val handler = target as PdfTaskHandler
                // This forwards the error to the PDF view the same way case 13 does, but reaches
                // the view through the task handler.
                val ex = argument as ExceptionInfo
                handler.pdfView.onError(ex)
            }
        }
    }
}
