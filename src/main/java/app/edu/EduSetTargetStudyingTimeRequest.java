/*
 * Immutable request value holding a target studying time length; equality, hash code and text form
 * all come from that one int.
 */
package app.edu;

import androidx.activity.ActivityUtils;

import org.jetbrains.annotations.NotNull;

public final class EduSetTargetStudyingTimeRequest {
    public final int timeLength;

    public EduSetTargetStudyingTimeRequest(int timeLength) {
        this.timeLength = timeLength;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false rather than
        // throwing.
        if (!(obj instanceof EduSetTargetStudyingTimeRequest)) {
            return false;
        }
        return this.timeLength == ((EduSetTargetStudyingTimeRequest) obj).timeLength;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.timeLength);
    }

    @Override
    @NotNull
    public final String toString() {
        // Builds the text from the class-name prefix, then the int, then a closing parenthesis.
        return ActivityUtils.appendIntAndString(new StringBuilder("EduSetTargetStudyingTimeRequest(timeLength="), this.timeLength, ")");
    }
}
