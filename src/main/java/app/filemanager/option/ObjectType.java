/*
 * Two constants starting with codes 1 and 2. Unlike the other option enums here, the code can be
 * reassigned at run time. Entries and an empty Companion are set up at class load.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ObjectType {
    MAINTEXT(1),
    TEXTBOX(2);


    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private int value;

    static {
        ObjectType[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<ObjectType> getEntries() {
        return $ENTRIES;
    }

    ObjectType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Enum constants are single shared instances, so a new value is seen everywhere that constant
     * is used for the rest of the process.
     */
    public final void setValue(int value) {
        this.value = value;
    }

    public static final class Companion {
    }
}
