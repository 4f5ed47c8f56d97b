/*
 * Shows a list of category items in one column inside a balloon and passes the adapter's
 * download-status events on to an outside DownloadCallback. The list, layout manager and adapter
 * are created in onFinishInflate. Until then setItem does nothing, because the adapter is still
 * null.
 */
package com.belvirix.flexcilnote.filemanager.download

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvirix.flexcilnote.edu.R

import app.elvetia.CategoryItem
import app.elvetia.CategoryPickerAdapter
import app.elvetia.DownloadCallback

class CategoryBallonLayout(context: Context, attributeSet: AttributeSet?): LinearLayout(context, attributeSet) {

    private var recyclerView: RecyclerView? = null
    var adapter: CategoryPickerAdapter? = null
        private set
    private var layoutManager: GridLayoutManager? = null
    private var listener: DownloadCallback? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.id_ballon_category_recylerview)

        layoutManager = GridLayoutManager(context, 1)
        // The adapter's callback looks up this layout's listener only when an event fires, so
        // setListener works before or after inflation. With no listener set, the event is dropped.
        adapter = CategoryPickerAdapter(context)?.apply {
            this.listener = object : DownloadCallback {
                override fun notifyDownloadStatus(update: Int, category: CategoryItem) {
                    this@CategoryBallonLayout.listener?.notifyDownloadStatus(update, category)
                }
            }
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }

    /**
     * Replaces the adapter's existing item list in place and asks for a full redraw; the caller's
     * list is copied element by element, so later changes to it are not seen.
     */
    fun setItem(items: List<CategoryItem>) {
        adapter?.apply {
            this.items.clear()
            this.items.addAll(items)
            this.notifyDataSetChanged()
        }
    }

    fun setListener(listener: DownloadCallback) {
        this.listener = listener
    }

}
