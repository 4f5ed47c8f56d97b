/*
 * Enumerates three navigation view kinds and exposes them as Kotlin EnumEntries.
 */
package app.popup.listener;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum NavigationViewType {
    NONE,
    MAINVIEW,
    POPUPVIEW;

    @NotNull
    public static EnumEntries<NavigationViewType> getEntries() {
        return entries;
    }

    /**
     * Built once from values() when the class loads, so getEntries returns the same list on every
     * call.
     */
    private static final EnumEntries<NavigationViewType> entries = EnumEntriesKt.enumEntries(values());
}
