/*
 * Adds a stroke width, serialized under "width", to the inherited coordinates. point() builds a
 * new PointF from those coordinates on every call, so a caller may change the result without
 * touching this stroke point.
 */
package app.drawing2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class StrokePoint extends PointData implements PointHolder {
    @Expose
    @SerializedName("width")
    private float width;

    public StrokePoint(float x, float y, float width) {
        super(x, y);
        this.width = width;
    }

    public StrokePoint() {
    }

    public final float getWidth() {
        return this.width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    @Override
    public android.graphics.PointF point() {
        return new android.graphics.PointF(getX(), getY());
    }
}
