/*
 * Holds a stroke and fill color pair plus a long usedTime, which Gson serializes under
 * strokeColor, fillColor and usedTime. Equality, hashing and the text form all cover the three
 * fields.
 */
package app.colorpicker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import org.jetbrains.annotations.NotNull;

public final class ShapeColorPreset {

    @SerializedName("strokeColor")
    @Expose
    private int strokeColor;

    @SerializedName("fillColor")
    @Expose
    private int fillColor;

    @SerializedName("usedTime")
    @Expose
    private long usedTime;

    public ShapeColorPreset(int strokeColor, int fillColor, long usedTime) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.usedTime = usedTime;
    }

    public final int getFillColor() {
        return this.fillColor;
    }

    public final int getStrokeColor() {
        return this.strokeColor;
    }

    public final long getUsedTime() {
        return this.usedTime;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShapeColorPreset)) {
            return false;
        }
        ShapeColorPreset shapeColorPresetData = (ShapeColorPreset) obj;
        if (this.strokeColor != shapeColorPresetData.strokeColor) {
            return false;
        }
        if (this.fillColor != shapeColorPresetData.fillColor) {
            return false;
        }
        // usedTime counts toward equality, so two presets with the same two colors but different
        // usedTime values are not equal, and list contains or remove will not match them.
        return this.usedTime == shapeColorPresetData.usedTime;
    }

    @Override
    public final int hashCode() {
        // Starts from the stroke hash times 31, folds in fillColor through the helper, then adds
        // the usedTime hash; for example, Long.hashCode(5) is 5.
        int hash = Integer.hashCode(this.strokeColor) * 31;
        int combined = androidx.activity.result.InflateHashHelpers.hashStep(this.fillColor, hash, 31);
        return Long.hashCode(this.usedTime) + combined;
    }

    @Override
    @NotNull
    public final String toString() {
        // The text says ShapeColorPresetData, not the class name, and lists the fields in
        // declaration order.
        return new StringBuilder("ShapeColorPresetData(strokeColor=").append(this.strokeColor).append(", fillColor=").append(this.fillColor).append(", usedTime=")
                .append(this.usedTime).append(")").toString();
    }
}
