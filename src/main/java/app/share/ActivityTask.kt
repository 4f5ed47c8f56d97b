/*
 * Runs one of two UI jobs, chosen by its constructor. Mode 0 shows a progress indicator for a
 * WritingViewActivity, and mode 1 reloads a FileItem into a PdfView. Each constructor fills target
 * and payload with different types, and run() casts them back according to mode. In mode 0,
 * progress goes to the content of a visible slide-up container, or else to the activity's default
 * progress layout, which is faded in or shown at once depending on animate.
 */
package app.share

import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ActivityUtils
import app.fileitem.FileItem
import app.callbacks2.ProcessingStateListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import pdfview.PdfView

class ActivityTask : Runnable {
    /**
     * Only the activity constructor sets 0 and only the PdfView constructor sets 1; run() sends
     * any value other than 0 to the PdfView branch.
     */
    val mode: Int
    /**
     * Typed as KeyEvent.Callback so that one field can hold either the activity or the PdfView;
     * the cast in run() relies on mode matching the constructor used.
     */
    val target: KeyEvent.Callback
    /**
     * Holds a string resource id (or null) in mode 0 and a FileItem in mode 1.
     */
    val payload: Any?
    val animate: Boolean

    constructor(activity: WritingViewActivity, payload: Int?, animate: Boolean) {
        this.mode = 0
        this.target = activity
        this.payload = payload
        this.animate = animate
    }

    constructor(animate: Boolean, view: PdfView, file: FileItem) {
        this.mode = 1
        this.animate = animate
        this.target = view
        this.payload = file
    }

    override fun run() {
        when (this.mode) {
            0 -> {
                val activity = this.target as WritingViewActivity
                val messageRes = this.payload as Int?
                val slideUpContainer = activity.getSlideUpContainer()
                // While the slide-up container is showing, progress
                // goes to its current content instead of the activity overlay.
                val show = slideUpContainer != null && slideUpContainer.getVisibility() == View.VISIBLE
                val progressLayout = activity.getDefaultProgress()
                if (!show) {
                    if (progressLayout != null) {
                        progressLayout.reset()
                    }
                    // A null resource id falls back to R.string.default_progress_msg, so the
                    // overlay always shows a message.
                    val msg = activity.getResources().getString(messageRes ?: R.string.default_progress_msg)
                    if (progressLayout != null) {
                        progressLayout.setMessage(msg)
                    }
                    // The layout starts at the activity's fade factor alpha, becomes visible and
                    // then animates to alpha 1 with an accelerate interpolator. ActivityRunnable
                    // with code 3 runs only when the fade ends, and it is skipped if any builder
                    // step returns null.
                    if (this.animate) {
                        if (progressLayout != null) {
                            progressLayout.setAlpha(activity.getFadeFactor())
                        }
                        if (progressLayout != null) {
                            progressLayout.setVisibility(View.VISIBLE)
                        }
                        if (progressLayout != null) {
                            val propertyAnimator = progressLayout.animate()
                            if (propertyAnimator != null) {
                                val alphaAnimator = propertyAnimator.alpha(1.0f)
                                if (alphaAnimator != null) {
                                    val durationAnimator = alphaAnimator.setDuration(activity.getLaunchTimestamp())
                                    if (durationAnimator != null) {
                                        val accelerateAnimator = ActivityUtils.withAccelerateInterpolator(durationAnimator)
                                        if (accelerateAnimator != null) {
                                            val endAnimator = accelerateAnimator.withEndAction(ActivityRunnable(activity,3))
                                            if (endAnimator != null) {
                                                endAnimator.start()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without animation the layout is made fully opaque before it is shown.
                        if (progressLayout != null) {
                            progressLayout.setAlpha(1.0f)
                        }
                        if (progressLayout != null) {
                            progressLayout.setVisibility(View.VISIBLE)
                        }
                    }
                } else {
                    val weakGroup = slideUpContainer?.getCurrentContentViewGroup()
                    // If there is no container or no current content, contentGroup is null and the
                    // type check below skips progress entirely.
                    val contentGroup = weakGroup?.get() as ViewGroup?
                    if (contentGroup is ProcessingStateListener) {
                        // messageRes is passed on unchanged, null included; the default-message
                        // fallback applies only to the overlay path.
                        contentGroup.showProgress(messageRes, false)
                    }
                }
            }
            else -> {
                val pdfView = this.target as PdfView
                val file = this.payload as FileItem
                Log.d("### Pdfium", "Reload in initPdfLayout")
                // Here animate false resets the view's PDF state before reloading, and true
                // reloads over the existing state.
                if (!this.animate) {
                    pdfView.resetPdfState()
                }
                pdfView.reloadDocument(file)
            }
        }
    }
}
