package geometry;

import android.graphics.Path;
import android.graphics.PointF;

import app.drawing2.PointData;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a list of points into one Path drawn at the given stroke width: the area a stroke of that
 * half-width covers along the polyline, used to build the hit regions of drawn objects.
 */
public class PathBuilder {
    /** The outline traced so far, as a lasso is drawn. */
    @NotNull
    public Path path = new Path();
    public float strokeWidth;

    /** Starts the traced outline at [point]. */
    public void start(@NotNull PointF point) {
        path.moveTo(point.x, point.y);
    }

    /**
     * Continues the outline towards [end], smoothed: a quadratic curve through [control] to the
     * midpoint of control and end; [prev] is where the outline already stands.
     */
    public void addSegment(@NotNull PointF prev, @NotNull PointF control, @NotNull PointF end) {
        if (path.isEmpty()) {
            path.moveTo(prev.x, prev.y);
        }
        path.quadTo(control.x, control.y, (control.x + end.x) / 2f, (control.y + end.y) / 2f);
    }

    public Path buildPath(@NotNull ArrayList points, float width) {
        Path path = new Path();
        PointF prev = null;
        for (Object item : points) {
            PointF pt = toPointF(item);
            if (pt == null) {
                continue;
            }
            // A circle at every point gives the round caps and joins.
            path.addCircle(pt.x, pt.y, width, Path.Direction.CW);
            if (prev != null) {
                float dx = pt.x - prev.x;
                float dy = pt.y - prev.y;
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                if (len > 0f) {
                    // The segment's band: the two ends pushed out by width along the normal, wound
                    // clockwise like the circles so that overlaps add up instead of cancelling.
                    float nx = dy / len * width;
                    float ny = -dx / len * width;
                    path.moveTo(prev.x + nx, prev.y + ny);
                    path.lineTo(pt.x + nx, pt.y + ny);
                    path.lineTo(pt.x - nx, pt.y - ny);
                    path.lineTo(prev.x - nx, prev.y - ny);
                    path.close();
                }
            }
            prev = pt;
        }
        return path;
    }

    private static PointF toPointF(Object item) {
        if (item instanceof PointF) {
            return (PointF) item;
        }
        if (item instanceof PointData) {
            return ((PointData) item).toPointF();
        }
        return null;
    }
}
