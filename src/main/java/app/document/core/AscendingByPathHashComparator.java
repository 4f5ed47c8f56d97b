/*
 * Orders file items by path hash, smallest first; compareValues puts a null hash before any
 * non-null hash.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class AscendingByPathHashComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((FileItem) a).getPathHash(), ((FileItem) b).getPathHash());
    }
}
