/*
 * Supplies a RecyclerView decoration that paints one divider beneath the items, using a separator
 * color resource and a stroke width given in density-independent units.
 */
package app.purchase.store

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R

// Draws a vertical separator line through the middle of the list once it has at least two children.
class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    init {
        paint.color = ContextCompat.getColor(context, R.color.color_template_section_bottom_seperator)
        // This is 0.5 dp, so at density 2.0 the stroke is 1 px wide.
        paint.strokeWidth = 0.5f * context.resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.childCount < 2) return

        val width = parent.width
        val top = parent.paddingTop.toFloat()
        val bottom = (parent.height - parent.paddingBottom).toFloat()

        // Uses half the full view width and ignores horizontal padding, so a 1080 px wide list
        // draws its line at x = 540.
        val centerX = width / 2.0f

        canvas.drawLine(centerX, top, centerX, bottom, paint)
    }
}
