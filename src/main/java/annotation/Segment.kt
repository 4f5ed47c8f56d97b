package annotation

import android.graphics.PointF

/**
 * Two endpoints stored as given, not copied, so moving either PointF moves the segment.
 */
class Segment {
    /** First point.  */
    var firstPoint: PointF = PointF()

    /** Second point.  */
    var secondPoint: PointF = PointF()

    /**
     * Ctor for Segment
     *
     * @param _firstPoint  First point
     * @param _secondPoint Second point
     */
    constructor(_firstPoint: PointF, _secondPoint: PointF) {
        this.firstPoint = _firstPoint
        this.secondPoint = _secondPoint
    }

    /**
     * Ctor for Segment
     *
     * @param _firstPoint     First point
     * @param _secondPoint    Second point
     * @param _firstArcPoint  First arc point, not stored
     * @param _secondArcPoint Second arc point, not stored
     */
    constructor(
        _firstPoint: PointF,
        _secondPoint: PointF,
        _firstArcPoint: PointF,
        _secondArcPoint: PointF
    ) {
        // The arc points are accepted only so callers can pass them. They are dropped, and the
        // result matches the two-point constructor.
        this.firstPoint = _firstPoint
        this.secondPoint = _secondPoint
    }
}
