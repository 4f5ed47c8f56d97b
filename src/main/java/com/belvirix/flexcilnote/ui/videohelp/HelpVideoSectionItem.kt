/*
 * Represents one selectable help-video entry with a title and a check mark, both found after
 * inflation.
 */
package com.belvirix.flexcilnote.ui.videohelp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R

class HelpVideoSectionItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var titleView: TextView? = null
    var checkImageView: ImageView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById<View?>(R.id.id_item_title) as? TextView
        checkImageView = findViewById<View?>(R.id.id_video_help_check_img) as? ImageView
    }

    /**
     * Sets the selected state on this view and on the title, then shows the check image only when
     * selected. GONE rather than INVISIBLE means the image takes no space when hidden, and a
     * missing image ends the call early.
     */
    fun setSelection(isSelected: Boolean) {
        setSelected(isSelected)
        titleView?.isSelected = isSelected
        val img = checkImageView ?: return
        img.visibility = if (this.isSelected) VISIBLE else GONE
    }

    fun setTextResId(resId: Int) {
        titleView?.setText(resId)
    }
}
