/*
 * The three states a player can be in: stopped, playing or paused.
 */
package app.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum PlaybackState {
    STOPPED,
    PLAYING,
    PAUSED;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<PlaybackState> getEntries() {
        return entries;
    }
}
