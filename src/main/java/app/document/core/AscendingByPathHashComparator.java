package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;

public final class AscendingByPathHashComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Smallest path hash first.
        return cl.a_2.a(((FileItem) a).getPathHash(), ((FileItem) b).getPathHash());
    }
}
