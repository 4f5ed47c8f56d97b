package app.click;

import org.jetbrains.annotations.NotNull;

public enum ListMode {
    CATEGORY,
    COURSE;

    /**
     * Shared entry list built once from values() in declaration order.
     */
    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());

    @NotNull
    public static gl.a_2<ListMode> getEntries() {
        return $ENTRIES;
    }
}
