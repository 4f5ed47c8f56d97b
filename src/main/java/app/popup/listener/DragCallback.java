/*
 * Receives a drag's start and move points, then an end signal that carries no point.
 */
package app.popup.listener;

import android.graphics.PointF;

import org.jetbrains.annotations.NotNull;

public interface DragCallback {

    void onDragEnd();

    void onDragStart(@NotNull PointF pointFobj);

    void onDragMove(@NotNull PointF pointFobj);

}
