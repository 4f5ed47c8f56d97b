/*
 * Value record of a raw point, its scaled counterpart and a raw-origin flag.
 */
package geometry

import app.drawing2.StrokePoint

data class SplitBezierMakerPointInfo(
  val rawPoint: StrokePoint,
  val isOriginalRawPoint: Boolean,
  val scaledPoint: StrokePoint,
)
