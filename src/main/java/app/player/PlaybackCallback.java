/*
 * Listener for a media player's events: play, stop, seek and progress positions, source changes
 * and item info updates.
 */
package app.player;

import com.google.android.gms.cloudmessaging.AudioNotice;

import org.jetbrains.annotations.NotNull;

public interface PlaybackCallback {
    void onInfoUpdate(@NotNull AudioNotice mediaItem);

    void onPlay();

    void onProgress(long position);

    void onSeek(long position);

    void onSourceChanged(String uri);

    void onStop();
}
