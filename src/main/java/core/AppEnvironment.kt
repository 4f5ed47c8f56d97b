package core

import android.util.Size
import app.control.ViewMetrics

/** The screen the editor lays itself out for. */
object AppEnvironment {
    /** The screen orientation: 1 portrait, 2 landscape. */
    val layoutMode: Int get() = ViewMetrics.orientation

    val screenSize: Size get() = ViewMetrics.screenSize

    /** On a compact screen open popups would cover the split pane being resized, so they close. */
    fun shouldDismissOverlays(): Boolean = ViewMetrics.isCompactLayout()
}
