/*
 * Turns a bitmap resource into encoded bytes. It compresses the bitmap as JPEG at quality 100 into
 * an in-memory stream, recycles the source resource, and returns the bytes wrapped in a new
 * resource.
 */
package app.bitmap.transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import app.data.buffer.ByteArrayResource;

import java.io.ByteArrayOutputStream;

public final class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {

    @NonNull
    public final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public final int quality = 100;

    @Override
    public final Resource<byte[]> transcode(@NonNull Resource<Bitmap> dataFetcher, @NonNull Options options) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dataFetcher.get().compress(compressFormat, quality, baos);
        // Recycling waits until compress has filled the stream, so the returned array does not
        // depend on the bitmap.
        dataFetcher.recycle();
        return new ByteArrayResource(baos.toByteArray());
    }
}
