/*
 * Declares queries and toggles for the shuffle and repeat playback modes.
 */
package app.audio;

public interface PlaybackControls {
    boolean isShuffling();
    void toggleShuffle();
    boolean isRepeating();
    void toggleRepeat();
}
