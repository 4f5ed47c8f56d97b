/*
 * Wraps a non-null File as a Glide Resource; get returns that same object, getResourceClass
 * reports its runtime class, and recycle frees nothing.
 */
package app.fileload;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.io.File;

public final class FileDataFetcher implements Resource {
    public final Object file;

    public FileDataFetcher(File file) {
        Preconditions.checkNotNull(file);
        this.file = file;
    }

    @Override
    public final void recycle() {
    }

    @Override
    public final int getSize() {
        // Fixed size of 1, whatever the file length.
        return 1;
    }

    @Override
    public final Class<File> getResourceClass() {
        return (Class<File>) this.file.getClass();
    }

    @Override
    public final Object get() {
        return this.file;
    }
}
