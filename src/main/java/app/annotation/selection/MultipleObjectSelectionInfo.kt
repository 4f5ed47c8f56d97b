/*
 * Summarises a multi-object selection: filtering choice, contained types, object count, base
 * colors and shape settings.
 */
package app.annotation.selection

import app.drawing.model.AnnotationType

data class MultipleObjectSelectionInfo(
    val useFiltering: Boolean,
    val containObjectTypes: List<AnnotationType>,
    val filteringObjectTypes: Set<Int>,
    val activeObjectCount: Int,
    val basePathColor: Int?,
    val baseFillColor: Int?,
    val isFountain: Boolean,
    val shapeType: Int?
)
