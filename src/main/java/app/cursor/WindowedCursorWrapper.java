/*
 * Wraps a cursor and digs through up to ten CursorWrapper layers to the AbstractWindowedCursor
 * beneath. The CrossProcessCursor window calls and getWrappedCursor are then served by that inner
 * cursor, while the other Cursor calls go through the wrapper chain passed in.
 */
package app.cursor;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import androidx.annotation.NonNull;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public final class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor {
    public final AbstractWindowedCursor windowedCursor;

    public WindowedCursorWrapper(@NonNull Cursor cursor) {
        super(cursor);
        Cursor currentCursor = cursor;
        // Unwrap at most 10 wrapper layers to reach the windowed cursor.
        int i = 0;
        // A WindowedCursorWrapper passed in also unwraps here, through its own getWrappedCursor,
        // straight to its windowed cursor. A cursor that is already windowed skips the loop.
        while (i < 10 && (currentCursor instanceof CursorWrapper)) {
            currentCursor = ((CursorWrapper) currentCursor).getWrappedCursor();
            i++;
        }
        // Eleven or more wrapper layers, or a base cursor that is not windowed, end here with the
        // exception.
        if (!(currentCursor instanceof AbstractWindowedCursor)) {
            throw new IllegalArgumentException("Unknown type: " + currentCursor.getClass().getName());
        }
        this.windowedCursor = (AbstractWindowedCursor) currentCursor;
    }

    @Override
    public final void fillWindow(int position, @NonNull CursorWindow window) {
        this.windowedCursor.fillWindow(position, window);
    }

    @Override
    @ResultIgnorabilityUnspecified
    public final CursorWindow getWindow() {
        return this.windowedCursor.getWindow();
    }

    @Override
    @NonNull
    public final Cursor getWrappedCursor() {
        return this.windowedCursor;
    }

    @Override
    @ResultIgnorabilityUnspecified
    public final boolean onMove(int oldPosition, int newPosition) {
        return this.windowedCursor.onMove(oldPosition, newPosition);
    }
}
