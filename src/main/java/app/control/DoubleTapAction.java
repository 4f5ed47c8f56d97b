/*
 * Three states of a double-tap gesture: none, starting and performed; getEntries returns a
 * read-only Kotlin entries list built once from values() in declaration order.
 */
package app.control;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum DoubleTapAction {
    ACTION_NONE,
    DOUBLETAP_ACTION_STARTING,
    DOUBLETAP_ACTION_PERFORMED;

    private static final EnumEntries<DoubleTapAction> entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    @NotNull
    public static EnumEntries<DoubleTapAction> getEntries() {
        return entries;
    }
}
