/*
 * Enum of four constants whose int codes run 0 to 3 in declaration order, read through getValue.
 * getEntries returns the Kotlin entries list, built once from values() when the class initializes.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnalyticsEvent {
    NAME_U(0),
    NAME_D(1),
    EXPIRE_REMAIN_U(2),
    EXPIRE_REMAIN_D(3);

    @NotNull
    private static final EnumEntries $ENTRIES;
    private final int value;

    static {
        AnalyticsEvent[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
    }

    @NotNull
    public static EnumEntries<AnalyticsEvent> getEntries() {
        return $ENTRIES;
    }

    AnalyticsEvent(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
