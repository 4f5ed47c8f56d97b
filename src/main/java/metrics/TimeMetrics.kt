/*
 * recordSeconds converts a Duration to fractional seconds and records the result with the given
 * attributes; recordingContext is not passed on.
 */
package metrics

import attributes.Attributes
import attributes.EmptyAttributes
import app.threadcontext.RecordingContext
import kotlin.time.Duration

public fun DoubleRecorder<Double>.recordSeconds(duration: Duration, attributes: Attributes = EmptyAttributes, recordingContext: RecordingContext? = null) {
    // Dividing whole nanoseconds by one billion gives seconds, so 1.5 s becomes 1_500_000_000 /
    // 1e9 = 1.5; anything below a nanosecond is dropped first.
    this.record(duration.inWholeNanoseconds.toDouble() / 1_000_000_000, attributes)
}
