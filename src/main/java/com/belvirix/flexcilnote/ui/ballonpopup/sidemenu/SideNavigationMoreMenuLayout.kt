package com.belvirix.flexcilnote.ui.ballonpopup.sidemenu

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.u_2
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContentsLayout
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.drawing.model.DocumentRegistry
import app.popup3.AudioOptionsView
import ui.sidemenu.SideMenuAddOutlineListener
import ui.sidemenu.SideMenuBookmarkPopupnoteListener
import ui.sidemenu.SideMenuDuplicateExportListener
import ui.sidemenu.SideMenuRotateDeleteListener

class SideNavigationMoreMenuLayout(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), AudioOptionsView {

    interface OnItemClickListener {
        fun onAddPage()
        fun onDuplicatePage()
        fun onRotatePage()
        fun onAddBookmark()
        fun onAddOutline()
        fun onExportPage()
        fun onDeletePage()
        fun onOpenWithPopup()
        fun onShowSettings()
        fun onClose()
    }

    /**
     * Null until setOnItemClickListener is called, and outside code reads it only through
     * getItemClickListener.
     */
    private var itemClickListener: OnItemClickListener? = null
    fun getItemClickListener(): OnItemClickListener? = itemClickListener

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    /**
     * Each lock icon stays null if its id is missing or is not an ImageView, and updateLockIcons
     * then skips it.
     */
    var addPageLockIcon: ImageView? = null
    var addPageDuplicateLockIcon: ImageView? = null
    var addPageRotateLockIcon: ImageView? = null
    var pageOpenWithPopupLockIcon: ImageView? = null
    var pageDeleteLockIcon: ImageView? = null
    /**
     * Stored so that updateExportVisibility can show or hide the export row later.
     */
    private var pageExportView: LinearLayout? = null

    /**
     * The balloon closing the menu calls onAddPage on the listener (SideMenuPageActions: the popup
     * menu and its dim go away).
     */
    override fun onPopupClosed() {
        itemClickListener?.onAddPage()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Any exception from the analytics call is printed, so the rows below are still wired.
        try {
            val bundle = Bundle()
            bundle.putString("stringValue", "dev_SideMorePopup_Open")
            bundle.putString("osValue", "android")
            AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each row goes through its ui.sidemenu listener (lock check, analytics, the compact layout's delay),
        // which calls the listener member that does that row's work.
        (findViewById<View>(R.id.id_add_page) as? LinearLayout)?.setOnClickListener(SideMenuAddOutlineListener(this, 0))
        (findViewById<View>(R.id.id_add_page_duplicate) as? LinearLayout)?.setOnClickListener(SideMenuDuplicateExportListener(this, 0))
        (findViewById<View>(R.id.id_add_page_clockwise_rotate) as? LinearLayout)?.apply { setOnClickListener(SideMenuRotateDeleteListener(this@SideNavigationMoreMenuLayout, 0)); visibility = View.GONE }
        (findViewById<View>(R.id.id_add_bookmark) as? LinearLayout)?.setOnClickListener(SideMenuBookmarkPopupnoteListener(this, 0))
        (findViewById<View>(R.id.id_add_outline) as? LinearLayout)?.setOnClickListener(SideMenuAddOutlineListener(this, 1))
        // Rows that share a listener class are told apart only by the second argument. It is 0 for
        // add page, duplicate, rotate and bookmark, and 1 for outline, export, delete and open
        // with popup. The rotate row is wired but set to GONE.
        pageExportView = (findViewById<View>(R.id.id_page_export) as? LinearLayout)?.apply { setOnClickListener(SideMenuDuplicateExportListener(this@SideNavigationMoreMenuLayout, 1)) }
        (findViewById<View>(R.id.id_page_delete) as? LinearLayout)?.setOnClickListener(SideMenuRotateDeleteListener(this, 1))
        (findViewById<View>(R.id.id_page_open_with_popup) as? LinearLayout)?.setOnClickListener(SideMenuBookmarkPopupnoteListener(this, 1))
        addPageLockIcon = findViewById<View>(R.id.id_add_page_lock) as? ImageView
        addPageDuplicateLockIcon = findViewById<View>(R.id.id_add_page_duplicate_lock) as? ImageView
        addPageRotateLockIcon = findViewById<View>(R.id.id_add_page_clockwise_rotate_lock) as? ImageView
        pageOpenWithPopupLockIcon = findViewById<View>(R.id.id_page_open_with_popup_lock) as? ImageView
        pageDeleteLockIcon = findViewById<View>(R.id.id_page_delete_lock) as? ImageView
    }

    /**
     * When u_2.g is false, all five lock icons are hidden and docType is ignored. Otherwise, a
     * note or planner docType shows only the duplicate and rotate locks, and any other docType
     * shows all five.
     */
    fun updateLockIcons(docType: Int) {
        if (!u_2.g) {
            addPageLockIcon?.visibility = View.GONE; addPageDuplicateLockIcon?.visibility = View.GONE; addPageRotateLockIcon?.visibility = View.GONE; pageOpenWithPopupLockIcon?.visibility = View.GONE; pageDeleteLockIcon?.visibility = View.GONE
            return
        }
        if (docType == DocumentKind.type_note.value || docType == DocumentKind.type_planner.value) {
            addPageLockIcon?.visibility = View.GONE; addPageDuplicateLockIcon?.visibility = View.VISIBLE; addPageRotateLockIcon?.visibility = View.VISIBLE; pageOpenWithPopupLockIcon?.visibility = View.GONE; pageDeleteLockIcon?.visibility = View.GONE
        } else {
            addPageLockIcon?.visibility = View.VISIBLE; addPageDuplicateLockIcon?.visibility = View.VISIBLE; addPageRotateLockIcon?.visibility = View.VISIBLE; pageOpenWithPopupLockIcon?.visibility = View.VISIBLE; pageDeleteLockIcon?.visibility = View.VISIBLE
        }
    }

    fun updateExportVisibility(selectedFileId: String?) {
        // A null id, an unfound file item or a null document returns without touching the export
        // row, which then keeps its last visibility.
        val active = DocumentManager.findFileItem(selectedFileId ?: return, true) ?: return
        val doc = active.document ?: return
        val entry = DocumentRegistry.findCopyrightPolicy(doc.copyright)
        // A matching policy hides the row when its hidden flag is set; with no matching policy,
        // the row is shown.
        if (entry != null) pageExportView?.visibility = if (entry.hidden) View.GONE else View.VISIBLE
        else pageExportView?.visibility = View.VISIBLE
    }

    /**
     * A BallonContentLayout parent is dismissed at once. Any other parent is cast to
     * PopoverContentsLayout and dismissed after 250 ms, and if the parent is neither, the posted
     * action does nothing.
     */
    fun dismissPopup() {
        val ballonLayout = parent as? BallonContentLayout
        if (ballonLayout != null) {
            ballonLayout.dispatchDismiss(null)
        } else {
            val popoverLayout = parent as? PopoverContentsLayout
            postDelayed({ popoverLayout?.controller?.dismiss(true) }, 250L)
        }
    }
}
