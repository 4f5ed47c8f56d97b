/*
 * Orders file items by creation date, earliest first; compareValues puts a null date before any
 * non-null date.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class AscendingByCreateDateComparatorA<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((FileItem) a).getCreateDate(), ((FileItem) b).getCreateDate());
    }
}
