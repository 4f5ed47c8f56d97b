/*
 * Acts as the BitmapCallback used when a thumbnail is reloaded. requestRender does nothing here,
 * so only onBitmapLoaded has an effect.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.graphics.Bitmap
import app.document.core.BitmapCache
import save.BitmapCallback
import save.ThumbnailCallback

class ThumbnailLoadListener(private val holder: AnnotationAdapter.AnnotationViewHolder, private val docKey: String, private val pageKey: String) : BitmapCallback {
    override fun requestRender(pageKey: String, callback: ThumbnailCallback?) {

    }

    override fun onBitmapLoaded(bitmap: Bitmap?, pageKey: String) {
        if (bitmap != null) {
            // Caches and shows the bitmap only while the row's thumbnail still has key docKey, so
            // a late result for a rebound row is dropped.
            if (holder.thumbnailView?.thumbnailPageKey == docKey) {
                val thumbnail = BitmapCache.putBitmap(this.pageKey, pageKey, bitmap)
                holder.thumbnailView?.setImageBitmap(thumbnail)
            }
        }
    }
}
