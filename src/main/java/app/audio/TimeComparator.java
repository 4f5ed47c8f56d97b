package app.audio;

import java.util.Comparator;
import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders pairs by their first value, a Double, compared as boxed Doubles.
 */
public final class TimeComparator<T> implements Comparator {
    public TimeComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be Pairs whose first is a non-null Double, or the casts throw.
        return ComparisonsKt.compareValues((Double) ((Pair) first).getFirst(), (Double) ((Pair) second).getFirst());
    }
}
