/*
 * Lists the sections of a cover or template picker in a RecyclerView. Each row shows a title over
 * its own nested horizontal list of items. Template sections also get colour swatches, a page size
 * label and an orientation toggle. onBindViewHolder sets the row padding and calls bind, which
 * stores this adapter's listeners on the holder. The click handlers and BelvirixListListener
 * created in bind read those listeners later. Each bind of a template section also adds that
 * section and its option tab to the shared SlideUpShared lists, which BelvirixListListener reads
 * by index.
 */
package app.callbacks2

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.RecyclerView
import app.action.OrientationClickListener
import app.click.ClickActionListener
import app.control.DrawingResources.dimmedFreeVersionDrawable
import app.control.dp
import app.listener.SlideUpShared
import billing.TrialColorListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.publicdata.toHexColorString
import com.belvirix.flexcilnote.ui.publicdata.toSizeText

/**
 * The caller fills this list and is responsible for notifying the adapter of changes.
 */
class SectionAdapter(private val sectionType: SectionType, private val productListener: TrialColorListener, private val listener: SelectionController ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    val items = ArrayList<SectionItem>()

    /**
     * The constructor value is not kept as a property, and bind compares against ordinal instead.
     * So SECTION_TEMPLATE matches a sectionType of 2, not 1.
     */
    enum class SectionType(value: Int) {
        NONE(-1),
        SECTION_COVER(0),
        SECTION_TEMPLATE(1)

    }

    /**
     * Each view lookup may come back null if the layout lacks that id, which is why every use
     * below goes through safe calls.
     */
    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.section_title)
        val sectionView = itemView.findViewById<LinearLayout>(R.id.section_view)
        val itemList = itemView.findViewById<RecyclerView>(R.id.item_listview)
        val optionTab = itemView.findViewById<LinearLayout>(R.id.option_tab)
        val colorTab = itemView.findViewById<LinearLayout>(R.id.ll_template_color_tab)
        val sizeTab = itemView.findViewById<LinearLayout>(R.id.ll_template_size_tab)
        val sizeText = itemView.findViewById<TextView>(R.id.size_text)

        val orientationButton = itemView.findViewById<ImageButton>(R.id.template_orientation)
        /**
         * bind fills these three fields, and the click handlers and list callbacks read them back
         * from the holder.
         */
        var productListener: TrialColorListener? = null
        var sectionType: SectionType = SectionType.NONE
        var listener: SelectionController? = null

        fun bind(item: SectionItem, position: Int, sectionType: SectionType, productListener: TrialColorListener, listener: SelectionController, sectionItems: List<SectionItem>) {

            this.sectionType = sectionType
            this.productListener = productListener
            this.listener = listener

            // Holders are recycled, so every visible state is reset here before this row's values
            // are applied.
            titleView?.text = ""
            titleView?.visibility = View.VISIBLE
            sizeText?.text = ""
            optionTab?.visibility = View.GONE
            titleView?.text = item.name
            sectionView?.visibility = View.VISIBLE

            // A section whose name is exactly this literal keeps its list but shows no title.
            if(titleView?.text == "Premium Alert") {
                titleView?.visibility = View.GONE
            }

            // When u_2.g is true, a section that TemplateDataController reports as unavailable
            // gets a dimmed overlay on its list. Every other path clears the foreground so a
            // recycled row does not stay dimmed.
            if (u_2.g) {
                val isAvailable = TemplateDataController.isAvaiableSection(
                    this@SectionViewHolder.sectionType,
                    item.sectionId,
                    item.name
                )
                if (!isAvailable) {
                    itemList?.foreground = dimmedFreeVersionDrawable
                } else {
                    itemList?.foreground = null
                }
            } else {
                itemList?.foreground = null

            }

            // Nothing here removes entries from the shared lists, so each bind of a template row
            // appends again. A null optionTab adds to templateSections only, which shifts the
            // index pairing.
            if (item.sectionType == SectionType.SECTION_TEMPLATE.ordinal) {
                SlideUpShared.templateSections.add(item)
                if (optionTab != null) {
                    SlideUpShared.optionTabs.add(optionTab)
                }
                // The option tab is shown only for the section the selection controller accepts.
                if (listener.isSelectable(item.sectionId)) {
                    optionTab?.visibility = View.VISIBLE
                } else {
                    optionTab?.visibility = View.GONE
                }

                // Old swatches are removed first so that a rebound row does not pile up circles
                // from earlier binds.
                colorTab?.removeAllViews()
                val colors = TemplateDataController.getCategoryColors(item.sectionId)

                colors.forEach {
                    val cColor = it
                    val view = View(itemView.context)
                    val gd = GradientDrawable()
                    gd.shape = GradientDrawable.OVAL
                    // The stored colour value is turned into a hex string and then parsed into the
                    // colour int that the oval is filled with.
                    val hex = Color.parseColor(TemplateItem.Color.fromValue(cColor).toHexColorString())
                    gd.setColor(hex)

                    // Layer 0 is the filled oval and layer 1 draws the button frame drawable on
                    // top of it.
                    val backgroundLayrs = arrayOfNulls<Drawable>(2)
                    backgroundLayrs[0] = gd
                    backgroundLayrs[1] = itemView.context?.getDrawable(R.drawable.bg_template_color_btn)

                    val colorDrawable = LayerDrawable(backgroundLayrs)
                    view.background = colorDrawable
                    val selected = item.color == cColor
                    view.isSelected = selected
                    // The selected swatch is drawn a little larger, 58 against 52. These are raw
                    // pixel sizes, as is the 30 margin, because they are not converted with dp().
                    val size = if(selected) {
                        58
                    } else {
                        52
                    }

                    val params = LinearLayout.LayoutParams(size, size)
                    params.marginEnd = 30
                    view.layoutParams = params
                    // Mode 0 makes a tap report this colour value for the section through the
                    // holder's listener.
                    view.setOnClickListener(SectionClickHandler(cColor, 0, this, item))
                    colorTab?.addView(view)
                }

                sizeText?.text = NotePageConfigureItem.Size.fromValue(item.size).toSizeText()
                // Size taps go to ClickActionListener with code 4, and orientation taps go to
                // OrientationClickListener with code 3. Both are given this holder and the
                // section.
                sizeTab?.setOnClickListener(ClickActionListener(this, 4, item))
                // The orientation button appears selected only when the section is stored as
                // landscape.
                val selected = NotePageConfigureItem.Orientation.LANDSCAPE.value == item.orientation
                orientationButton?.setSelected(selected)
                orientationButton?.setOnClickListener(OrientationClickListener(item, 3, this))
            }
            // A section with null items has its adapter cleared, so no earlier list stays shown.
            if(item.items != null) {
                // Every bind builds a new inner adapter and listener, so nothing is carried over
                // from the row's previous section.
                val belvirixListAdapter = BelvirixListAdapter()
                val belvirixListListener = BelvirixListListener(this, item, this, sectionItems)


                belvirixListAdapter.helper = belvirixListListener

                itemList?.adapter = belvirixListAdapter
                belvirixListAdapter.submitList(item.items)
                belvirixListAdapter.notifyDataSetChanged()
            } else {
                itemList?.adapter = null
            }
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SectionViewHolder
        // The first row gets a 4 dp top gap and every later row gets 16 dp, applied before bind.
        if(position == 0) {
            viewHolder.sectionView?.setPadding(0, 4.dp(), 0, 0)
        } else {
            viewHolder.sectionView?.setPadding(0, 16.dp(), 0, 0)
        }

        // getOrNull skips the bind when position is past the end of items, leaving the holder as
        // it was.
        val item = items.getOrNull(position)
        item?.let {
            viewHolder.bind(it, position, sectionType, productListener, listener, items)
        }
    }

    /**
     * Every row inflates the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.filem_template_section_item, parent, false)
        return SectionViewHolder(itemView)
    }
}
