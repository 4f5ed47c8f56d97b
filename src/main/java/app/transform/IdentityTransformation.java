package app.transform;

import androidx.annotation.NonNull;

import com.bumptech.glide.g_2;

import app.load.Transformation;

import app.engine.DataFetcher;

import java.security.MessageDigest;

/**
 * Transformation that returns its input unchanged and adds nothing to the cache digest.
 */
public final class IdentityTransformation<T> implements Transformation<T> {
    /**
     * Raw shared instance, usable for any T because it keeps no state.
     */
    public static final IdentityTransformation INSTANCE = new IdentityTransformation();

    @Override
    public final void updateDigest(@NonNull MessageDigest messageDigest) {
    }

    // Hands the input back unchanged
    @Override
    @NonNull
    public final DataFetcher transform(@NonNull g_2 glide, @NonNull DataFetcher dataFetcher, int i, int i2) {
        return dataFetcher;
    }
}
