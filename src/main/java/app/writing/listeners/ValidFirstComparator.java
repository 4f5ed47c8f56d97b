/*
 * Orders MaskingSortKey objects so that keys whose score is not -1 come before keys scoring -1.
 */
package app.writing.listeners;

import app.pagestore.PageObjectStore;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValidFirstComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // false sorts before true, and the arguments are swapped. For scores 5 and -1 the result
        // is negative, so 5 comes first. Any two valid keys compare equal.
        return ComparisonsKt.compareValues(((PageObjectStore.MaskingSortKey) second).score != -1, ((PageObjectStore.MaskingSortKey) first).score != -1);
    }
}
