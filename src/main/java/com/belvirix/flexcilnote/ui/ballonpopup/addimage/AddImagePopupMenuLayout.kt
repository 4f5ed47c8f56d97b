/*
 * Shows a menu of three image sources, gallery, file and take photo, inside a balloon popup. After
 * inflation each source's container gets its own click dispatcher, built with a number and this
 * layout. The dispatchers reach the chosen AddImageListener through the listener and
 * itemClickListener aliases. When the popup closes, onPopupClosed passes the close on to the
 * listener's onDismiss.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.addimage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.click.ClickDispatcher
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import listener.AddImageListener
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView

class AddImagePopupMenuLayout : LinearLayout, AudioOptionsView {

    /**
     * The only backing store for the listener: the two properties below read and write this same
     * field, so setting any one of the three sets all of them.
     */
    var onItemClickListener: AddImageListener? = null

    // The click dispatchers read the same listener under these names.
    var listener: AddImageListener?
        get() = onItemClickListener
        set(value) {
            onItemClickListener = value
        }

    var itemClickListener: AddImageListener?
        get() = onItemClickListener
        set(value) {
            onItemClickListener = value
        }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_image_gallery_container) as? LinearLayout)?.setOnClickListener(ClickDispatcher(15, this))
        (findViewById<View>(R.id.id_image_file_container) as? LinearLayout)?.setOnClickListener(TargetClickListener(12, this))
        (findViewById<View>(R.id.id_takephoto_container) as? LinearLayout)?.setOnClickListener(ViewClickDispatcher(12, this))
    }

    /**
     * The inner popup container calls this at the start of its fade-out when this layout is its
     * closeCallback; with no listener set, nothing happens.
     */
    override fun onPopupClosed() {
        onItemClickListener?.let {
            it.onDismiss()
        }
    }
}
