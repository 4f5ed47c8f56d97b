/*
 * Mutable pair of floats, top and bottom, with value equality; toString labels it
 * RecyclerViewScrollArea.
 */
package app.callbacks2;

import org.jetbrains.annotations.NotNull;

public final class ScrollArea {
    public float bottom;
    public float top;

    /**
     * Both edges start at 0 until they are assigned.
     */
    public ScrollArea() {
        this.top = 0.0f;
        this.bottom = 0.0f;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScrollArea)) {
            return false;
        }
        ScrollArea scrollArea = (ScrollArea) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which differs
        // from the == operator.
        if (Float.compare(this.top, scrollArea.top) == 0 && Float.compare(this.bottom, scrollArea.bottom) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equivalent to 31 * hash(top) + hash(bottom), so two areas that are equal also hash
        // alike.
        return Float.hashCode(this.bottom) + (Float.hashCode(this.top) * 31);
    }

    @Override
    @NotNull
    public final String toString() {
        return "RecyclerViewScrollArea(top=" + this.top + ", bottom=" + this.bottom + ")";
    }

    public ScrollArea(float top, float bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
