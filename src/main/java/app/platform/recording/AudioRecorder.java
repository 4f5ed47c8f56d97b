package app.platform.recording;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public final class AudioRecorder {
    public static final int defaultValue = 0;

    public RecordingListener listener;
    public long startTimeMillis;

    public MediaRecorder mediaRecorder = null;

    public File outputFile = null;

    @NotNull
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public long stopTimeMillis;

    @NotNull
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NotNull
    public final AtomicBoolean starting = new AtomicBoolean(false);

    /**
     * Written by RecordingConfigListener when the OS silences the capture client.
     */
    public boolean silenced = false;

}
