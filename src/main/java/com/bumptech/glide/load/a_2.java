/*
 * Runs a list of image header parsers over the same input until one gives an answer. a returns the
 * first orientation other than -1, while b and c return the first image type other than UNKNOWN,
 * reading from a stream or a byte buffer. The input is rewound after each parser, so each one
 * starts where the first began. A null input returns the not-found value without calling any
 * parser.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
    public static int a(@NonNull ArrayPool arrayPool, InputStream inputStream, @NonNull List<ImageHeaderParser> parsers) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Streams without mark support are wrapped in a pool-backed buffered stream, so reset can
        // rewind them.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // The read limit is 5242880 bytes (5 × 1024 × 1024); a parser that reads past it may leave
        // reset unable to rewind.
        inputStream.mark(5242880);
        for (ImageHeaderParser imageHeaderParser : parsers) {
            try {
                int orientation = imageHeaderParser.getOrientation(inputStream, arrayPool);
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                // reset sits in finally, so it also runs when a parser throws, but the exception
                // still propagates and the remaining parsers are skipped.
                inputStream.reset();
            }
        }
        return -1;
    }

    @NonNull
    public static ImageHeaderParser.ImageType b(@NonNull ArrayPool arrayPool, InputStream inputStream, @NonNull List<ImageHeaderParser> parsers) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        inputStream.mark(5242880);
        for (ImageHeaderParser imageHeaderParser : parsers) {
            try {
                ImageHeaderParser.ImageType type = imageHeaderParser.getType(inputStream);
                if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                    return type;
                }
            } finally {
                inputStream.reset();
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    @NonNull
    public static ImageHeaderParser.ImageType c(@NonNull List<ImageHeaderParser> parsers, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        for (ImageHeaderParser imageHeaderParser : parsers) {
            try {
                ImageHeaderParser.ImageType type = imageHeaderParser.getType(byteBuffer);
                if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                    return type;
                }
            } finally {
                // The buffer is rewound to position zero after every parser, including the one
                // whose answer is returned.
                ByteBufferUtil.rewind(byteBuffer);
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
