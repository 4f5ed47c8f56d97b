/*
 * Handles the show, hide and select events of the outline edit modal for the writing activity.
 * Showing and selecting both hide the soft keyboard, and hiding posts a keyboard re-adjustment 250
 * ms later. A valid select either renames the given outline or adds a new one to the document of
 * the main or popup PDF view, then syncs the page renderer and posts a view step. The optional
 * doneCallback receives onStart when the modal shows and onComplete after a successful select, so
 * it brackets one editing session.
 */
package app.share

import app.actions.ActionHandler
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.ViewPostRunnable
import bookmark.Outline
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.outline.OutlineEditLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

/**
 * skipRefresh only suppresses the view step posted after a new outline is added; renames ignore
 * it.
 */
class OutlineEditCallback(
    private val activity: WritingViewActivity,
    private val layout: OutlineEditLayout,
    private val outline: Outline?,
    private val skipRefresh: Boolean,
    private val doneCallback: ProcessingResultListener?
) : ActionHandler {
    override fun onHide() {
        // FadeOutEndRunnable mode 4 re-adjusts for the keyboard state; here it runs 250 ms after
        // the hide, on the decor view's queue.
        this.activity.getWindow().getDecorView().postDelayed(FadeOutEndRunnable(this.activity, 4), 250L)
    }

    override fun onShow() {
        val token = this.activity.getRootContainer()?.getWindowToken()
        if (token != null) {
            (this.activity.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(token, 0)
        }
        val listener = this.doneCallback
        if (listener != null) {
            listener.onStart()
        }
    }

    override fun onSelect(option: Int, newName: String): Boolean {
        val token = this.activity.getRootContainer()?.getWindowToken()
        if (token != null) {
            (this.activity.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(token, 0)
        }
        // option is turned into a zero-based page index, so option 3 gives index 2. An empty name,
        // or an option of 0 or below, returns false before the modal is dismissed, and
        // doneCallback is not told.
        val index = option - 1
        if (!(newName.length > 0) || index < 0) {
            return false
        }
        (this.layout.getContext().getSystemService("input_method") as InputMethodManager)
            .hideSoftInputFromWindow(this.layout.getWindowToken(), 0)
        this.layout.modalController?.dismiss()
        val localOutline = this.outline
        val fragment = this.activity.getWritingFragment()
        // The rename path runs only when the layout is not in new-outline mode and an outline was
        // supplied; in every other case, including a null outline, a new outline is added.
        if (!this.layout.newOutline && localOutline != null) {
            if (fragment != null) {
                val pdfView = fragment.pdfView
                if (pdfView != null) {
                    val docItem = pdfView.getPdfDocumentItem()
                    if (docItem != null) {
                        // The outline is updated and saved only when the document is loaded and
                        // the page at index has a key, but the renderer sync below still runs when
                        // that update is skipped.
                        if (docItem.document != null) {
                            val pageKey = docItem.getPageKey(index)
                            if (pageKey != null) {
                                localOutline.update(index, newName, pageKey)
                                val fileItem = docItem.fileItem
                                if (fileItem != null) {
                                    fileItem.updateModifiedDate()
                                }
                                docItem.saveOutlines()
                            }
                        }
                        val outlineKey = localOutline.getKey()
                        // Exceptions from the renderer call or the post are swallowed, so the
                        // select still completes and returns true.
                        try {
                            val recorder = fragment.getActivityDataHolder()
                            if (recorder != null) {
                                val renderer = recorder.pageRenderer
                                if (renderer != null) {
                                    renderer.onSyncConflict(outlineKey)
                                }
                            }
                            val view = fragment.pdfView
                            if (view != null) {
                                view.post(ViewPostRunnable(fragment, 23, outlineKey))
                            }
                        } catch (exc: Exception) {
                        }
                    }
                }
            }
        } else {
            if (fragment != null) {
                var targetView: AnnotationPDFView? = fragment.pdfView
                var shouldRefreshView = true
                // When the fragment has editing content and its popup note view has a selection,
                // the outline goes into the popup's document, and neither a renderer sync nor a
                // view step follows. In every other case the main PDF view is used.
                if (fragment.hasEditingContent()) {
                    val popup = fragment.getPopupNotePdfView()
                    if (popup != null && popup.hasSelection()) {
                        targetView = fragment.getPopupNotePdfView()
                        shouldRefreshView = false
                    } else {
                        targetView = fragment.pdfView
                        shouldRefreshView = true
                    }
                }
                if (targetView != null) {
                    val docItem = targetView.getPdfDocumentItem()
                    if (docItem != null) {
                        // The new outline is added at the page index, and the created value is
                        // handed to the posted view step.
                        val created = docItem.addOutline(newName, index)
                        if (shouldRefreshView) {
                            val recorder = fragment.getActivityDataHolder()
                            if (recorder != null) {
                                val renderer = recorder.pageRenderer
                                if (renderer != null) {
                                    renderer.onSyncDone()
                                }
                            }
                            if (!this.skipRefresh) {
                                targetView.post(ViewPostRunnable(created, 22, fragment))
                            }
                        }
                    }
                }
            }
            // The toast is shown on every add path, even when no fragment or document was found.
            Toast.makeText(this.activity, R.string.msg_outline_added, Toast.LENGTH_SHORT).show()
        }
        val listener = this.doneCallback
        if (listener != null) {
            // Reached after either path, so onComplete also fires when a rename was skipped for a
            // missing page key.
            listener.onComplete()
        }
        return true
    }
}
