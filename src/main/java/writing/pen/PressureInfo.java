/*
 * Immutable pair of a timestamp and a pressure reading, compared by value.
 */
package writing.pen;

import org.jetbrains.annotations.NotNull;

public final class PressureInfo {
    public final float pressure;
    public final long time;

    public PressureInfo(long time, float pressure) {
        this.pressure = pressure;
        this.time = time;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PressureInfo)) {
            return false;
        }
        PressureInfo presureInfo = (PressureInfo) other;
        // Float.compare makes NaN equal to itself and tells 0.0 apart from -0.0.
        return Float.compare(this.pressure, presureInfo.pressure) == 0 && this.time == presureInfo.time;
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike.
        return Long.hashCode(this.time) + Float.hashCode(this.pressure) * 31;
    }

    @NotNull
    public String toString() {
        return "PresureInfo(pressure=" + this.pressure + ", time=" + this.time + ")";
    }
}
