package app.bitmap.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import imagecache.LoadOptions;

import imageengine.DataFetcher;

import imagebitmap.BitmapDrawableResource;

public final class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    @NonNull
    public final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        this.resources = resources;
    }

    /**
     * A null fetcher gives a null result instead of an exception, so callers must handle null.
     * Otherwise the fetcher is wrapped together with the stored resources.
     */
    @Override
    public final DataFetcher<BitmapDrawable> transcode(@NonNull DataFetcher<Bitmap> dataFetcher, @NonNull LoadOptions loadOptions) {
        DataFetcher<BitmapDrawable> resource = null;
        if (dataFetcher != null) {
            resource = new BitmapDrawableResource(resources, dataFetcher);
        }
        return resource;
    }
}
