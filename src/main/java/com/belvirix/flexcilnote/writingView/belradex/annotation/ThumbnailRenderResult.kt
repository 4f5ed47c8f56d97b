/*
 * Receives the result of a page render and passes the doc key, page key and bitmap to the
 * ThumbnailCallback, together with a ThumbnailReloadAction that reloads into the same row. With a
 * null callback the result is dropped.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.graphics.Bitmap
import save.ThumbnailCallback

class ThumbnailRenderResult(private val callback: ThumbnailCallback?, private val docKey: String, private val pageKey: String, private val holder: AnnotationAdapter.AnnotationViewHolder) : Function3<String, String, Bitmap?, Unit> {
    public override operator fun invoke(resultDocKey: String, resultPageKey: String, receiverPDFBitmap: Bitmap?) {
        if (callback != null) {
            callback.onThumbnailRendered(resultDocKey, resultPageKey, receiverPDFBitmap, ThumbnailReloadAction(holder, docKey, pageKey))
        }
    }
}
