/*
 * Supplies a corner size computed from a rectangle's bounds.
 */
package app.shape2;

import android.graphics.RectF;

import androidx.annotation.NonNull;

public interface CornerSize {

    float getCornerSize(@NonNull RectF rect);
}
