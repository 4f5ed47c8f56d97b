/*
 * Holds the data for a selection of drawn content: an overall bounding rectangle plus three
 * string-keyed maps of captured objects, with ShapeSnapshot recording one stroke's points, width,
 * origin and segments.
 */
package app.annotation.selection;

import android.graphics.PointF;
import android.graphics.RectF;

import android.util.ArrayMap;
import app.drawing.model.ShapeType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ShapeData {

    @NotNull
    public RectF bounds = new RectF();

    @NotNull
    public final ArrayMap<String, ShapeSnapshot> strokeMap = new ArrayMap<>();

    @NotNull
    public final ArrayMap<String, ImageObject> eraseMap = new ArrayMap<>();

    @NotNull
    public final ArrayMap<String, TextBoxObject> shapeMap = new ArrayMap<>();

    /**
     * Mutable per-stroke record; shapeType starts as the integer value of ShapeType.shape unless a
     * caller overwrites it.
     */
    public static final class ShapeSnapshot {
        public int pointCount;
        public double strokeWidth;

        @NotNull
        public final ArrayList<app.drawing2.StrokePoint> points = new ArrayList<>();

        @NotNull
        public PointF origin = new PointF();

        @NotNull
        public final ArrayList<PointF> segments = new ArrayList<>();
        public int shapeType = ShapeType.shape.getValue();
    }
}
