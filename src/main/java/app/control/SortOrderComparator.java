/*
 * Comparator whose rule is fixed by the mode given at construction; every mode sorts in descending
 * order, returning 1 when the first argument's value is smaller, so larger coordinates come first.
 */
package app.control;

import android.graphics.PointF;

import java.util.Comparator;

import le.BaseShape;

/**
 * Mode 1 and 2 compare points by y and x, any other mode (3 is used) compares text rows
 * (le.BaseShape) by position.
 */
public final class SortOrderComparator implements Comparator {

    public final int mode;

    public SortOrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int sign = 1;
        switch (this.mode) {
            case 1:
                // Example: y values 10 and 20 give 1, so the point at y 20 sorts before the one at
                // y 10.
                return ((PointF) o1).y < ((PointF) o2).y ? 1 : ((PointF) o1).y > ((PointF) o2).y ? -1 : 0;
            case 2:
                return ((PointF) o1).x < ((PointF) o2).x ? 1 : ((PointF) o1).x > ((PointF) o2).x ? -1 : 0;
            default:
                BaseShape textBlock = (BaseShape) o1;
                BaseShape textBlock2 = (BaseShape) o2;
                // Tops within 5 units count as one line: tops 100 and 103 give a gap of 3, so left
                // edges decide, and the block at left 80 sorts before the one at left 50.
                float topGap = Math.abs(textBlock.bounds.top - textBlock2.bounds.top);
                int order;
                // Blocks on nearly the same line are ordered by their left edge.
                if (topGap < 5.0f) {
                    float left = textBlock.bounds.left;
                    float otherLeft = textBlock2.bounds.left;
                    order = left < otherLeft ? 1 : left > otherLeft ? -1 : 0;
                } else {
                    float top = textBlock.bounds.top;
                    float otherTop = textBlock2.bounds.top;
                    order = top < otherTop ? 1 : top > otherTop ? -1 : 0;
                }
                // order is already -1, 0 or 1, so these steps return it unchanged.
                if (order == 0) {
                    return 0;
                }
                if (order != 1) {
                    sign = -1;
                }
                return sign;
        }
    }
}
