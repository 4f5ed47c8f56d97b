/*
 * Chooses which part of a shape a color applies to, SHAPE_STROKE or SHAPE_FILL, with a Kotlin
 * entries list over both.
 */
package app.colorpicker;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ShapeColorTarget {
    SHAPE_STROKE,
    SHAPE_FILL;

    @NotNull
    public static EnumEntries<ShapeColorTarget> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
