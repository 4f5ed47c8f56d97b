/*
 * Immutable record of a pen choice (pen index, line style, stroke width and color), compared by
 * value across all four fields.
 */
package writing.pen;

import org.jetbrains.annotations.NotNull;

public final class RecentPenToolInfo {
    public final int color;
    public final int dashType;
    public final int penIndex;
    public final float strokeWidth;

    /**
     * The argument order (strokeWidth, penIndex, dashType, color) differs from the field order, so
     * callers must follow the parameter list.
     */
    public RecentPenToolInfo(float strokeWidth, int penIndex, int dashType, int color) {
        this.penIndex = penIndex;
        this.dashType = dashType;
        this.strokeWidth = strokeWidth;
        this.color = color;
    }

    /** The pen's line style ({@link #dashType}), under the name the pen previews read it by. */
    public int getBrushType() {
        return dashType;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecentPenToolInfo)) {
            return false;
        }
        RecentPenToolInfo recentPenToolInfo = (RecentPenToolInfo) other;
        // Stroke width goes through Float.compare, so NaN widths count as equal.
        return this.penIndex == recentPenToolInfo.penIndex && this.dashType == recentPenToolInfo.dashType && Float.compare(this.strokeWidth, recentPenToolInfo.strokeWidth) == 0 && this.color == recentPenToolInfo.color;
    }

    public int hashCode() {
        // Combines color, strokeWidth and a helper result over dashType and penIndex times 31,
        // with the inner sum scaled by 31 before color is added.
        return Integer.hashCode(this.color) + (Float.hashCode(this.strokeWidth) + androidx.activity.result.InflateHashHelpers.hashStep(this.dashType, Integer.hashCode(this.penIndex) * 31, 31)) * 31;
    }

    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder("RecentPenToolInfo(penIndex=");
        sb.append(this.penIndex);
        sb.append(", dashType=");
        sb.append(this.dashType);
        sb.append(", strokeWidth=");
        sb.append(this.strokeWidth);
        sb.append(", color=");
        // The helper receives the builder, color and the closing parenthesis to finish the text.
        return androidx.activity.ActivityUtils.appendIntAndString(sb, this.color, ")");
    }
}
