package app.gesture;

import android.graphics.RectF;

import common.IoCloser;

import org.jetbrains.annotations.NotNull;

public final class SelectionState {

    /**
     * -1 means no index is chosen yet; the constructor sets it.
     */
    public int index;

    @NotNull
    public IoCloser ioCloser;

    @NotNull
    public final PointBounds points;

    @NotNull
    public RectF rect;

    /**
     * Every field starts non-null so callers can use it without checks.
     */
    public SelectionState() {
        this.index = -1;
        this.ioCloser = new IoCloser();
        this.points = new PointBounds();
        this.rect = new RectF();
    }
}
