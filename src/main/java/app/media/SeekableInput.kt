package app.media

import java.io.IOException

/**
 * A byte input that can jump to an offset; [StreamDataSource] serves media reads from one. Each
 * call may throw IOException, which the data source turns into an unknown position.
 */
interface SeekableInput {
    /** Bytes that can be read from the current offset. */
    @Throws(IOException::class)
    fun available(): Int

    @Throws(IOException::class)
    fun seek(position: Long)

    /** Reads up to [length] bytes into [buffer] at [offset]; returns the count, or -1 at the end. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
