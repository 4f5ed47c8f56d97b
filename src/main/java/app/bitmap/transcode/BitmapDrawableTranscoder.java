/*
 * Wraps a bitmap resource in a drawable resource that LazyBitmapDrawableResource builds from the
 * Resources given at construction. A null input gives a null result instead of a wrapper.
 */
package app.bitmap.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public final class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    @NonNull
    public final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        this.resources = resources;
    }

    @Override
    public final Resource<BitmapDrawable> transcode(@NonNull Resource<Bitmap> dataFetcher, @NonNull Options loadOptions) {
        Resource<BitmapDrawable> resource = null;
        // A null input is checked here and returns null, so obtain is reached only with an actual
        // bitmap resource.
        if (dataFetcher != null) {
            resource = LazyBitmapDrawableResource.obtain(resources, dataFetcher);
        }
        return resource;
    }
}
