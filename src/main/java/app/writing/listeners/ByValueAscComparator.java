/*
 * Orders MaskingSortKey objects by score, smallest first.
 */
package app.writing.listeners;

import app.pagestore.PageObjectStore;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ByValueAscComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Both arguments are cast, so an element of any other type throws ClassCastException.
        return ComparisonsKt.compareValues(((PageObjectStore.MaskingSortKey) first).score, ((PageObjectStore.MaskingSortKey) second).score);
    }
}
