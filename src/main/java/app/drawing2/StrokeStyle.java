/*
 * Carries a stroke's pen type, line width, integer color, and start and end strings, each exposed
 * to Gson under its own field name; the class declares no constructor or accessors of its own.
 */
package app.drawing2;

import drawing.Drawable2;
import app.drawing.model.PenType;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public final class StrokeStyle extends Drawable2 {
    @Expose
    @SerializedName("mode")
    @NotNull
    private PenType mode;
    @Expose
    @SerializedName("lineWidth")
    private double lineWidth;
    @Expose
    @SerializedName("strokeColor")
    private int strokeColor;
    @Expose
    @SerializedName("start")
    @NotNull
    private String start;
    @Expose
    @SerializedName("end")
    @NotNull
    private String end;
}
