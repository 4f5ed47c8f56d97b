package app.audio;

import java.util.Comparator;

/**
 * Orders pairs by their Double field a, compared as boxed Doubles.
 */
public final class TimeComparator<T> implements Comparator {
    public TimeComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be zk.t_2 with a non-null Double a, or the casts throw.
        return cl.a_2.a((Double) ((zk.t_2) first).a, (Double) ((zk.t_2) second).a);
    }
}
