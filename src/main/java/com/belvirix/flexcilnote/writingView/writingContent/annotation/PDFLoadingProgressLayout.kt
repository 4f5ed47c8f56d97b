/*
 * Shows a captured bitmap of an AnnotationPDFView as a loading overlay, then fades out and hides
 * itself. The ImageView is picked up when the child with id id_temp_pdfimageview is added, so both
 * image calls do nothing before that.
 */
package com.belvirix.flexcilnote.writingView.writingContent.annotation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PDFLoadingProgressLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var pdfImageView: ImageView? = null

    fun updateCaptureImage(annoView: AnnotationPDFView?) {
        if (annoView == null){
            this.pdfImageView?.setImageBitmap(null)
            return
        }
        // When no capture is available, the image set earlier stays in place.
        val captureBitmap = annoView.getCaptureBitmap() ?: return
        this.pdfImageView?.setImageBitmap(captureBitmap)
    }

    fun fadeOutAndHide() {
        animate()?.alpha(0.0f)?.setDuration(250)?.setListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Alpha goes back to 1 after hiding so the layout is opaque the next time it is
                // shown. The bitmap is dropped to release the capture.
                visibility = GONE
                alpha = 1.0f
                pdfImageView?.setImageBitmap(null)
            }
        })
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        val childId = child?.id

        if (childId != null) {
            if (childId == R.id.id_temp_pdfimageview) {
                pdfImageView = child as? ImageView
            }
            return
        }
    }

}
