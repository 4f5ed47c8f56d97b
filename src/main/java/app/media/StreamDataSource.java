/*
 * Adapts a SeekableInput to MediaDataSource by remembering the stream offset of the next read; -1
 * means that offset is unknown after a failed read. getSize reports -1, the value that marks an
 * unknown size, and close leaves the input open.
 */
package app.media;

import android.media.MediaDataSource;

import java.io.IOException;

public final class StreamDataSource extends MediaDataSource {
    public final SeekableInput input;
    public long position;

    public StreamDataSource(SeekableInput input) {
        this.input = input;
    }

    @Override
    public final void close() throws IOException { }

    @Override
    public final long getSize() throws IOException {
        return -1;
    }

    @Override
    public final int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size == 0) {
            return 0;
        }
        if (position < 0) {
            return -1;
        }

        try {
            var currentPosition = this.position;
            var localInput = this.input;
            // Example: at position 100 with 50 bytes available, a request at 120 seeks and a
            // request at 160 returns -1. After a failure sets position to -1, any request seeks.
            if (currentPosition != position) {
                // A known position can only seek within the data still available from it.
                if (currentPosition < 0 || position < currentPosition + localInput.available()) {
                    localInput.seek(position);
                    this.position = position;
                } else {
                    return -1;
                }
            }

            var readSize =  Math.min(size, localInput.available());
            var result = localInput.read(buffer, offset, readSize);
            if (result >= 0) {
                this.position = this.position + result;
                return result;
            }
        } catch (IOException e) {
            this.position = -1;
            throw e;
        }

        this.position = -1;
        return -1;
    }
}
