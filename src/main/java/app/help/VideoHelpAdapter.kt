/*
 * Shows video help sections in a RecyclerView, one item per entry in
 * SupportLinks.VideoHelpSections. Each item is inflated from the section layout, which holds a
 * title and an items container.
 */
package app.help

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

class VideoHelpAdapter(context: Context, layoutManager: GridLayoutManager) :
    RecyclerView.Adapter<VideoHelpAdapter.SectionViewHolder>() {

    override fun getItemCount(): Int {
        return SupportLinks.VideoHelpSections.size
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        // An entry that is not a VideoHelpSection, or a position past the list end, leaves the
        // holder unbound.
        val section = SupportLinks.VideoHelpSections.getOrNull(position) as? VideoHelpSection ?: return

        holder.titleView?.setText(section.titleTextRes)

        // Views from an earlier bind are cleared because holders are recycled.
        holder.itemsContainer?.removeAllViews()

        for (j in section.helpItems!!.indices) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.help_video_section_list, parent, false)
        return SectionViewHolder(view)
    }

    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The safe casts turn a missing or differently typed view into null, so binding uses ?.
         * calls.
         */
        val titleView: TextView? = itemView.findViewById<View>(R.id.id_help_section_title) as? TextView
        val itemsContainer: ViewGroup? = itemView.findViewById<View>(R.id.id_help_items_container) as? ViewGroup

        init {
            // Children are clipped to the container's outline and bounds.
            itemsContainer?.clipToOutline = true
            itemsContainer?.clipChildren = true
        }
    }
}
