/*
 * A RecyclerView adapter that shows NotePageConfigureItem.Size values as text rows built with
 * toSizeText. On each bind it asks the listener for the current size and marks only the matching
 * row as selected. Without a listener, STANDARD counts as current. Every row's label is given a
 * TemplateClickListener that carries this adapter and the row position.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.toSizeText
import app.ui.history.TemplateClickListener

class TemplateSizeAdapter(val layoutManager: GridLayoutManager, _templateSizeList: ArrayList<NotePageConfigureItem.Size>) : RecyclerView.Adapter<TemplateSizeAdapter.ViewHolder>() {

    /**
     * Holds the very list object passed in, not a copy, so sizes the caller appends later are
     * counted by getItemCount.
     */
    val templateSizes: List<NotePageConfigureItem.Size> = _templateSizeList


    /**
     * getCurrentSize is read on every bind to decide the highlight; onSizeSelected reports a newly
     * chosen size.
     */
    interface SizeSelectionListener {
        fun getCurrentSize(): NotePageConfigureItem.Size
        fun onSizeSelected(size: NotePageConfigureItem.Size)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null when the row layout has no such TextView or it is of another type, and binding then
         * skips the row.
         */
        val label: TextView? = itemView.findViewById<View>(R.id.id_template_size_textview) as? TextView
    }

    var listener: SizeSelectionListener? = null

    override fun getItemCount(): Int {
        return templateSizes.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val templateSize = templateSizes[position]

        holder.label?.let {
            it.text = templateSize.toSizeText()

            // For example, with no listener the STANDARD row is highlighted and every other row is
            // not.
            val curSize: NotePageConfigureItem.Size = listener?.getCurrentSize() ?: NotePageConfigureItem.Size.STANDARD

            // Set to true or false on every bind, because recycled row views would otherwise keep
            // the highlight from an earlier position.
            it.isSelected = (templateSize == curSize)

            // The position is captured when the row is bound, so the listener sees the index the
            // row had at that bind.
            it.setOnClickListener( TemplateClickListener(this,position,1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = inflater.inflate(R.layout.templatesize_item, parent, false)

        return ViewHolder(view)
    }

}
