/*
 * Collects releasable resources and releases each, in insertion order, on closeAll.
 */
package sdk.io

internal class ResourceScope(capacity: Int = 0) {
  val resources = mutableListOf<ReleasableResource>()

  fun closeAll() {
    resources.forEach { it.release() }
  }
}
