/*
 * A corner size that returns the same value for any rectangle, with equality and hashing based
 * only on that value.
 */
package app.shape2;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.Arrays;

public final class FixedCornerSize implements CornerSize {
    public final float size;

    public FixedCornerSize(float size) {
        this.size = size;
    }

    @Override
    public final float getCornerSize(@NonNull RectF bounds) {
        return this.size;
    }

    @Override
    public final boolean equals(Object other) {
        // Float == makes two separate instances holding NaN unequal, though an instance still
        // equals itself.
        return this == other || ((other instanceof FixedCornerSize) && this.size == ((FixedCornerSize) other).size);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Float.valueOf(this.size)});
    }
}
