/*
 * Contract for drawing strokes, points and bitmaps. Each drawing method takes a color, a width, an
 * alpha and a preview flag, and setAdapterListener registers an ActionCallback.
 */
package app.drawing3;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

import common.ActionCallback;

public interface StrokeRenderer {
    void addPoint(PointF point, int color, float width, float alpha, boolean preview);

    void addStroke(FrameLayout container, PointF point, int color, int style, float width, float alpha, boolean preview);

    void drawBitmap(Bitmap bitmap, PointF point, int color, float width, float alpha, boolean preview);

    void drawPoint(int color, int style, float width, float alpha, boolean preview);

    void setAdapterListener(@NotNull ActionCallback callback);
}
