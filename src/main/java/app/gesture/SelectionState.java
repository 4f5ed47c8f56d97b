/*
 * Mutable record of a selection: a page index, an app.selection.IoCloser range, the collected
 * points and a rectangle. The accessors below expose the same fields under other names, and the
 * setters replace the stored references.
 */
package app.gesture;

import android.graphics.RectF;

import app.selection.IoCloser;

import org.jetbrains.annotations.NotNull;

public final class SelectionState {

    public int index;

    @NotNull
    public IoCloser ioCloser;

    @NotNull
    public final PointBounds points;

    @NotNull
    public RectF rect;

    public SelectionState() {
        // -1 marks that no page has been set yet.
        this.index = -1;
        this.ioCloser = new IoCloser();
        this.points = new PointBounds();
        this.rect = new RectF();
    }

    // Names the writing fragment's text recognisers use: the page, the text range and its bounds.

    public int getPageIndex() {
        return index;
    }

    public void setPageIndex(int pageIndex) {
        this.index = pageIndex;
    }

    @NotNull
    public IoCloser getStyle() {
        return ioCloser;
    }

    public void setStyle(@NotNull IoCloser range) {
        this.ioCloser = range;
    }

    /**
     * Returns the stored RectF itself, so changing it changes this state.
     */
    @NotNull
    public RectF getBounds() {
        return rect;
    }

    public void setBounds(@NotNull RectF bounds) {
        this.rect = bounds;
    }
}
