/*
 * Wraps a byte array as byte content, returning that same array and its length as a Long size.
 */
package app.bytes

import content.Content

class ByteSource(private val bytes: ByteArray) : Content.ByteContent() {
    private val size: Long = bytes.size.toLong()

    override fun getSize(): Long = size

    override fun getBytes(): ByteArray = bytes
}
