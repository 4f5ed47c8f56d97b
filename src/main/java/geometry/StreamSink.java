package geometry;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Writes may be buffered, so callers need flush to push them out, and flush can throw IOException.
 */
public interface StreamSink {
    void writeString(@NotNull String text);

    void flush() throws IOException;

    void writeInt(int value);
}
