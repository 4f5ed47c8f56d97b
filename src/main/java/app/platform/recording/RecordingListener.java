/*
 * Receives AudioRecorder's reports: progress ticks, the finished file and its duration, notices on
 * failure, and the end of each stop.
 */
package app.platform.recording;

import com.google.android.gms.cloudmessaging.AudioNotice;

import java.io.File;

public interface RecordingListener {
    void onFileReady(File file);

    void onInfo(AudioNotice info);

    void onProgress(long duration, int level, boolean changed);

    void onSegmentSaved(File file, long duration);

    void onStopped();
}
