/*
 * Turns a drawable resource into bytes by choosing a delegate from the drawable's runtime type. A
 * BitmapDrawable's bitmap is rewrapped as a pooled bitmap resource and passed to the bitmap
 * encoder. A GifDrawable resource goes unchanged to the GIF byte transcoder, and any other
 * drawable yields null. The pool and both delegates are fixed at construction.
 */
package app.bitmap.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {


    @NonNull
    public final BitmapPool bitmapPool;

    @NonNull
    public final ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder;

    @NonNull
    public final ResourceTranscoder<GifDrawable, byte[]> gifBytesTranscoder;

    public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool, @NonNull BitmapBytesTranscoder bitmapBytesTranscoder, @NonNull GifDrawableBytesTranscoder gifBytesTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapBytesTranscoder = bitmapBytesTranscoder;
        this.gifBytesTranscoder = gifBytesTranscoder;
    }

    @Override
    public final Resource<byte[]> transcode(@NonNull Resource<Drawable> dataFetcher, @NonNull Options options) {
        ResourceTranscoder bitmapBytesTranscoder = null;
        Drawable drawable = dataFetcher.get();
        if (drawable instanceof BitmapDrawable) {
            // The resource is replaced by one holding only the bitmap, so the bitmap delegate gets
            // the type it expects. The raw cast bridges the Drawable and Bitmap generic types.
            dataFetcher = (Resource) BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool);
            bitmapBytesTranscoder = this.bitmapBytesTranscoder;
        } else if (drawable instanceof GifDrawable) {
            bitmapBytesTranscoder = this.gifBytesTranscoder;
        } else {
            // Any other drawable type has no delegate here, so the result is null.
            return null;
        }
        // Raw types let one local hold either delegate. The resource passed always matches the
        // branch that chose that delegate.
        return bitmapBytesTranscoder.transcode(dataFetcher, options);
    }
}
