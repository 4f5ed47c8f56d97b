/*
 * One path step: segment type, target point and two optional control points.
 */
package app.drawing

import android.graphics.PointF

class PathSegment(
  val segmentType: SegmentType,
  val control1: PointF?,
  val targetPoint: PointF,
  val control2: PointF?
)
