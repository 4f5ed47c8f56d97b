/*
 * Contract for converting a resource of type Z into a resource of type R, with the load options
 * passed to each implementation.
 */
package app.bitmap.transcode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceTranscoder<Z, R> {

    Resource<R> transcode(@NonNull Resource<Z> resource, @NonNull Options options);
}
