package imagecache;

import androidx.annotation.NonNull;

import engine.LoadedResource;

/**
 * An interface for transforming Resources.
 *
 * @param <T> The type of {@link LoadedResource} that will be transformed.
 */
public interface ResourceTransformation<T> extends CacheKey {


  /**
   * Implementations are also cache keys, so equals, hashCode and updateDigest must reflect their
   * settings.
   */
  @NonNull
  LoadedResource transform(
      @NonNull com.bumptech.glide.g_2 context,
      @NonNull LoadedResource resource,
      int outWidth,
      int outHeight);
}
