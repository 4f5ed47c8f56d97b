package imagecache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/** An interface for writing a resource to a file.**/
public interface ResourceEncoder<T> extends FileEncoder<Resource<T>> {

  /** Returns the {@link EncodeStrategy} that should be used for the given options.**/
  @NonNull
  EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
