package app.document.core;

import app.fileitem.FileItem;

import java.util.Comparator;

public final class AscendingByModifiedDateComparatorA<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Oldest modified first.
        return cl.a_2.a(((FileItem) a).getModifiedDate(), ((FileItem) b).getModifiedDate());
    }
}
