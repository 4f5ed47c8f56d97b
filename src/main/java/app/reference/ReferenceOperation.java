/*
 * Two operations: adding an object together with its reference, or removing it. getEntries returns
 * a single list of the constants, built once when the enum class loads.
 */
package app.reference;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ReferenceOperation {
    ADDOBJECT_WITH_REFERENCE,
    REMOVEOBJECT_WITH_REFERENCE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ReferenceOperation> getEntries() {
        return entries;
    }
}
