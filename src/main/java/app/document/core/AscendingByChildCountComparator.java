/*
 * Orders file items by how many children they have, fewest first, as a raw Comparator over
 * FileItem objects. A null child list counts as zero, so such items sort together with items whose
 * child list is empty.
 */
package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import java.util.List;
import kotlin.comparisons.ComparisonsKt;

public final class AscendingByChildCountComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Integer firstCount;
        List firstChildren = ((FileItem) a).getChildren();
        firstCount = 0;
        if (firstChildren != null) {
            firstCount = Integer.valueOf(firstChildren.size());
        }
        List secondChildren = ((FileItem) b).getChildren();
        int secondCount = 0;
        if (secondChildren != null) {
            secondCount = secondChildren.size();
        }
        return ComparisonsKt.compareValues(firstCount, Integer.valueOf(secondCount));
    }
}
