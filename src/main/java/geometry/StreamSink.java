package geometry;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Listener of an unzip run (see ZipUtils2): an error message, the end of a successful run, and
 * progress in percent.
 */
public interface StreamSink {
    void writeText(@NotNull String text);

    void finish();

    void onProgress(int value);
}
