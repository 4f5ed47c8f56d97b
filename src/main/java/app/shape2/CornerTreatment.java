/*
 * Default corner path: a straight line of the given length along x, ignoring position and scale.
 */
package app.shape2;

import androidx.annotation.NonNull;
import com.google.android.material.shape.ShapePath;

public class CornerTreatment {
    public void getCornerPath(float length, float position, float scale, @NonNull ShapePath shapePath) {
        shapePath.lineTo(length, 0.0f);
    }
}
