/*
 * Runnable that recursively deletes the given directory with all its contents and logs whether the
 * whole deletion succeeded.
 */
package app.document.core;

import android.util.Log;

import java.io.File;
import kotlin.io.FilesKt;

public final class UserRootDirDeleter implements Runnable {
    public final File rootDir;

    public UserRootDirDeleter(File file) {
        this.rootDir = file;
    }

    @Override
    public final void run() {
        Log.d("Docu", "userRootDir Delete : " + FilesKt.deleteRecursively(this.rootDir));
    }
}
