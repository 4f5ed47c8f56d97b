/*
 * Single-method callback that receives a progress value as a float.
 */
package app.recording.listener;

public interface ProgressListener {
    void onProgress(float progress);
}
