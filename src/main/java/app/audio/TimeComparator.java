package app.audio;

import java.util.Comparator;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders sync time items (triples) by their first value, a Double, compared as boxed Doubles.
 */
public final class TimeComparator implements Comparator {
    public TimeComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be Triples whose first is a non-null Double, or the casts throw.
        return ComparisonsKt.compareValues((Double) ((Triple) first).getFirst(), (Double) ((Triple) second).getFirst());
    }
}
