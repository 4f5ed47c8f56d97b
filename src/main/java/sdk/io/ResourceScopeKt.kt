/*
 * Acquires and records ReleasableResource values only; other objects are ignored.
 */
package sdk.io

internal fun ResourceScope.addResource(resource: Any): Unit {
  (resource as? ReleasableResource)?.also { it.acquire() }?.also { resources.add(it) }
}
