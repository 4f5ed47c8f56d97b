package app.drawing

import android.graphics.Paint
import annotation.Shape

/**
 * Base of the free-hand pen tools: each names the stroke it builds and, if it has one, the paint
 * it styles that stroke with.
 */
abstract class StrokeBase : DrawingObject() {

    /** The stroke being drawn; handed out as the tool's path info. */
    abstract val strokeModel: Shape

    /** The tool's own paint, or null when the caller's paint is used. */
    open val stylePaint: Paint?
        get() = null

    override fun getPathInfo(): Shape = strokeModel

    override fun getPaint(): Paint? = stylePaint
}
