/*
 * Holds two points. The four-argument constructor also takes two arc points but stores only the
 * first and second.
 */
package app.drawing

import android.graphics.PointF

class PointPair {
  var firstPoint: PointF = PointF()
  var secondPoint: PointF = PointF()

  constructor(_firstPoint: PointF, _secondPoint: PointF) {
    firstPoint = _firstPoint
    secondPoint = _secondPoint
  }

  constructor(_firstPoint: PointF, _secondPoint: PointF, _firstArcPoint: PointF, _secondArcPoint: PointF) {
    firstPoint = _firstPoint
    secondPoint = _secondPoint
  }
}
