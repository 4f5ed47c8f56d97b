// Kept out of the build (excluded-sources.txt): the file-name branch of SortOrderComparator, a
// comparator of Firebase Crashlytics' report files (by name prefix) that the shrinker merged into
// it; it needs Crashlytics' file-name constants (files.FileNameConfig), which no registry serves.
package app.control;

import files.FileNameConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Comparator;

/** The library branch of {@link SortOrderComparator}, as it stood in it. */
public final class SortOrderComparatorLibraryParts implements Comparator {

    @Override
    public final int compare(Object p0, Object p1) {
        switch (0) {
            default:
                // The default mode expects File elements and compares only the first prefixLength
                // characters of each name.
                File file1 = (File) p0;
                File file2 = (File) p1;
                Charset charset = FileNameConfig.charset;
                // A name shorter than prefixLength makes substring throw
                // StringIndexOutOfBoundsException.
                String substring = file1.getName().substring(0, FileNameConfig.prefixLength);
                String substring2 = file2.getName().substring(0, FileNameConfig.prefixLength);
                return substring.compareTo(substring2);
        }
    }
}
