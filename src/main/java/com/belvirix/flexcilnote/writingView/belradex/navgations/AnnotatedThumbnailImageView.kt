/*
 * An image view for page thumbnails that passes loading to BitmapCache with a ThumbnailRenderer,
 * ignores recycled bitmaps, and keeps the page's original size so getPageRect can work out where a
 * page of that shape sits when fitted and centred in the view.
 */
package com.belvirix.flexcilnote.writingView.belradex.navgations

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.belvirix.androidpdfium.util.Size
import app.popup.listener.ThumbnailRenderer
import app.document.core.BitmapCache

open class AnnotatedThumbnailImageView(context: Context, attrs: AttributeSet?) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {
    var thumbnailPageKey: String? = null
    var orgPageSize: Size? = null
        private set
    var shadowFitToImageSize: Boolean = false

    init {
        val paint = Paint()
        paint.color = Color.RED
        paint.style = Paint.Style.FILL
    }

    fun loadThumbnail(docKey: String, pageKey: String) {
        BitmapCache.requestThumbnail(docKey, pageKey, this, ThumbnailRenderer(this, docKey))
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        // A recycled bitmap is dropped and the current image stays; null still reaches super and
        // clears the image.
        if (bitmap?.isRecycled == true) {
            return
        }
        super.setImageBitmap(bitmap)
    }

    fun setPageSize(pageSize: Size) {
        // A zero side clears the size, so getPageRect returns null.
        if (pageSize.width != 0f && pageSize.height != 0f)
            this.orgPageSize = pageSize
        else
            this.orgPageSize = null
    }

    fun getPageRect(): RectF? {
        val org = this.orgPageSize ?: return null
        if (this.width == 0 || this.height == 0) {
            return null
        }

        val realWidthRatio = org.width / this.width.toFloat()
        val realHeightRatio = org.height / this.height.toFloat()

        val rect = RectF()
        // Dividing by the larger ratio fits the page inside the view; a 600x800 page in a 300x300
        // view gives ratios 2 and 2.67, a 225x300 rect, then dx 37.5.
        if (realWidthRatio > realHeightRatio) {
            rect.set(0f, 0f, org.width / realWidthRatio, org.height / realWidthRatio)
        } else {
            rect.set(0f, 0f, org.width / realHeightRatio, org.height / realHeightRatio)
        }

        val dx = (this.width - rect.width()) / 2
        val dy = (this.height - rect.height()) / 2
        rect.offset(dx, dy)
        return rect
    }
}
