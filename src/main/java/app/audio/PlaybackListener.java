/*
 * Declares a playing-state query and callbacks for playback stopping and starting.
 */
package app.audio;

public interface PlaybackListener {
    boolean isPlaying();
    void onPlaybackStop();
    void onPlaybackStart();
}
