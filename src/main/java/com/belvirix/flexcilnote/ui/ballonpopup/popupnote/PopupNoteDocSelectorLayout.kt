/*
 * Hosts the document picker popup: a single-column list sized to its contents, up to a maximum
 * height. On inflation it sizes the RecyclerView and builds a PopupNoteDocAdapter. Each document
 * click goes to listener, and then a BallonContentLayout parent is asked to dismiss.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.popupnote

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.popup3.AudioOptionsView

class PopupNoteDocSelectorLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AudioOptionsView {

    var recyclerView: RecyclerView? = null
    var adapter: PopupNoteDocAdapter? = null

    /**
     * Read when a click happens rather than captured at inflation, so setActionListener may be
     * called after onFinishInflate.
     */
    var listener: OnDocSelectedListener? = null

    interface OnDocSelectedListener {
        fun onDocSelected(docKey: String)
    }

    /**
     * Item height times document count, plus 2 dp of padding, capped at the max dimension. With 48
     * px items, density 2 and 3 documents: 48 × 3 + 4 = 148 px. With 10 documents the result is
     * 484 px, which a 300 px maximum cuts to 300.
     */
    fun calculateHeight(): Int {
        val padding = ViewMetrics.density * 2
        val itemHeight = context.resources.getDimension(R.dimen.ballon_menu_item_height)
        // Counts documents anew instead of using the adapter's snapshot, so height and list can
        // differ if documents change in between.
        val docCount = DocumentManager.getAllDocuments().size
        val contentHeight = (itemHeight * docCount) + padding
        val maxHeight = context.resources.getDimension(R.dimen.popupnote_docselector_menu_layout_maxheight)
        return minOf(maxHeight, contentHeight).toInt()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        recyclerView = findViewById<View>(R.id.id_popupnote_recentlist_recyclerview) as? RecyclerView
        // The height goes on the existing layout params before the adapter is attached; if the
        // layout gave none, the ?. skips it.
        recyclerView?.layoutParams?.height = calculateHeight()

        // A span count of 1 lays the items out as a single column.
        val gridLayoutManager = GridLayoutManager(context, 1)
        adapter = PopupNoteDocAdapter(context).apply {
            clickListener = object : PopupNoteDocAdapter.OnDocClickListener {
                override fun onDocClick(docKey: String) {
                    // The listener is notified before dismissal, and a parent of another type
                    // leaves the popup open.
                    listener?.onDocSelected(docKey)
                    (parent as? BallonContentLayout)?.dispatchDismiss(null)
                }
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = gridLayoutManager
    }

    fun setActionListener(listener: OnDocSelectedListener) {
        this.listener = listener
    }

    override fun onPopupClosed() {}
}
