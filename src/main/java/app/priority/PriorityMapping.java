/*
 * Converts between Priority and the ints 0, 1 and 2, which stand for DEFAULT, VERY_LOW and
 * HIGHEST. The static block fills the forward HashMap first and derives the reverse SparseArray
 * from it, so the int values must stay unique. A duplicate would leave only one Priority for that
 * int.
 */
package app.priority;

import app.transport.Priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;


import java.util.HashMap;

public final class PriorityMapping {
    public static final SparseArray<Priority> PRIORITY_MAP = new SparseArray<>();
    public static final HashMap<Priority, Integer> PRIORITY_INT_MAP = new HashMap<>();

    static {
        PRIORITY_INT_MAP.put(Priority.DEFAULT, 0);
        PRIORITY_INT_MAP.put(Priority.VERY_LOW, 1);
        PRIORITY_INT_MAP.put(Priority.HIGHEST, 2);
        // HashMap iteration order is unspecified, but SparseArray.append still places keys
        // correctly when they arrive out of order.
        for (Priority priority : PRIORITY_INT_MAP.keySet()) {
            PRIORITY_MAP.append(PRIORITY_INT_MAP.get(priority).intValue(), priority);
        }
    }

    public static int toInt(@NonNull Priority priority) {
        Integer num = PRIORITY_INT_MAP.get(priority);
        if (num != null) {
            return num.intValue();
        }
        // Only a Priority left out of the static block reaches this throw.
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    @NonNull
    public static Priority valueOf(int value) {
        Priority priority = PRIORITY_MAP.get(value);
        if (priority != null) {
            return priority;
        }
        // Any int other than 0, 1 or 2, for example 3 or -1, throws here.
        throw new IllegalArgumentException("Unknown Priority for value " + value);
    }
}
