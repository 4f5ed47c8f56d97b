/*
 * Records microphone audio to an MPEG-4 file and reports to an optional RecordingListener.
 * startRecording builds and starts a MediaRecorder, sets recording, registers a
 * RecordingConfigListener that updates silenced, and posts progressTask, which reposts itself on
 * the main looper every 100 ms while recording holds. stopRecording clears the flag, stops and
 * frees everything through release, then reports the file or the failure. The two atomic flags
 * stop a second start from running while one is under way and let only one stop proceed per
 * recording.
 */
package app.platform.recording;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cloudmessaging.AudioNotice;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public final class AudioRecorder {
    public static final int defaultValue = 0;

    /**
     * May be null; every call site checks it before reporting.
     */
    public RecordingListener listener;
    public long startTimeMillis;

    public MediaRecorder mediaRecorder = null;

    public File outputFile = null;

    /**
     * True only from a successful start until the first stop; progressTask and stopRecording both
     * depend on it.
     */
    @NotNull
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public long stopTimeMillis;

    @NotNull
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held only while startRecording runs, so an overlapping call returns instead of building a
     * second MediaRecorder.
     */
    @NotNull
    public final AtomicBoolean starting = new AtomicBoolean(false);

    /**
     * Written by RecordingConfigListener when the system reports the capture as silenced, and
     * reset to false at each successful start.
     */
    public boolean silenced = false;

    /** How often the elapsed time and input level are reported while recording. */
    private static final long PROGRESS_INTERVAL_MS = 100L;

    private RecordingConfigListener configListener = null;
    private AudioManager audioManager = null;
    /**
     * Starts at -1, so the first tick always counts as changed, because getMaxAmplitude does not
     * return negative values.
     */
    private int lastLevel = -1;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Read once so the null check and the amplitude read use the same recorder.
            MediaRecorder recorder = mediaRecorder;
            if (!recording.get() || recorder == null) {
                return;
            }
            int level = recorder.getMaxAmplitude();
            if (listener != null) {
                // Example: a start at 1000 ms and a tick at 1350 ms give 350; changed is true when
                // the level differs from the previous tick.
                listener.onProgress(System.currentTimeMillis() - startTimeMillis, level, level != lastLevel);
            }
            lastLevel = level;
            // Reposting keeps the loop going; the check at the top ends it once recording is
            // false, and stopRecording also removes the pending post.
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public boolean isRecording() {
        return recording.get();
    }

    /**
     * Starts capturing the microphone into outputPath (AAC in an MPEG-4 file) and watches whether
     * the system silences the capture. A failure is reported through onInfo and leaves the
     * recorder idle.
     */
    public void startRecording(Context context, String outputPath) {
        // A call while recording, or while another start holds the flag, returns with no effect;
        // the finally block clears the flag on every path past this check.
        if (recording.get() || !starting.compareAndSet(false, true)) {
            return;
        }
        try {
            outputFile = new File(outputPath);
            // From API level S onward the Context constructor is used through RecorderApiCompat;
            // older releases use the no-argument one.
            MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? RecorderApiCompat.createMediaRecorder(context) : new MediaRecorder();
            mediaRecorder = recorder;
            // MediaRecorder needs source, output format, encoder and output file set in this order
            // before prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            silenced = false;
            lastLevel = -1;
            startTimeMillis = System.currentTimeMillis();
            // Set only after start succeeds and before progressTask is posted, because the task
            // returns at once while this is false.
            recording.set(true);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                configListener = new RecordingConfigListener(this, context);
                // Recording-configuration callbacks arrive on the main looper through mainHandler.
                audioManager.registerAudioRecordingCallback(configListener, mainHandler);
            }
            mainHandler.post(progressTask);
        } catch (Exception e) {
            // Unregisters any callback and frees a partly built MediaRecorder so a later start
            // creates a new one.
            release();
            if (listener != null) {
                listener.onInfo(new AudioNotice(e.getMessage()));
            }
        } finally {
            starting.set(false);
        }
    }

    /**
     * Stops the capture and hands the finished file on: onFileReady, then onSegmentSaved with the
     * recorded length in milliseconds, then onStopped.
     */
    public void stopRecording() {
        // getAndSet lets only one caller through per recording; a stop while idle returns without
        // any callbacks.
        if (!recording.getAndSet(false)) {
            return;
        }
        mainHandler.removeCallbacks(progressTask);
        stopTimeMillis = System.currentTimeMillis();
        // Example: a start at 5000 ms and a stop at 12500 ms give 7500 ms, which is passed to
        // onSegmentSaved.
        long duration = stopTimeMillis - startTimeMillis;
        RuntimeException stopFailure = null;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid data; the failure is reported instead
            // of the file.
            stopFailure = e;
        }
        // Runs whether or not stop threw, so the recorder and the callback are freed in both
        // cases; onStopped follows either outcome.
        release();
        if (listener != null) {
            if (stopFailure == null) {
                listener.onFileReady(outputFile);
                listener.onSegmentSaved(outputFile, duration);
            } else {
                listener.onInfo(new AudioNotice(stopFailure.getMessage()));
            }
            listener.onStopped();
        }
    }

    private void release() {
        // Unregistering needs both references; all three are nulled afterwards, so a second call
        // does nothing.
        if (audioManager != null && configListener != null) {
            audioManager.unregisterAudioRecordingCallback(configListener);
        }
        configListener = null;
        audioManager = null;
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
