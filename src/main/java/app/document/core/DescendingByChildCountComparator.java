/*
 * Orders file items by child count, most first, by reading b's children before a's and comparing
 * in that order. A null child list counts as zero. For example, items with 3 and 1 children
 * compare so that the 3-child item comes first.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import java.util.List;
import kotlin.comparisons.ComparisonsKt;

public final class DescendingByChildCountComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Integer firstCount;
        List firstChildren = ((FileItem) b).getChildren();
        firstCount = 0;
        if (firstChildren != null) {
            firstCount = Integer.valueOf(firstChildren.size());
        }
        List secondChildren = ((FileItem) a).getChildren();
        int secondCount = 0;
        if (secondChildren != null) {
            secondCount = secondChildren.size();
        }
        return ComparisonsKt.compareValues(firstCount, Integer.valueOf(secondCount));
    }
}
