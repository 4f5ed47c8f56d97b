/*
 * Orders file items by path hash, largest first, by comparing b against a; null hashes sort after
 * non-null ones.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class DescendingByPathHashComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((FileItem) b).getPathHash(), ((FileItem) a).getPathHash());
    }
}
