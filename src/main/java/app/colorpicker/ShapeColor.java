/*
 * Wraps one packed int color for Gson under the key color, with value equality on that int.
 */
package app.colorpicker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import org.jetbrains.annotations.NotNull;

public final class ShapeColor {

    @SerializedName("color")
    @Expose
    private int color;

    public ShapeColor(int color) {
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality and hashCode both use only color, so two wrappers of 0xFFFF0000 are equal and
        // hash alike in sets and maps.
        return (obj instanceof ShapeColor) && this.color == ((ShapeColor) obj).color;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.color);
    }

    @Override
    @NotNull
    public final String toString() {
        // The text says ShapeColorData, not the class name.
        return "ShapeColorData(color=" + this.color + ")";
    }

}
