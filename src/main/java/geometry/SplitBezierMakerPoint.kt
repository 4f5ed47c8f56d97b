/*
 * Pairs a stroke point in raw coordinates with its scaled copy and a PointType, and converts them
 * into SplitBezierMakerPointInfo records.
 */
package geometry

import app.drawing2.StrokePoint

class SplitBezierMakerPoint(
  val rawPoint: StrokePoint,
  val scaledPoint: StrokePoint,
  val type: PointType
) {

  /**
   * Only PointType.RAW_POINT sets the original-raw-point flag.
   */
  fun toPointInfo(): SplitBezierMakerPointInfo =
    SplitBezierMakerPointInfo(
      rawPoint,
      type == PointType.RAW_POINT,
      scaledPoint
    )

  /**
   * Replaces both points with scaledBezier.nearestPoint for the scaled point, dividing by scale
   * for raw coordinates: scale 2 and (10, 6) give raw (5, 3). Each point keeps its own width.
   */
  fun toScaledPoint(
    scaledBezier: CubicBezier,
    scale: Float
  ): SplitBezierMakerPointInfo {
    val p0 = scaledBezier.nearestPoint(scaledPoint.toPointF())
    return SplitBezierMakerPointInfo(
      rawPoint = StrokePoint(
        p0.x / scale,
        p0.y / scale,
        rawPoint.width
      ),
      isOriginalRawPoint = false,
      scaledPoint = StrokePoint(
        p0.x,
        p0.y,
        scaledPoint.width,
      )
    )
  }

}
