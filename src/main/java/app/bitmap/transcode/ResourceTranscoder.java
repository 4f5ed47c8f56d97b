package app.bitmap.transcode;

import androidx.annotation.NonNull;

import imagecache.LoadOptions;

import imageengine.DataFetcher;

/**
 * Converts a fetcher of Z into a fetcher of R. Some implementations return null.
 */
public interface ResourceTranscoder<Z, R> {

    DataFetcher<R> transcode(@NonNull DataFetcher<Z> resource, @NonNull LoadOptions options);
}
