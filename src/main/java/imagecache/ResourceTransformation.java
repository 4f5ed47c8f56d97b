package imagecache;

import androidx.annotation.NonNull;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for transforming Resources.
 *
 * @param <T> The type of {@link Resource} that will be transformed.
 */
public interface ResourceTransformation<T> extends CacheKey {


  /**
   * Implementations are also cache keys, so equals, hashCode and updateDigest must reflect their
   * settings.
   */
  @NonNull
  Resource<T> transform(
      @NonNull Context context,
      @NonNull Resource<T> resource,
      int outWidth,
      int outHeight);
}
