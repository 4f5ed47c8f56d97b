/*
 * Context popup for a folder item in the document grid. Inflation wires the rename, move, share
 * and delete buttons to click dispatchers. The host stores the key, listener and recent/favorite
 * flag, then calls updateMenuItems to show or hide rows. Unlike the file popup, share is not
 * checked against any per-item block.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.documentfragment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.popup3.AudioOptionsView
import app.click.ClickDispatcher
import app.document.popup.PopupActionListener
import app.mainui.ViewClickDispatcher
import com.belvirix.flexcilnote.edu.R

class DocumentGridFolderItemPopupLayout : LinearLayout, AudioOptionsView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    
    var renameButton: View? = null
    var moveButton: View? = null
    var shareButton: View? = null

    private var fileKey: String? = null
    private var isRecentFavoriate: Boolean = false
    var listener: PopupActionListener? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()

        // id_btn_rename
        renameButton = this.findViewById<View>(R.id.id_btn_rename)
        renameButton?.setOnClickListener(ViewClickDispatcher(17, this))

        // id_btn_move
        moveButton = this.findViewById<View>(R.id.id_btn_move)
        moveButton?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(20, this))

        // id_btn_share
        shareButton = this.findViewById<View>(R.id.id_btn_share)
        shareButton?.setOnClickListener(ClickDispatcher(20, this))

        // id_btn_delete
        val deleteButton = this.findViewById<View>(R.id.id_btn_delete)
        deleteButton?.setOnClickListener(com.amplifyframework.devmenu.TargetClickListener(14, this))
    }

    fun getFileKey(): String? = fileKey

    fun setFileKey(fileKey: String) {
        this.fileKey = fileKey
    }

    /**
     * listener is a public var, so the JvmName keeps this setter from clashing with the property's
     * generated setListener.
     */
    @JvmName("assignListener")
    fun setListener(listener: PopupActionListener?) {
        this.listener = listener
    }

    fun setRecentFavoriate(recentFavoriate: Boolean) {
        this.isRecentFavoriate = recentFavoriate
    }

    fun updateMenuItems() = updateButtonVisibility()

    /**
     * A true flag hides rename, move and share together; delete is never hidden here, and false
     * shows all three again.
     */
    fun updateButtonVisibility() {
        if (isRecentFavoriate) {
            renameButton?.visibility = View.GONE
            moveButton?.visibility = View.GONE
            shareButton?.visibility = View.GONE
        } else {
            renameButton?.visibility = View.VISIBLE
            moveButton?.visibility = View.VISIBLE
            shareButton?.visibility = View.VISIBLE
        }
    }

    public override fun onPopupClosed() {
    }

}
