/*
 * Wraps an existing byte array as a Glide resource. The array is held by reference, its length is
 * reported as the size, and recycle releases nothing.
 */
package app.data.buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public final class ByteArrayResource implements Resource<byte[]> {

    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = bytes;
        // Glide's checkNotNull throws here, so a null array makes construction fail.
        Preconditions.checkNotNull(bytes);
    }

    @Override
    @NonNull
    public final byte[] get() {
        return this.bytes;
    }

    @Override
    @NonNull
    public final Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public final void recycle() {
    }

    @Override
    public final int getSize() {
        // This is the array length, e.g. 4096 for a 4096-byte array.
        return bytes.length;
    }
}
