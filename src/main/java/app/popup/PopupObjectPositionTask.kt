package app.popup

import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateInterpolator

import app.control.ViewMetrics

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuContainerLayout

/**
 * Runnable that positions the object menu of a PopupObjectMenuContainerLayout
 * next to the selection and makes the container visible.
 *
 * The menu is right-aligned with the selection and placed above it when there is
 * room below the toolbar, otherwise below it when that fits on screen, otherwise
 * right under the toolbar. On run, the container's alpha is reset to 0, it is set
 * to VISIBLE, and then alpha is animated to 1 over 200ms with AccelerateInterpolator.
 */
class PopupObjectPositionTask(
    private val containerLayout: PopupObjectMenuContainerLayout,
    private val selRect: RectF,
    private val anchorX: Int
) : Runnable {
    private val animate: Boolean = true

    /**
     * Any change to the timing or placement here affects only the menu's position and fade-in. The
     * container is always made visible.
     */
    override fun run() {
        val layout = containerLayout
        val toolbarHeight = ViewMetrics.getPentoolbarHeight()
        val density = ViewMetrics.getDensity()
        val margin4px = 4f * density
        val margin10px = density * 10f
        // A width of zero or less means the menu has not been measured yet, so 100 density units
        // is used instead.
        var w = layout.objectMenuLayout?.getLayoutWidth() ?: 0
        if (w <= 0) {
            // Fall back to a default width when the menu has no width yet
            w = (ViewMetrics.getDensity() * 100f).toInt()
        }
        val h = layout.objectMenuLayout?.height ?: 0
        // Right-align horizontally with the selection
        selRect.left = selRect.right - w.toFloat() - ViewMetrics.getPopupMenuOffset()
        // Prefer above the selection, then below it, else just under the toolbar
        val above = selRect.top - h.toFloat()
        val y = if (above > toolbarHeight.toFloat()) {
            above - margin10px
        } else if (selRect.bottom + margin10px < ViewMetrics.getScreenSize().height) {
            selRect.bottom + margin10px
        } else {
            // In the last case the menu's top is placed one menu height below the toolbar, not at
            // the toolbar edge.
            toolbarHeight.toFloat() + h.toFloat()
        }
        val x = if (selRect.left + w.toFloat() < ViewMetrics.getScreenSize().width) selRect.left else selRect.right - w.toFloat()
        // The menu is kept left of anchorX by its width plus 4 density units. The min is applied
        // last, so it can still push finalX below 0.
        val finalX = minOf(anchorX - w - margin4px, maxOf(0f, x))
        // The menu's top is never placed above the toolbar height.
        val finalY = maxOf(toolbarHeight.toFloat(), y)
        val menuLayout = containerLayout.objectMenuLayout
        if (menuLayout != null) {
            menuLayout.setX(finalX)
            menuLayout.setY(finalY)
        }
        // Alpha is reset before the container becomes visible, so it never shows at full opacity
        // before the fade starts.
        containerLayout.alpha = 0f
        containerLayout.visibility = View.VISIBLE
        if (animate) {
            containerLayout.animate().alpha(1f).setDuration(200L)
                .setInterpolator(AccelerateInterpolator()).start()
        } else {
            containerLayout.alpha = 1f
        }
    }
}
