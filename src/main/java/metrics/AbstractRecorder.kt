/*
 * Gives record and stop empty defaults that subclasses may override.
 */
package metrics

import attributes.Attributes

public abstract class AbstractRecorder : AttributeRecorder, Stoppable {
    override fun record(attributes: Attributes) { }
    override fun stop() { }
}
