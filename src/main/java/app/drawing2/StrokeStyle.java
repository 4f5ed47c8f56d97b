package app.drawing2;

import app.drawing.base.Drawable2;
import app.drawing.model.DrawingMode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public final class StrokeStyle extends Drawable2 {
    @Expose
    @SerializedName("mode")
    @NotNull
    private DrawingMode mode;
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
