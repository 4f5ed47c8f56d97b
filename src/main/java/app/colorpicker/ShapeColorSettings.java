/*
 * Bundles three lists, of stroke colors, fill colors and color presets, under the Gson keys
 * strokeColorList, fillColorList and colorPresetList.
 */
package app.colorpicker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ShapeColorSettings {

    @SerializedName("strokeColorList")
    @Expose
    @NotNull
    private final List<ShapeColor> strokeColorList;

    @SerializedName("fillColorList")
    @Expose
    @NotNull
    private final List<ShapeColor> fillColorList;

    @SerializedName("colorPresetList")
    @Expose
    @NotNull
    private final List<ShapeColorPreset> colorPresetList;

    /**
     * All three lists start empty rather than null, so the getters can be used right after
     * construction.
     */
    public ShapeColorSettings() {
        this.strokeColorList = new ArrayList<>();
        this.fillColorList = new ArrayList<>();
        this.colorPresetList = new ArrayList<>();
    }

    @NotNull
    public final List<ShapeColorPreset> getColorPresetList() {
        // The getters return the live lists, and the fields are final, so callers add or remove
        // entries in place instead of replacing a list.
        return this.colorPresetList;
    }

    @NotNull
    public final List<ShapeColor> getFillColorList() {
        return this.fillColorList;
    }

    @NotNull
    public final List<ShapeColor> getStrokeColorList() {
        return this.strokeColorList;
    }
}
