/*
 * Lists five connection states, each carrying an int code equal to its ordinal, from 0 for NONE to
 * 4. getEntries returns the entries list built once at load time, and the Companion instance has
 * no members.
 */
package app.network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum SconnState {
    NONE(0),
    ACTIVE(1),
    DISCONNECTED(2),
    EXPIRE_CAUSTION_DUETO_DISCONNECTED(3),
    EXPIRED_CONTENT_DUETO_DISCONNECTED(4);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    public static final ConnectionStateCompanion Companion = new ConnectionStateCompanion();
    private final int value;

    @NotNull
    public static EnumEntries<SconnState> getEntries() {
        return $ENTRIES;
    }

    SconnState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class ConnectionStateCompanion {
    }
}
