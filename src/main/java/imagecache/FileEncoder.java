package imagecache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.File;

/**
 * An interface for writing data from some resource to a file.
 *
 * @param <T> The type of the data contained by the resource.
 */
public interface FileEncoder<T> {

  /**
   * Writes the given data to the given file.
   *
   * @param data   The data from the resource.
   * @param file   The File to write the data to.
   * @param options The set of options to apply when encoding.
   */
  boolean encode(@NonNull T data, @NonNull File file, @NonNull Options options);
}
