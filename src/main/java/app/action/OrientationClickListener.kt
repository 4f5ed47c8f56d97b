package app.action

import android.view.View
import app.callbacks2.SectionAdapter
import app.callbacks2.SectionItem
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem

/**
 * Orientation button of a template section, chosen by [kind]: 3 flips the section's orientation
 * between portrait and landscape and hands the new one to the section's selection controller,
 * which picks the matching template.
 */
class OrientationClickListener(
    private val item: SectionItem,
    private val kind: Int,
    private val holder: SectionAdapter.SectionViewHolder,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            3 -> {
                val landscape = NotePageConfigureItem.Orientation.LANDSCAPE.value
                val flipped = if (item.orientation == landscape) {
                    NotePageConfigureItem.Orientation.PORTRAIT.value
                } else {
                    landscape
                }
                holder.listener?.onItemStateChanged(item, flipped)
            }
        }
    }
}
