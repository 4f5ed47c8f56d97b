package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;

public final class AscendingByCreateDateComparatorA<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Oldest created first.
        return cl.a_2.a(((FileItem) a).getCreateDate(), ((FileItem) b).getCreateDate());
    }
}
