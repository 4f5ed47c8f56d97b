/*
 * Holds a mutable Handler in a public field that stays null until it is assigned.
 */
package geometry;

import android.os.Handler;

import java.lang.ref.WeakReference;

public final class HandlerHolder {
    public Handler handler;

    public HandlerHolder() {
        new WeakReference<>(null);
    }
}
