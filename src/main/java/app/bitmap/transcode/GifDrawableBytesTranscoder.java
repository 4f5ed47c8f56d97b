/*
 * Extracts the raw bytes behind a GifDrawable's buffer. It hands back the buffer's own backing
 * array when that array maps exactly onto the data, and copies the data otherwise.
 */
package app.bitmap.transcode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import app.data.buffer.ByteArrayResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public final Resource<byte[]> transcode(@NonNull Resource<GifDrawable> dataFetcher, @NonNull Options options) {
        ByteBuffer readOnlyBuffer = dataFetcher.get().getBuffer();
        byte[] byteArray = null;
        // The backing array is reused only when the buffer is writable, array-backed, starts at
        // offset zero and has a limit equal to the array length. For example, a 100-byte array
        // with limit 80 fails this test and is copied.
        if (!readOnlyBuffer.isReadOnly() && readOnlyBuffer.hasArray()) {
            if (readOnlyBuffer.arrayOffset() == 0 && readOnlyBuffer.limit() == readOnlyBuffer.array().length) {
                byteArray = readOnlyBuffer.array();
            }
        }
        if (byteArray == null) {
            // The copy reads through a read-only view, so the original buffer's position is not
            // moved. Setting position 0 makes it read everything from the start up to the limit.
            ByteBuffer readOnlyBuffer2 = readOnlyBuffer.asReadOnlyBuffer();
            byteArray = new byte[readOnlyBuffer2.limit()];
            ((Buffer) readOnlyBuffer2).position(0);
            readOnlyBuffer2.get(byteArray);
        }
        return new ByteArrayResource(byteArray);
    }
}
