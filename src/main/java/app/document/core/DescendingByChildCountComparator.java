package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;
import java.util.List;
import kotlin.comparisons.ComparisonsKt;

public final class DescendingByChildCountComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Integer firstCount;
        // The second argument is counted first, which reverses the order.
        List children = ((FileItem) b).getChildren();
        firstCount = 0;
        if (children != null) {
            firstCount = Integer.valueOf(children.size());
        }
        List children2 = ((FileItem) a).getChildren();
        int secondCount = 0;
        if (children2 != null) {
            secondCount = children2.size();
        }
        // Most children first; a null child list counts as zero.
        return ComparisonsKt.compareValues(firstCount, Integer.valueOf(secondCount));
    }
}
