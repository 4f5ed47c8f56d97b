/*
 * Ordered, growable list of packed int colors that Gson maps under the key colorList; subclasses
 * fill it once and callers read it by index.
 */
package app.colorpicker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

public class ColorPalette {

    @SerializedName("colorList")
    @Expose
    @NotNull
    private final List<Integer> colors;

    public ColorPalette() {
        this.colors = new ArrayList<>();
    }

    public void add(int color) {
        this.colors.add(color);
    }

    // -1 when the index is out of range
    public final int getColorAt(int index) {
        // getLastIndex is size minus one, so an empty palette returns -1 for every index; with
        // three colors, index 3 fails the check and also returns -1.
        return (index < 0 || index > CollectionsKt.getLastIndex(this.colors)) ? -1 : this.colors.get(index);
    }

    public final int size() {
        return this.colors.size();
    }

    @NotNull
    public final List<Integer> getColors() {
        // Returns the live backing list, so changes made through it show up in getColorAt and
        // size.
        return this.colors;
    }

}
