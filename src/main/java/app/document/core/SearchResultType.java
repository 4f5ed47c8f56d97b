package app.document.core;

import org.jetbrains.annotations.NotNull;

/**
 * Unknown is the first constant, so its ordinal is 0.
 */
public enum SearchResultType {
    Unknown,
    PdfText,
    PdfAnnotation,
    BelvirixObject;
    
    private static final gl.a_2<SearchResultType> $ENTRIES = gl.b_2.a(values());

    @NotNull
    public static gl.a_2<SearchResultType> getEntries() {
        return $ENTRIES;
    }
}
