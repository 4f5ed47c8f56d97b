/*
 * Shows a rendered bitmap in the row's thumbnail view. A null bitmap or a missing thumbnailView
 * leaves the current image as it is.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.graphics.Bitmap

class ThumbnailBitmapSetter(private val holder: AnnotationAdapter.AnnotationViewHolder) : Function1<Bitmap?, Unit> {
    public override operator fun invoke(receiverPDFBitmap: Bitmap?) {
        if (receiverPDFBitmap != null) {
            holder.thumbnailView?.setImageBitmap(receiverPDFBitmap)
        }
    }
}
