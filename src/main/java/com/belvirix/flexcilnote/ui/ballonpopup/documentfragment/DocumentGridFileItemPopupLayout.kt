/*
 * Context popup for a file item in the document grid. Inflation wires the rename, delete, share,
 * duplicate and move buttons to click handlers and then sets the rename row's icon and label. The
 * host stores the file key, listener, recent/favorite flag and popup-note flag through setters,
 * then calls updateMenuItems or updateButtonVisibility to hide actions that do not apply. itemKey
 * and popupListener expose the same key and listener under other names. Calling setIsPopupNote
 * relabels the rename row immediately.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.documentfragment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.popup3.AudioOptionsView
import app.click.ClickDispatcher
import app.document.popup.BallonCallback
import app.document.popup.PopupActionListener
import app.document.popup.PopupItemClickListener
import app.drawing.model.DocumentRegistry
import app.mainui.ViewClickDispatcher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout

class DocumentGridFileItemPopupLayout : LinearLayout, AudioOptionsView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    
    var moveButton: View? = null
    var duplicateButton: View? = null
    var shareButton: View? = null
    var renameButton: View? = null

    private var fileKey: String? = null
    private var isRecentFavoriate: Boolean = false
    private var listener: PopupActionListener? = null
    private var isPopupNote: Boolean = false

    companion object {
        const val DEFAULT_VALUE = 0
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()

        // id_btn_rename
        renameButton = this.findViewById<View>(R.id.id_btn_rename)
        // Rename and move use the same PopupItemClickListener type, told apart by the second
        // argument: 0 here and 1 for move.
        renameButton?.setOnClickListener(PopupItemClickListener(this, 0))

        // id_btn_delete
        val deleteButton = this.findViewById<View>(R.id.id_btn_delete)
        deleteButton?.setOnClickListener(ViewClickDispatcher(16, this))

        // id_btn_share
        shareButton = this.findViewById<View>(R.id.id_btn_share)
        shareButton?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(19, this))
        // Share starts visible; updateButtonVisibility may hide it later.
        shareButton?.visibility = View.VISIBLE

        // id_btn_duplicate
        duplicateButton = this.findViewById<View>(R.id.id_btn_duplicate)
        duplicateButton?.setOnClickListener(ClickDispatcher(19, this))

        // id_btn_move
        moveButton = this.findViewById<View>(R.id.id_btn_move)
        moveButton?.setOnClickListener(PopupItemClickListener(this, 1))

        // At inflation isPopupNote is still false, so the rename row starts with the plain rename
        // icon and text.
        updateRenameButton()
    }

    /**
     * The caller's callback is passed on to dispatchDismiss. Nothing happens if the parent is not
     * a BallonContentLayout.
     */
    public fun dismiss(callback: BallonCallback?) {
        (this.parent as? BallonContentLayout)?.dispatchDismiss(callback)
    }

    fun getFileKey(): String? = fileKey

    // The item and the listener under the names the rename and move buttons' handler uses.
    val itemKey: String? get() = fileKey
    val popupListener: PopupActionListener? get() = listener

    fun setFileKey(fileKey: String) {
        this.fileKey = fileKey
    }

    fun setListener(listener: PopupActionListener?) {
        this.listener = listener
    }

    fun setRecentFavoriate(recentFavoriate: Boolean) {
        this.isRecentFavoriate = recentFavoriate
    }

    /**
     * When the recent/favorite flag is set, all four stored buttons are hidden and delete is left
     * as the only action. Otherwise share depends on the document info for key: it is hidden only
     * when isShareBlocked is true, so an unknown key with null info keeps it visible. Delete is
     * never touched here.
     */
    fun updateButtonVisibility(key: String?) {
        if (isRecentFavoriate) {
            moveButton?.visibility = View.GONE
            duplicateButton?.visibility = View.GONE
            shareButton?.visibility = View.GONE
            renameButton?.visibility = View.GONE
        } else {
            moveButton?.visibility = View.VISIBLE
            renameButton?.visibility = View.VISIBLE
            val docInfo = DocumentRegistry.getDocumentInfo(key)
            if (docInfo?.isShareBlocked == true) {
                shareButton?.visibility = View.GONE
            } else {
                shareButton?.visibility = View.VISIBLE
            }

            duplicateButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Alias of updateButtonVisibility with the same key.
     */
    fun updateMenuItems(key: String?) = updateButtonVisibility(key)

    public override fun onPopupClosed() {
    }

    fun setIsPopupNote(pdf: Boolean) {
        isPopupNote = pdf
        updateRenameButton()
    }

    /**
     * If the title view is missing or is not a TextView, the method returns before changing
     * anything, including the icon.
     */
    fun updateRenameButton() {
        // id_rename_icon
        val renameIcon = this.findViewById<View>(R.id.id_rename_icon) as ImageView?
        // id_rename_btntitle
        val renameBtnLabel = this.findViewById<View>(R.id.id_rename_btntitle) as? TextView ?: return
        // A popup note turns the rename row into a note-properties entry with its own icon and
        // text.
        if (isPopupNote) {
            renameIcon?.setImageResource(com.belvirix.flexcilnote.edu.R.drawable.ic_change_note_settings)
            renameBtnLabel.setText(com.belvirix.flexcilnote.edu.R.string.doc_popupmenu_note_property)
        } else {
            renameIcon?.setImageResource(com.belvirix.flexcilnote.edu.R.drawable.ic_docitem_popup_rename)
            renameBtnLabel.setText(com.belvirix.flexcilnote.edu.R.string.doc_popupmenu_rename)
        }
    }

}
