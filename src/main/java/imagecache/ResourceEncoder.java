package imagecache;

import androidx.annotation.NonNull;

import engine.LoadedResource;

/** An interface for writing a resource to a file.**/
public interface ResourceEncoder<T> extends FileEncoder<LoadedResource<T>> {

  /** Returns the {@link EncodeStrategy} that should be used for the given options.**/
  @NonNull
  EncodeStrategy getEncodeStrategy(@NonNull LoadOptions options);
}
