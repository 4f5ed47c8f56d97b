/*
 * Shows a shadowed thumbnail and a title in a row; onFinishInflate finds both children by id, and
 * setItem and setUseShadow act only on the children found, so calls made earlier do nothing.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import app.control.ViewMetrics

class RecentFavItemLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    private var thumbImageView: ShadowImageView? = null
    private var titleView: TextView? = null

    fun setItem(thumb: Bitmap, title: String) {
        // A recycled or zero-sized thumbnail is skipped and the previous image stays, while the
        // title still updates.
        if (!thumb.isRecycled && thumb.width > 0 && thumb.height > 0) {
            thumbImageView?.setImageBitmap(thumb)
        }
        titleView?.text = title
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val fd = 1.0f * ViewMetrics.density

        // The as? casts give null instead of throwing when the id is missing or the view has
        // another type.
        thumbImageView = findViewById<View>(R.id.id_thumb_imageview) as? ShadowImageView
        titleView = findViewById<View>(R.id.id_title) as? TextView

        thumbImageView?.shadowSize = fd
        // The shadow is 1dp, but the padding is 1 raw pixel on each side.
        thumbImageView?.setPadding(1, 1, 1, 1)
    }

    fun setUseShadow(useShadow: Boolean) {
        thumbImageView?.useShadow = useShadow
    }


}
