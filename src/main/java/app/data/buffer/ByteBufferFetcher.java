/*
 * Lets Glide reread a ByteBuffer from its start. rewindAndGet moves the position back to zero and
 * returns the same buffer, and the nested factory wraps each buffer it is given in a new rewinder.
 */
package app.data.buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ByteBufferFetcher implements DataRewinder<ByteBuffer> {

    public final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Nothing is owned here, so there is nothing to release.
     */
    @Override
    public final void cleanup() {
    }

    /**
     * Only the position is reset and the limit is unchanged, so a buffer whose limit was lowered
     * still reads only up to that limit.
     */
    @Override
    @NonNull
    public final ByteBuffer rewindAndGet() throws IOException {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }

    /**
     * Glide uses getDataClass to match this factory to ByteBuffer data.
     */
    public static final class ByteBufferFetcherFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        @NonNull
        public final DataRewinder<ByteBuffer> build(ByteBuffer buffer) {
            return new ByteBufferFetcher(buffer);
        }

        @Override
        @NonNull
        public final Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }
    }
}
