/*
 * Gson-serialized tool bar settings: a visible count and an ordered list of integer tool items,
 * stored under the key "toolItem".
 */
package writing.pen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ToolVisibilitySettings {
    @Expose
    @SerializedName("visibleCount")
    private int visibleCount;

    @NotNull
    @Expose
    @SerializedName("toolItem")
    private List<Integer> toolItems = new ArrayList();

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final void setVisibleCount(int count) {
        this.visibleCount = count;
    }

    @NotNull
    public final List<Integer> getToolItems() {
        // Returns the list itself, so changes made through it alter this object.
        return this.toolItems;
    }

    /**
     * Appends at the end and keeps duplicates.
     */
    public final void addToolItem(int item) {
        this.toolItems.add(Integer.valueOf(item));
    }
}
