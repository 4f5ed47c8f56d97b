package app.bitmap.transcode;

import androidx.annotation.NonNull;

import imagecache.LoadOptions;

import imageengine.DataFetcher;

import app.data.buffer.ByteArrayResource;

import imageutil.ByteBufferCache;

import imagegif.GifDrawable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public final class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public final DataFetcher<byte[]> transcode(@NonNull DataFetcher<GifDrawable> dataFetcher, @NonNull LoadOptions options) {
        ByteBuffer readOnlyBuffer = dataFetcher.get().state.frameLoader.decoder.getData().asReadOnlyBuffer();
        AtomicReference bufferRef = ByteBufferCache.BUFFER_REF;
        ByteBufferCache.ArrayInfo arrayInfo;
        if (!readOnlyBuffer.isReadOnly() && readOnlyBuffer.hasArray()) {
            byte[] backingArray = readOnlyBuffer.array();
            int arrayOffset = readOnlyBuffer.arrayOffset();
            int limit = readOnlyBuffer.limit();
            arrayInfo = new ByteBufferCache.ArrayInfo(arrayOffset, backingArray, limit);
        } else {
            arrayInfo = null;
        }
        byte[] byteArray = null;
        // The backing array is returned directly only when it starts at offset 0 and the limit
        // equals the array length, for example offset 0, limit 4096, length 4096.
        if (arrayInfo != null) {
            if (arrayInfo.offset == 0) {
                byte[] array = arrayInfo.array;
                if (arrayInfo.limit == array.length) {
                    byteArray = readOnlyBuffer.array();
                }
            }
        }
        // Otherwise the bytes are copied from position 0 up to the limit, whatever the buffer's
        // current position.
        if (byteArray == null) {
            ByteBuffer readOnlyBuffer2 = readOnlyBuffer.asReadOnlyBuffer();
            byteArray = new byte[readOnlyBuffer2.limit()];
            ((Buffer) readOnlyBuffer2).position(0);
            readOnlyBuffer2.get(byteArray);
        }
        ByteArrayResource resource = new ByteArrayResource(byteArray);
        return resource;
    }
}
