/*
 * Drains a read channel into a fresh SdkBuffer, reading at least once and looping until it is
 * closed for read.
 */
package sdk.io

/**
 * 反复把通道内容读进 buffer，直到通道关闭。
 */
suspend fun readRemaining(source: SdkByteReadChannel, buffer: SdkBuffer) {
  do {
    source.read(buffer, Long.MAX_VALUE)
  } while (!source.isClosedForRead)
}

/**
 * 把 ByteReadChannel 全部内容读进一个 SdkBuffer。
 */
suspend fun readToBuffer(channel: SdkByteReadChannel): SdkBuffer {
  val buffer = SdkBuffer()
  readRemaining(channel, buffer)
  return buffer
}
