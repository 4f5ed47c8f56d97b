package app.bitmap.transcode;

import androidx.annotation.NonNull;

import imagecache.LoadOptions;

import imageengine.DataFetcher;

/**
 * Identity transcoder: returns the same fetcher, without copying or recycling it.
 */
public final class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    public static final UnitTranscoder<?> UNIT = new UnitTranscoder();

    @Override
    public final DataFetcher<Z> transcode(@NonNull DataFetcher<Z> dataFetcher, @NonNull LoadOptions options) {
        return dataFetcher;
    }
}
