/*
 * Error codes with explicit int values. From NULL_ACCESS_TOKEN on, value and ordinal differ:
 * EXIST_TOKEN has ordinal 8 but getValue 952, and the 910s come after the 950s in getEntries
 * order.
 */
package app.error2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ApiErrorCode {
    UNKNOWN(0),
    NOT_INITIALZED(1),
    EMPTY_DATA(2),
    API_RESULT_FAILED(3),
    NEED_LOGININFO(4),
    API_CAUSE_ERROR(5),
    NULL_ACCESS_TOKEN(950),
    EXPIRED_ACCESS_TOKEN(951),
    EXIST_TOKEN(952),
    DOES_NOT_EXIST_CLASS(910),
    NO_PERMISSION_CLASS(911);

    private static final EnumEntries<ApiErrorCode> entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    ApiErrorCode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<ApiErrorCode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
