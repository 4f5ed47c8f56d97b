/*
 * Builds an edge path from one arc call and one straight line, both scaled by scale times size.
 */
package app.shape2;

import androidx.annotation.NonNull;
import com.google.android.material.shape.ShapePath;

public final class SemicircleEdgeTreatment extends EdgeTreatment {
    public final float direction;

    public SemicircleEdgeTreatment() {
        this.direction = -1.0f;
    }

    @Override
    public final void getEdgePath(float size, float scale, @NonNull ShapePath shapePath) {
        shapePath.addArc(scale * size, 180.0f, 90.0f);
        // Sin 90° is 1 and sin 0° is 0, so the line ends at (scale × size, 0); for example, size
        // 10 and scale 0.5 give (5, 0).
        double sin = Math.sin(Math.toRadians(90.0f));
        double scaleValue = scale;
        double sizeValue = size;
        shapePath.lineTo((float) (sin * scaleValue * sizeValue), (float) (Math.sin(Math.toRadians(0.0f)) * scaleValue * sizeValue));
    }
}
