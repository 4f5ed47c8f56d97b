/*
 * Builds the pages of a pen picker pager from PenManager's pen list, in list order. Each page is a
 * PenToolPageLayout holding up to seven PenToolPreviewView buttons. For each pen, instantiateItem
 * maps the pen type to an annotation category, caps ball-pen width, forces a solid line for
 * highlighters and passes these to setPenAppearance. Each button's click goes to
 * PopupMultiClickListener action 1 with its page, and that listener reads these values back from
 * the view.
 */
package app.popup

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextHighlightMenuPagerView
import geometry.ViewUtils
import writing.pen.PenManager

class PenToolPagerAdapter : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemContext = container.context
        val pageLayout =
            PenToolPageLayout(itemContext).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                // Horizontal page padding comes from the dimension resource, with 5 dp as the
                // fallback when no resources are reachable; toInt truncates it to whole pixels.
                val pagePadding = (container.context?.resources?.getDimension(R.dimen.popupmenu_padding_horz) ?: ViewUtils.dpToPx(container.context, 5)).toInt()
                setPadding(pagePadding, 0, pagePadding, 0)
                removeAllViews()
            }

        val buttonWidth = (pageLayout.context?.resources?.getDimension(R.dimen.popup_textmenu_button_width) ?: ViewUtils.dpToPx(pageLayout.context, 42)).toInt()
        val buttonHeight = (pageLayout.context?.resources?.getDimension(R.dimen.popup_textmenu_button_height) ?: ViewUtils.dpToPx(pageLayout.context, 32)).toInt()
        val verticalPadding = (pageLayout.context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_vert) ?: ViewUtils.dpToPx(pageLayout.context, 4)).toInt()
        val horizontalPadding= (pageLayout.context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_horz) ?: ViewUtils.dpToPx(pageLayout.context, 8)).toInt()
        // This one params object is assigned to every button on the page, so a change to it
        // affects all of them.
        val layoutParams = ViewGroup.MarginLayoutParams(buttonWidth, buttonHeight).apply {
            setMargins(0, 0, 0, 0)
        }

        // Pages hold consecutive slices of seven pens: with 17 pens, position 2 starts at 14 and
        // ends at min(21, 17) = 17, showing pens 14 to 16.
        val startIndex = position * PenToolPageLayout.defaultValue
        val endIndex = minOf(startIndex + PenToolPageLayout.defaultValue, PenManager.getPens().size)

        for (index in startIndex until endIndex) {
            // If the manager returns no pen for an index, the page stops there and holds fewer
            // buttons.
            val pentool = PenManager.getPenAt(index) ?: break
            val pentoolView =
                PenToolPreviewView(pageLayout.context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    setPadding(0, 0, 0, 0)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }

            val type: AnnotationType =
                when (pentool.getPenType()) {
                    // Both highlighter types count as highlighter, masking as masking, and every
                    // other pen type as ball pen.
                    PenType.highlighter, PenType.highlighter_squre -> AnnotationType.annotationHighlighter
                    PenType.masking -> AnnotationType.annotationMasking
                    else -> AnnotationType.annotationBallPen
                }

            val maxWidth =
                if (type == AnnotationType.annotationBallPen) {
                    // Ball-pen previews are capped at width 4, so 6.5 becomes 4.0 and 2.0 stays
                    // 2.0; other categories keep their full width.
                    kotlin.math.min(4.0f, pentool.getWidth())
                } else {
                    pentool.getWidth()
                }

            // Highlighters always preview as a solid line, whatever dash type is stored on the
            // pen.
            val dashType = if (pentool.getPenType() == PenType.highlighter || pentool.getPenType() == PenType.highlighter_squre) {
                    LineStyle.LINE.value
                } else {
                    pentool.getDashType()
                }

            // The index passed is the pen's position in the whole list, not on the page, so the
            // click listener can apply the right pen.
            pentoolView.setPenAppearance(index, type, dashType, maxWidth, pentool.getColor())
            pentoolView.layoutParams = layoutParams
            pentoolView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            pentoolView.setOnClickListener(PopupMultiClickListener(1, pageLayout))
            pageLayout.addView(pentoolView)
        }

        // Inject actionListener from Pager
        (container as? PopupTextHighlightMenuPagerView)?.let {
            // Only when the container is that pager type; otherwise the listener stays null, and a
            // click still applies the pen but notifies no one.
            pageLayout.actionListener = it.actionListener
        }

        container.addView(pageLayout)
        return pageLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getCount(): Int {
        val defaultValue = PenToolPageLayout.defaultValue
        // Ceiling division of the pen count by seven: 15 pens give 2 + 1 = 3 pages, 14 give 2, and
        // 0 give none.
        return PenManager.getPenCount() / defaultValue + (if (PenManager.getPenCount() % defaultValue != 0) 1 else 0)
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
     * so pen edits show up.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE
}
