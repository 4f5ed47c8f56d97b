/*
 * Base for edge path generators; SemicircleEdgeTreatment overrides getEdgePath.
 */
package app.shape2;

import androidx.annotation.NonNull;
import com.google.android.material.shape.ShapePath;

public class EdgeTreatment {
    public void getEdgePath(float size, float scale, @NonNull ShapePath shapePath) {
        throw null;
    }
}
