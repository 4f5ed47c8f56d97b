/*
 * Kinds of search result, with Unknown first; getEntries returns all four constants in declaration
 * order from a list built once.
 */
package app.document.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum SearchResultType {
    Unknown,
    PdfText,
    PdfAnnotation,
    BelvirixObject;
    
    private static final EnumEntries<SearchResultType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SearchResultType> getEntries() {
        return $ENTRIES;
    }
}
