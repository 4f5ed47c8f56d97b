/*
 * Acts as the BitmapCallback for one annotation row. requestRender sends the request to the
 * WritingViewActivity, and onBitmapLoaded caches the bitmap and shows it in the row.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.content.Context
import android.graphics.Bitmap
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.document.core.BitmapCache
import save.BitmapCallback
import save.ThumbnailCallback

class AnnotationThumbnailListener(private val holder: AnnotationAdapter.AnnotationViewHolder, private val docKey: String, private val pageKey: String, private val adapter: AnnotationAdapter) : BitmapCallback {
    /**
     * Does nothing when the adapter's context is not a WritingViewActivity, so in that case the
     * callback is never invoked.
     */
    public override fun requestRender(pageKey: String, callback: ThumbnailCallback?) {
        val ctx: Context? = adapter.context
        if (ctx is WritingViewActivity) {
            ctx.loadPageThumbnail(this.pageKey, pageKey, ThumbnailRenderResult(callback, this.pageKey, this.docKey, holder))
        }
    }

    public override fun onBitmapLoaded(bitmap: Bitmap?, pageKey: String) {
        if (bitmap != null) {
            // The bitmap is used only if the row's thumbnail still has key docKey, so a result
            // arriving after the row was rebound to another item is dropped. The bitmap returned
            // by the cache is the one displayed.
            if (holder.thumbnailView?.thumbnailPageKey == docKey) {
                val thumbnail = BitmapCache.putBitmap(this.pageKey, pageKey, bitmap)
                holder.thumbnailView?.setImageBitmap(thumbnail)
            }
        }
    }
}
