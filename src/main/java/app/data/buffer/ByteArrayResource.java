package app.data.buffer;

import androidx.annotation.NonNull;

import b8.l_2;

import i7.v_2;

/**
 * Resource that wraps a byte array. Its size is reported as the array length.
 */
public final class ByteArrayResource implements v_2<byte[]> {

    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = bytes;
        // Checked after the field is assigned, so a failing check still leaves the field set.
        l_2.b(bytes);
    }

    @Override
    @NonNull
    public final Object get() {
        return this.bytes;
    }

    @Override
    @NonNull
    public final Class<byte[]> d() {
        return byte[].class;
    }

    @Override
    public final void b() {
    }

    @Override
    public final int c() {
        // An empty array reports size 0.
        return bytes.length;
    }
}
