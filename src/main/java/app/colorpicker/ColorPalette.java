package app.colorpicker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

/**
 * Ordered list of packed colour ints, serialized under the key "colorList".
 */
public class ColorPalette {

    @SerializedName("colorList")
    @Expose
    @NotNull
    private final List<Integer> colors;

    public ColorPalette() {
        this.colors = new ArrayList<>();
    }

    public void add(int i) {
        this.colors.add(i);
    }

    // -1 when the index is out of range
    public final int getColorAt(int i) {
        // Both ends of the index range are checked, so an index of -1 or one equal to size()
        // returns -1, not an exception.
        return (i < 0 || i > CollectionsKt.getLastIndex(this.colors)) ? -1 : this.colors.get(i);
    }

    public final int size() {
        return this.colors.size();
    }

    @NotNull
    public final List<Integer> getColors() {
        return this.colors;
    }

}
