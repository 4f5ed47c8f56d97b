/*
 * Glide ResourceDecoder that turns a File source into a FileDataFetcher resource, ignoring width,
 * height and options.
 */
package app.fileload;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.io.IOException;

public final class FileModelLoaderFactory implements ResourceDecoder {
    @Override
    public final Resource decode(@NonNull Object obj, int width, int height, @NonNull Options options) throws IOException {
        // Throws ClassCastException if the source is not a File.
        return new FileDataFetcher((File) obj);
    }

    @Override
    public final boolean handles(@NonNull Object obj, @NonNull Options options) throws IOException {
        // Claims every source, whatever its type or the options.
        return true;
    }
}
