package app.colorpicker;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serialized holder for the stroke, fill and preset lists; all three start empty and are never
 * null.
 */
public class ShapeColorSettings {

    @gk.c_2("strokeColorList")
    @gk.a_2
    @NotNull
    private final List<ShapeColor> strokeColorList;

    @gk.c_2("fillColorList")
    @gk.a_2
    @NotNull
    private final List<ShapeColor> fillColorList;

    @gk.c_2("colorPresetList")
    @gk.a_2
    @NotNull
    private final List<ShapeColorPreset> colorPresetList;

    public ShapeColorSettings() {
        this.strokeColorList = new ArrayList<>();
        this.fillColorList = new ArrayList<>();
        this.colorPresetList = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers that add or remove entries change this settings object
     * directly.
     */
    @NotNull
    public final List<ShapeColorPreset> getColorPresetList() {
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
