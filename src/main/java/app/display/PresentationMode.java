/*
 * Two display modes, each with a fixed int code that equals its ordinal (MIRRORING 0, PRESENTATION
 * 1); getEntries lists them in declaration order.
 */
package app.display;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum PresentationMode {
    MIRRORING(0),
    PRESENTATION(1);

    private static final EnumEntries<PresentationMode> entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    PresentationMode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<PresentationMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
