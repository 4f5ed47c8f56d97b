/*
 * Adds a fixed offset to another corner size and clamps the result at zero. Nesting is flattened
 * at construction, so wrapped is never itself an OffsetCornerSize.
 */
package app.shape2;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.Arrays;

public final class OffsetCornerSize implements CornerSize {
    public final float offset;
    public final CornerSize wrapped;

    public OffsetCornerSize(float offset, @NonNull CornerSize cornerSize) {
        // Collapse nested offsets into a single one.
        while (cornerSize instanceof OffsetCornerSize) {
            // Example: offset 2 around (offset 3 around base) ends as offset 5 wrapping base
            // directly.
            offset += ((OffsetCornerSize) cornerSize).offset;
            cornerSize = ((OffsetCornerSize) cornerSize).wrapped;
        }
        this.wrapped = cornerSize;
        this.offset = offset;
    }

    @Override
    public final float getCornerSize(@NonNull RectF bounds) {
        // Example: a wrapped size of 4 with offset -6 gives -2, which is clamped to 0.
        return Math.max(0.0f, this.wrapped.getCornerSize(bounds) + this.offset);
    }

    @Override
    public final boolean equals(Object other) {
        // After flattening, chains built differently compare equal when their wrapped sizes match
        // and their summed offsets are exactly equal.
        return this == other || ((other instanceof OffsetCornerSize) && this.wrapped.equals(((OffsetCornerSize) other).wrapped) && this.offset == ((OffsetCornerSize) other).offset);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.wrapped, Float.valueOf(this.offset)});
    }
}
