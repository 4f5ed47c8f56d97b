/*
 * Turns the list of all documents into RecyclerView rows, each showing a thumbnail and a title,
 * and highlights the row whose key equals selectedDocKey. docs is a snapshot taken from
 * DocumentManager when the adapter is built, so later documents appear only if docs is reassigned.
 * Row clicks go to a ClickActionListener built with the row's key and this adapter, and
 * clickListener is the hook the owning layout fills in.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.popupnote

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.click.ClickActionListener
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.bumptech.glide.load.engine.DiskCacheStrategy
import util.ListUtils

class PopupNoteDocAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Changing this affects only rows bound afterwards, since nothing here calls notify.
     */
    var selectedDocKey: String? = null
    /**
     * Reassigning this list does not by itself tell the RecyclerView to redraw.
     */
    var docs: List<FileItem> = ListUtils.toList(DocumentManager.getAllDocuments())
    var clickListener: OnDocClickListener? = null

    interface OnDocClickListener {
        fun onDocClick(docKey: String)
    }

    override fun getItemCount(): Int {
        return docs.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val docHolder = holder as? DocViewHolder ?: run {
            return
        }
        // A null item leaves the holder as it was last bound.
        val item = ListUtils.getOrNull(position, docs)

        if (item == null) { return }
        // Disk caching is turned off for thumbnails, so Glide does not reuse a stored disk copy
        // after a document's thumbnail file changes.
        Glide.with(context).load(item.getThumbnailPath()).diskCacheStrategy(DiskCacheStrategy.NONE).into(docHolder.icon as ImageView)
        val docKey = item.documentKey
        val docTitle = item.name

        with(docHolder) {
            // setting title
            this.title?.text = docTitle

            // add click listener
            this.itemView.setOnClickListener(ClickActionListener(docKey, 7, this@PopupNoteDocAdapter))
            // The highlight needs both keys non-null and equal, so a null selectedDocKey selects
            // nothing. The else branch resets colour, weight and selection because holders are
            // recycled and may carry a previous row's highlight.
            if (selectedDocKey != null && docKey != null && docKey == selectedDocKey) {
                this.title?.setTextColor(context.resources.getColor(R.color.colorRecentDocItemSelected, null))
                this.title?.setTypeface(null, Typeface.BOLD)
                this.itemView.isSelected = true
            } else {
                this.title?.setTextColor(context.resources.getColor(R.color.color_ballon_container_normaltext, null))
                this.title?.setTypeface(null, Typeface.NORMAL)
                this.itemView.isSelected = false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.popupnote_recent_listitem, parent, false)

        return DocViewHolder(view)
    }

    class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView? = itemView.findViewById<View>(R.id.id_dociconview) as? ImageView
        val title: TextView? = itemView.findViewById<View>(R.id.id_doctitle_view) as? TextView
    }
}
