/*
 * Hosts a single-column list of fixed font sizes and keeps the chosen size in curFontSize. An
 * inner FontSizeListener links adapter and owner: it records the tapped size, calls the outer
 * listener set by setListener, then posts a full rebind so the highlight follows. The outer
 * listener is read at click time, so it may be set before or after inflation.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.fontsize

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class FontSizeSelectorLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var recyclerView: RecyclerView? = null
    private val fontSizeList = arrayListOf(
        4, 6, 8, 10, 12, 14, 18, 24, 36, 48, 64, 72, 86, 144
    )
    private var layoutManager: GridLayoutManager? = null
    private var listener: FontSizeAdapter.FontSizeListener? = null
    /**
     * 23 is not in fontSizeList, so no cell shows as selected until the first tap.
     */
    private var curFontSize = 23

    val curFontSizeUnit: Int
        get() = curFontSize

    /**
     * Runs after the XML children exist, which findViewById on the recycler needs.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        recyclerView = findViewById<RecyclerView>(R.id.id_fontsize_recycler)
        layoutManager = GridLayoutManager(context, 1)

        val adapter = FontSizeAdapter(context, layoutManager!!, fontSizeList)
        adapter.listener = object : FontSizeAdapter.FontSizeListener {
            override fun onFontSizeSelected(fontSize: Int) {
                curFontSize = fontSize
                listener?.onFontSizeSelected(fontSize)
                // The rebind is posted, so it runs after the click callback and the outer listener
                // have returned.
                post {
                    // The whole list is rebound because the previously selected position is not
                    // kept.
                    recyclerView?.adapter?.notifyDataSetChanged()
                }
            }

            override fun getCurrentFontSize(): Int {
                return curFontSizeUnit
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager
    }

    fun setListener(listener: FontSizeAdapter.FontSizeListener?) {
        this.listener = listener
    }

    companion object {
        private const val defaultFlag = 0
    }
}
