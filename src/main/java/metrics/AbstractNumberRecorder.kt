/*
 * Seals the Double overload of record as a no-op that subclasses cannot override.
 */
package metrics

import attributes.Attributes

public abstract class AbstractNumberRecorder<T : Number> : DoubleRecorder<T> {
    final override fun record(value: Double, attributes: Attributes) { }
}
