/*
 * Identity transcoder that returns the resource it is given, for cases where source and target
 * types are the same. The shared raw UNIT instance serves any type.
 */
package app.bitmap.transcode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public final class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    public static final UnitTranscoder<?> UNIT = new UnitTranscoder();

    @Override
    public final Resource<Z> transcode(@NonNull Resource<Z> dataFetcher, @NonNull Options options) {
        return dataFetcher;
    }
}
