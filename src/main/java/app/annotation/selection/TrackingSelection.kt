/*
 * A SelectionBox that passes its other arguments through unchanged and also keeps the given
 * tracking points.
 */
package app.annotation.selection

import android.graphics.PointF
import android.graphics.RectF

/**
 * Extended selection box for tracking annotations.
 * Contains additional tracking points.
 */
class TrackingSelection(
    documentKey: String,
    pageNumber: Int,
    pageScale: Float,
    trackingPoints: ArrayList<PointF>,
    boundary: RectF,
    borderWidth: Float,
    annotations: ArrayList<annotation.TypedAnnotation>,
    selectedObjectTypes: ArrayList<app.drawing.model.AnnotationType>
) : SelectionBox(
    documentKey, pageNumber, pageScale,
    boundary, borderWidth, annotations, selectedObjectTypes
) {
    /**
     * This is the caller's list object, so later changes to it show here.
     */
    val trackingPoints: List<PointF> = trackingPoints
}
