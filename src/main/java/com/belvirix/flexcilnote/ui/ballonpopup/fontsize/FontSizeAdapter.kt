/*
 * Shows each font size of the given list as a text cell in a RecyclerView and reports taps through
 * FontSizeListener. During every bind the listener is also asked for the current size, which
 * decides the cell drawn as selected; with no listener, 23 is compared instead and taps go
 * nowhere.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.fontsize

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class FontSizeAdapter(context: Context, val layoutManager: GridLayoutManager, private val fontSizeList: ArrayList<Int>) : RecyclerView.Adapter<FontSizeAdapter.FontSizeViewHolder>() {

    var listener: FontSizeListener? = null

    override fun getItemCount(): Int {
        return fontSizeList.size
    }

    /**
     * A click never changes isSelected here, so the highlight moves only when the owner rebinds
     * the list after its current size changes.
     */
    override fun onBindViewHolder(holder: FontSizeViewHolder, position: Int) {
        val fontSize = fontSizeList[position]
        holder.textView?.let { view ->
            view.text = String.format("%d", fontSize)
            view.isSelected = fontSize == (listener?.getCurrentFontSize() ?: 23)

            view.setOnClickListener {
                listener?.onFontSizeSelected(fontSize)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontSizeViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.fontsize_item, parent, false)
        return FontSizeViewHolder(root)
    }

    class FontSizeViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * The as? cast gives null if the id is missing or not a TextView, and binding then leaves
         * that cell unset.
         */
        val textView = root.findViewById<View>(R.id.id_fontsize_textview) as? TextView
    }

    interface FontSizeListener {

        fun onFontSizeSelected(fontSize: Int)
        fun getCurrentFontSize(): Int
    }
}
