/*
 * Holds pen-tool preferences that Gson serializes under the given JSON keys: the pen list, eraser
 * width, last shape mode and an auto-deselect switch. Setters that refresh save through
 * PenManager.savePens, while setAutoDeselect only changes memory.
 */
package writing.pen;

import app.drawing.model.ShapeType;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import drawing.PenItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PenToolSettings {

    @Expose
    @SerializedName("autoDeselect")
    private boolean autoDeselect;

    /**
     * getPens hands out this list itself, so edits made through it change these settings.
     */
    @NotNull
    @Expose
    @SerializedName("pens")
    private List<PenItem> pens = new ArrayList();

    @Expose
    @SerializedName("eraserWidth")
    private float eraserWidth = 30.0f;

    /**
     * Defaults to the int value of ShapeType.shape.
     */
    @Expose
    @SerializedName("shapeLastMode")
    private int shapeLastMode = ShapeType.shape.getValue();

    public final boolean isAutoDeselect() {
        return this.autoDeselect;
    }

    public final float getEraserWidth() {
        return this.eraserWidth;
    }

    @NotNull
    public final List<PenItem> getPens() {
        return this.pens;
    }

    public final int getShapeLastMode() {
        return this.shapeLastMode;
    }

    public final void setAutoDeselect(boolean autoDeselect) {
        this.autoDeselect = autoDeselect;
    }

    /**
     * Saves every time, even when the value is unchanged.
     */
    public final void setAutoDeselectAndRefresh(boolean autoDeselect) {
        this.autoDeselect = autoDeselect;
        PenManager.savePens();
    }

    /**
     * Saves only when isNeedRefresh is true and the value changed under exact float comparison: 30
     * to 30 saves nothing, 30 to 40 saves.
     */
    public final void setEraserWidth(float eraserWidth, boolean isNeedRefresh) {
        boolean changed = true;
        if (this.eraserWidth == eraserWidth) {
            changed = false;
        }
        this.eraserWidth = eraserWidth;
        if (isNeedRefresh && changed) {
            PenManager.savePens();
        }
    }
}
