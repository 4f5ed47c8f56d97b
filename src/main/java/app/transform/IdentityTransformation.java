/*
 * Glide transformation for any resource type that passes resources through unmodified, shared
 * through one raw-typed INSTANCE; the requested width and height are ignored.
 */
package app.transform;

import androidx.annotation.NonNull;

import android.content.Context;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class IdentityTransformation<T> implements Transformation<T> {
    public static final IdentityTransformation INSTANCE = new IdentityTransformation();

    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }

    // Hands the input back unchanged
    @Override
    @NonNull
    public final Resource<T> transform(@NonNull Context glide, @NonNull Resource<T> dataFetcher, int i, int i2) {
        return dataFetcher;
    }
}
