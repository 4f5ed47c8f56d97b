package common

import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import app.control.ViewMetrics
import app.pagestore.MarkerType

/** Sizes the editor lays selections, scraps and text boxes out with. */
object UIConstants {
    /** One thirtieth of the editor's width; set when a document opens. */
    @JvmField
    var unitSize: Float = 40f

    /** Horizontal padding of a text box's editing popup, as a share of the page width. */
    const val textBoxPaddingRatio: Float = 0.01f

    /** Vertical padding of a text box's editing popup, in pixels. */
    const val textBoxPaddingVertical: Float = 8f

    /** Used when no view reports its size. */
    val defaultScreenSize: Size get() = ViewMetrics.screenSize

    /** The marker frame of a scrap placed at the anchor, in page-width units. */
    fun defaultObjectRect(anchor: PointF, keepInBounds: Boolean, markerType: MarkerType): RectF =
        ViewMetrics.getMarkerRect(anchor, keepInBounds, markerType)
}
