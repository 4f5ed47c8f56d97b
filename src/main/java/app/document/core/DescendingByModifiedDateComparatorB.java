/*
 * Orders file items by modified date, latest first, by comparing b against a; null dates therefore
 * sort after non-null ones.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class DescendingByModifiedDateComparatorB<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((FileItem) b).getModifiedDate(), ((FileItem) a).getModifiedDate());
    }
}
