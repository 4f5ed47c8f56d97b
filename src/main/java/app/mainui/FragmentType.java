/*
 * Lists six main-screen fragments, each with an int value from 0 to 5 that equals its declaration
 * order.
 */
package app.mainui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum FragmentType {
    FRAGMENT_DOCS(0),
    FRAGMENT_TRASH(1),
    FRAGMENT_RECENT_FAVORITE(2),
    FRAGMENT_FILES(3),
    FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD(4),
    FRAGMENT_MYPAGE(5);
    
    /**
     * Built once from values(), so getEntries hands out the same EnumEntries list on each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int value;

    @NotNull
    public static EnumEntries<FragmentType> getEntries() {
        return $ENTRIES;
    }

    private FragmentType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
