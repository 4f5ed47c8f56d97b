/*
 * Closes the wrapped Closeable only on the release that takes the shared count to zero; later
 * releases return false.
 */
package sdk.io

import java.io.Closeable

internal class RefCountedCloseable<T : Closeable>(private val closeable: T) : RefCounted() {
  override fun release(): Boolean {
    val closeable =
      closeable.takeIf {
        synchronized(state) {
          !state.closed && --state.count <= 0 && !state.closed.also { state.closed = true }
        }
      }
    return closeable.also { it?.close() } != null
  }
}
