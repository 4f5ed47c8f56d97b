/*
 * Error categories, each carrying an int code read through getValue. The codes aren't in
 * declaration order, because 950 to 952 come before 910 and 911, so ordinal() and getValue()
 * differ. For example, DMC_EXIST_TOKEN is ordinal 7 but code 952.
 */
package app.errors;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ErrorCode {
    UNKNOWN(0),
    NOT_INITIALZED(1),
    EMPTY_DATA(2),
    API_RESULT_FAILED(3),
    NEED_LOGININFO(4),
    DMC_NULL_ACCESS_TOKEN(950),
    DMC_EXPIRED_ACCESS_TOKEN(951),
    DMC_EXIST_TOKEN(952),
    DMC_DOES_NOT_EXIST_CLASS(910),
    DMC_NO_PERMISSION_CLASS(911);

    /**
     * Built once from values(); every getEntries call returns this same read-only list.
     */
    private static final EnumEntries<ErrorCode> entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<ErrorCode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return this.value;
    }
}
