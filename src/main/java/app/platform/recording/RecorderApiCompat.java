/*
 * Wraps three platform calls: surface frame-rate hints, building a MediaRecorder with a Context,
 * and reading one rounded corner from window insets.
 */
package app.platform.recording;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public final class RecorderApiCompat {

    public static void setSurfaceFrameRate(SurfaceControl.Transaction transaction, SurfaceControl surface, float frameRate, int compatibility, int strategy) {
        transaction.setFrameRate(surface, frameRate, compatibility, strategy);
    }

    /**
     * AudioRecorder calls this when SDK_INT is at least S, in place of the no-argument
     * constructor.
     */
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }

    public static RoundedCorner getRoundedCorner(WindowInsets windowInsets) {
        // Returns null when the display has no rounded corner at the top-right position.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }
}
