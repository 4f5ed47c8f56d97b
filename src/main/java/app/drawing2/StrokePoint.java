package app.drawing2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Point that also carries a stroke width, serialized as "width".
 */
public final class StrokePoint extends Point2 implements PointHolder {
    @Expose
    @SerializedName("width")
    private float width;

    public StrokePoint(float f, float f2, float f3) {
        super(f, f2);
        this.width = f3;
    }

    public StrokePoint() {
    }

    public final float getWidth() {
        return this.width;
    }

    public final void setWidth(float f) {
        this.width = f;
    }

    @Override
    public android.graphics.PointF point() {
        return new android.graphics.PointF(getX(), getY());
    }
}
