/*
 * Collects PointF samples in points and derives geometry from them: a bounding rectangle computed
 * anew on each call, and the first and last points. Several methods return the same results under
 * other names. No method here writes the bounds field; getBounds and bounds() compute a fresh
 * rectangle instead of returning it.
 */
package app.gesture;

import util.ListUtils;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public final class PointBounds {

    @NotNull
    public final ArrayList<PointF> points = new ArrayList<>();

    @NotNull
    public final RectF bounds = new RectF();

    public PointBounds() {
        new PointF();
        new PointF();
        new RectF();
    }

    /** Returns the smallest rectangle that contains every stored point. */
    @NotNull
    public final RectF getBoundingRect() {
        ArrayList pointList = this.points;
        if (pointList.size() < 0) {
            return new RectF();
        }
        // When ListUtils.first yields null, as for an empty list, an empty RectF is returned.
        PointF firstPoint = (PointF) ListUtils.first(pointList);
        if (firstPoint == null) {
            return new RectF();
        }
        float x = firstPoint.x;
        float y = firstPoint.y;
        // Seeding with the first point keeps the origin out: points (10,20) and (30,5) give
        // (10,5,30,20), where a start at (0,0,0,0) would give (0,0,30,20).
        RectF rectF = new RectF(x, y, x, y);
        Iterator it = pointList.iterator();
        while (it.hasNext()) {
            PointF point = (PointF) it.next();
            rectF.union(point.x, point.y);
        }
        return rectF;
    }

    @NotNull
    public final PointF getFirstPoint() {
        PointF pointF = ListUtils.first(this.points);
        // Falls back to a new point at (0,0) when ListUtils yields null, so callers never receive
        // null.
        return pointF == null ? new PointF(0.0f, 0.0f) : pointF;
    }

    @NotNull
    public final PointF getLastPoint() {
        PointF pointF = ListUtils.last(this.points);
        return pointF == null ? new PointF(0.0f, 0.0f) : pointF;
    }

    // The names the editor's gesture code calls these by.
    @NotNull
    public final PointF firstPoint() {
        return getFirstPoint();
    }

    @NotNull
    public final PointF lastPoint() {
        return getLastPoint();
    }

    @NotNull
    public final RectF bounds() {
        return getBoundingRect();
    }

    @NotNull
    public final RectF getBounds() {
        return getBoundingRect();
    }

    /** The bounds of the points: [getBoundingRect] under the name the text recogniser uses. */
    @NotNull
    public final RectF calculateBounds() {
        return getBoundingRect();
    }
}
