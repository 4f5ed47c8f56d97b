package text.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A buffered reader that reads LF-terminated lines and drops a CR directly preceding the LF.
 */
public final class LineReader implements Closeable {

    /**
     * Shared with close(); its monitor guards buffer, pos and end across threads.
     */
    public final InputStream input;
    public final Charset charset;

    /**
     * Set to null by close(); readLine() treats null as the closed state.
     */
    public byte[] buffer;

    /**
     * Unread bytes are buffer[pos, end); pos == end means the buffer is fully consumed.
     */
    public int pos;
    public int end;

    /**
     * Creates a new reader with an 8192 byte buffer.
     *
     * @param input the input stream
     * @param charset the encoding used to decode bytes
     * @throws NullPointerException if {@code charset == null}
     * @throws IllegalArgumentException if {@code charset} is not the supported encoding
     */
    public LineReader(FileInputStream input, Charset charset) {
        this.input = input;
        if (charset == null) throw new NullPointerException();
        // Only US-ASCII is accepted, so the charset-name lookups below are not expected to fail.
        if (charset.equals(StandardCharsets.US_ASCII)) {
            this.charset = charset;
        } else {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        // Holds at most 8192 bytes at a time; longer lines take the slow path.
        this.buffer = new byte[8192];
    }

    /**
     * Reads the next line of text skipping over an LF or CRLF line terminator.
     *
     * @return the next line of text without a line terminator
     * @throws EOFException if the end of stream is reached before a line terminator
     * @throws IOException if the reader is closed or some other I/O error occurs
     */
    public String readLine() throws IOException {
        synchronized (input) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // Refill the buffer once all of its data has been consumed.
            if (pos >= end) {
                // With a non-empty buffer, read returns -1 or at least one byte.
                int read = input.read(buffer, 0, buffer.length);
                if (read == -1) {
                    throw new EOFException();
                }
                pos = 0;
                end = read;
            }

            // Try to find an LF within the chunk.
            for (int i=pos; i!=end; ++i) {
                if (buffer[i] == '\n') {
                    // A CR just before the LF is dropped. For "ab\r\n" at pos 0, lineEnd is 2 and
                    // the result is "ab".
                    int lineEnd = (i != pos && buffer[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Let's go with slow line reader implementation, create a buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    int length = count;
                    // Drops one trailing CR, whether it came before the LF in the same chunk or at
                    // the end of an earlier chunk.
                    if (length > 0 && buf[length - 1] == '\r') {
                        length--;
                    }
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset, this should never happen
                    }
                }
            };

            while (true) {
                out.write(buffer, pos, end - pos);
                // Mark unterminated line in case the read reaches the end of stream
                end = -1;
                end = input.read(buffer, 0, buffer.length);

                // Bytes gathered so far without a terminator are discarded and EOFException is
                // thrown.
                if (end == -1) {
                    throw new EOFException();
                }
                pos = 0;

                // Try to find LF in the buffered bytes
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == '\n') {
                        // Skips an empty write when the LF is the first byte of the refilled
                        // chunk.
                        if (i != pos)
                            out.write(buffer, pos, i - pos);
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * Closes the reader and the underlying {@link InputStream} object.
     *
     * <p>Only the first invocation of this method has any effect. Subsequent calls are ignored.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        synchronized (input) {
            // Only the first call closes the stream; later calls find buffer already null.
            if (buffer != null) {
                buffer = null;
                input.close();
            }
        }
    }
}
