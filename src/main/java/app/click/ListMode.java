/*
 * Two list modes, category and course; getEntries returns both constants in declaration order.
 */
package app.click;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ListMode {
    CATEGORY,
    COURSE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ListMode> getEntries() {
        return $ENTRIES;
    }
}
