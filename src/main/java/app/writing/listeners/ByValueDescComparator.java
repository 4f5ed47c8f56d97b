/*
 * Orders MaskingSortKey objects by score, largest first.
 */
package app.writing.listeners;

import app.pagestore.PageObjectStore;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ByValueDescComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // The arguments are swapped before compareValues. For scores 3 and 7 the result is
        // positive, so 7 sorts first.
        return ComparisonsKt.compareValues(((PageObjectStore.MaskingSortKey) second).score, ((PageObjectStore.MaskingSortKey) first).score);
    }
}
