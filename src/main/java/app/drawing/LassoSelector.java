/*
 * Holds the lasso's touch points and its drawing paint, set up here as a half-transparent,
 * anti-aliased fill whose stroke width is one density unit. scalePoints reads the shared points
 * list without changing it and maps the newest points back to unscaled coordinates.
 */
package app.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import app.control.ViewMetrics;
import geometry.PathBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

public final class LassoSelector {
    @NotNull
    public final Paint paint = new Paint();
    @NotNull
    public final PathBuilder helper = new PathBuilder();
    @NotNull
    public final ArrayList<PointF> points = new ArrayList<>();
    public boolean highlighted;

    {
        paint.setColor(Color.argb(0.5f, 0.8f, 0.8f, 1.0f));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ViewMetrics.density);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns null when there are no points; otherwise returns up to count of the newest points,
     * each divided by scale. count is at least 1, and a null scale means 1. With count 1 or a
     * single point, only the last point comes back. With count 2 or exactly two points, the last
     * two come back oldest first. Otherwise the points come back newest first. Example: points
     * (2,4),(6,8),(10,12) with scale 2 give (3,4),(5,6) for count 2 and (5,6),(3,4),(1,2) for
     * count 5.
     */
    public final ArrayList<PointF> scalePoints(int minCount, Float sc) {
        ArrayList<PointF> points = this.points;
        if (points.size() <= 0) {
            return null;
        }

        int count = Math.max(1, minCount);
        float scale = sc != null ? sc : 1.0F;
        ArrayList<PointF> scaledPoints = new ArrayList<>();
        if (points.size() == 1 || count == 1) {
            int last = CollectionsKt.getLastIndex(points);
            scaledPoints.add(new PointF(points.get(last).x / scale, points.get(last).y / scale));
            return scaledPoints;
        }

        if (points.size() == 2 || count == 2) {
            int last = CollectionsKt.getLastIndex(points);
            scaledPoints.add(new PointF(points.get(last - 1).x / scale, points.get(last - 1).y / scale));
            scaledPoints.add(new PointF(points.get(last).x / scale, points.get(last).y / scale));
            return scaledPoints;
        }

        // Takes at most count points from the reordered list.
        Iterator iterator = CollectionsKt.reversed(points).iterator();
        int taken = 0;
        do {
            if (!iterator.hasNext()) {
                return scaledPoints;
            }
            PointF point = (PointF) iterator.next();
            scaledPoints.add(new PointF(point.x / scale, point.y / scale));
        } while (count > ++taken);
        return scaledPoints;
    }
}
