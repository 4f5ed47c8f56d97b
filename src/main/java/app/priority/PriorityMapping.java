package app.priority;

import app.transport.Priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;


import java.util.HashMap;

/**
 * Maps each Priority to a fixed int and back. The ints 0, 1 and 2 must stay unique or the reverse
 * lookup loses entries.
 */
public final class PriorityMapping {
    public static final SparseArray<Priority> a = new SparseArray<>();
    public static final HashMap<Priority, Integer> b = new HashMap<>();

    static {
        b.put(Priority.DEFAULT, 0);
        b.put(Priority.VERY_LOW, 1);
        b.put(Priority.HIGHEST, 2);
        // The reverse SparseArray is built from the forward map, so the two always agree.
        for (Priority priority : b.keySet()) {
            a.append(b.get(priority).intValue(), priority);
        }
    }

    /**
     * Throws for any Priority not in the map instead of returning a default.
     */
    public static int a(@NonNull Priority priority) {
        Integer num = b.get(priority);
        if (num != null) {
            return num.intValue();
        }
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    @NonNull
    public static Priority b(int i) {
        Priority priority = a.get(i);
        if (priority != null) {
            return priority;
        }
        throw new IllegalArgumentException("Unknown Priority for value " + i);
    }
}
