package imagecache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * Decodes a model into a resource.
 *
 * @param <T> The type of the model that can be decoded.
 * @param <Z>  The type of the decoded resource.
 */
public interface ModelLoaderFactory<T, Z> {
    /**
     * Tests whether this loader accepts the model; it may do I/O, hence IOException.
     */
    boolean handles(@NonNull T model, @NonNull Options loadOptions)
            throws IOException;

    Resource<Z> decode(
            @NonNull T model,int width, int height, @NonNull Options loadOptions) throws IOException;
}
