/*
 * Builds the document tab balloon menu once its layout is inflated. It wires the hide-tab-bar and
 * close rows to click dispatchers and picks the hide-tab-bar icon and label from the current
 * viewer setting. It also fills a one-column grid of recent documents sized to the item count.
 * Picking or closing a recent document passes its key to menuActionListener and then closes the
 * enclosing balloon through dismissBallon. menuActionListener is read only when a click arrives,
 * so it can be assigned after inflation, while showCloseMenu takes effect only when
 * updateCloseMenuVisibility runs.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.doctabmenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.popup3.AudioOptionsView
import app.click.ClickDispatcher
import app.control.ViewMetrics
import app.document.core.RecentDocuments
import app.mainui.ViewClickDispatcher
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import doctab.DocTabEvents
import doctab.DocumentTabCallback
import doctab.RecentDocAdapter

class DocumentTabMenuLayout : LinearLayout, AudioOptionsView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var recentListView: RecyclerView? = null
    var gridLayoutManager: GridLayoutManager? = null

    var menuActionListener: DocTabEvents? = null
    var showCloseMenu: Boolean = true

    companion object {
        const val INITIAL_VALUE = 0
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()

        // id_toggle_hide_tab_bar_menu
        this.findViewById<View>(R.id.id_toggle_hide_tab_bar_menu)?.setOnClickListener(ViewClickDispatcher(15, this))

        // id_toggle_hide_tab_bar_icon
        val hideTabBarIcon = this.findViewById<View>(R.id.id_toggle_hide_tab_bar_icon) as? ImageView
        // id_toggle_hide_tab_bar_text
        val hideTabBarText = this.findViewById<View>(R.id.id_toggle_hide_tab_bar_text) as? TextView
        // The row offers the opposite of the current state: a hidden tab bar shows the "show" icon
        // and text, otherwise the "hide" pair. It is set once here and not refreshed later in this
        // class.
        val hidden = ConfigManager.viewerSettings.isTabBarHidden()
        if (hidden) {
            hideTabBarIcon?.setImageDrawable(context.resources.getDrawable(com.belvirix.flexcilnote.edu.R.drawable.ic_show_dropdown, null))
            hideTabBarText?.setText(context.resources.getText(com.belvirix.flexcilnote.edu.R.string.doctab_show_tab_bar))
        } else {
            hideTabBarIcon?.setImageDrawable(context.resources.getDrawable(com.belvirix.flexcilnote.edu.R.drawable.ic_hide_dropdown, null))
            hideTabBarText?.setText(context.resources.getText(com.belvirix.flexcilnote.edu.R.string.doctab_hide_tab_bar))
        }
        
        // id_close_other_menu
        val closeOtherMenu = this.findViewById<View>(R.id.id_close_other_menu)
        closeOtherMenu?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(18, this))

        // id_close_all_menu
        val closeAllMenu = this.findViewById<View>(R.id.id_close_all_menu)
        closeAllMenu?.setOnClickListener(ClickDispatcher(18, this))

        // The recent list grows with its items, up to the maximum list height
        val gap = 2 * ViewMetrics.density
        val recentItemHeight = context.resources.getDimension(R.dimen.ballon_menu_item_height)
        val maxHeight = context.resources.getDimension(R.dimen.doctab_recent_list_max_height)
        val itemCount = RecentDocuments.getCount()
        val proper = (gap + recentItemHeight * itemCount).coerceAtMost(maxHeight).toInt()

        recentListView = this.findViewById<View>(R.id.id_doctab_recentlist_recyclerview) as? RecyclerView
        // The height is set only when the view already has layout params; otherwise the call does
        // nothing.
        recentListView?.layoutParams?.height = proper.toInt()

        // INITIAL_VALUE.inc() is 1, so the grid has a single span and lays items out as a vertical
        // list.
        gridLayoutManager = GridLayoutManager(context, INITIAL_VALUE.inc())
        val docAdapter = RecentDocAdapter(context, gridLayoutManager!!)
        docAdapter.callback = object : DocumentTabCallback {
            override fun onSelectDocument(docKey: String) {
                // The listener is read when the item is tapped, not captured at inflation.
                val menuListener = menuActionListener
                menuListener?.selectDocument(docKey)
                // Dismissing after forwarding lets the listener act on the key before the balloon
                // closes.
                dismissBallon()
            }

            override fun onCloseDocument(docKey: String) {
                menuActionListener?.closeDocument(docKey)
                dismissBallon()
            }
        }
        recentListView?.adapter = docAdapter
        recentListView?.layoutManager = gridLayoutManager

        updateCloseMenuVisibility()
    }

    /**
     * This only dismisses when the direct parent is a BallonContentLayout and does nothing
     * otherwise; no completion callback is passed.
     */
    public fun dismissBallon() {
        (this.parent as? BallonContentLayout)?.dispatchDismiss(null)
    }

    public override fun onPopupClosed() {
    }

    /**
     * The JvmName keeps this Java-visible setter from clashing with the generated setter of the
     * public menuActionListener property.
     */
    @JvmName("assignMenuActionListener")
    fun setMenuActionListener(listener: DocTabEvents) {
        this.menuActionListener = listener
    }

    /**
     * GONE removes the close section from layout rather than just hiding it. Call this again after
     * changing showCloseMenu.
     */
    fun updateCloseMenuVisibility() {
        this.findViewById<View>(R.id.id_doctap_closemenu)?.let {
            it.visibility = if (showCloseMenu) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
