/*
 * Static wrappers that each forward to exactly one platform call, covering view transition
 * visibility, notification delegates, surface visibility, service binding, window insets,
 * magnifier size, TLS session tickets and a text cursor drawable.
 */
package app.platform.recording;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Magnifier;

import app.editing.TextBoxEditText;

import com.belvirix.flexcilnote.edu.R;

import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

public final class WindowApiCompat {

    public static void applyTransitionVisibility(int visibility, View view) {
        view.setTransitionVisibility(visibility);
    }

    public static void disableNotificationDelegate(NotificationManager notificationManager) {
        // Passing null clears any delegate set before.
        notificationManager.setNotificationDelegate(null);
    }

    /**
     * Only queued on the transaction; the surface shows or hides once the transaction is applied.
     */
    public static void setSurfaceVisibility(SurfaceControl.Transaction transaction, SurfaceControl surface, boolean visible) {
        transaction.setVisibility(surface, visible);
    }

    /**
     * The parameter order differs from Context.bindService, which takes intent, flags, executor
     * and connection; the boolean is the bind result, and the connection's callbacks run on
     * executor.
     */
    public static boolean bindServiceCompat(int flags, Context context, Intent intent, ServiceConnection serviceConnection, Executor executor) {
        return context.bindService(intent, flags, executor, serviceConnection);
    }

    public static void setTappableInsets(WindowInsets.Builder builder, Insets tappable) {
        builder.setTappableElementInsets(tappable);
    }

    public static void setGestureInsets(WindowInsets.Builder builder, Insets gestures) {
        builder.setSystemGestureInsets(gestures);
    }

    public static void setMagnifierSize(Magnifier.Builder builder) {
        // Width 250 and height 300, in pixels, for every magnifier built through this method.
        builder.setSize(250, 300);
    }

    public static void enableSessionTickets(SSLSocket sslSocket) {
        // Tickets are always switched on here; no method in this class turns them off.
        SSLSockets.setUseSessionTickets(sslSocket, true);
    }

    public static void applyCursorDrawable(TextBoxEditText editText) {
        editText.setTextCursorDrawable(R.drawable.edittext_cursor_drawable);
    }
}
