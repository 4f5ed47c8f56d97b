/*
 * Three DEX modes, each carrying a fixed int code (0, 1, 2) read through getValue; getEntries
 * returns the Kotlin entries list built once from values() in declaration order.
 */
package app.control;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum DexMode {
    NONE(0),
    NEW_DEX_MODE(1),
    CLASSIC_DEX_MODE(2);

    private static final EnumEntries<DexMode> entries;
    private final int value;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    DexMode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<DexMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return this.value;
    }
}
