package writing.pen;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ToolVisibilitySettings {
    @gk.a_2
    @gk.c_2("visibleCount")
    private int visibleCount;

    @NotNull
    @gk.a_2
    @gk.c_2("toolItem")
    private List<Integer> toolItems = new ArrayList();

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final void setVisibleCount(int count) {
        this.visibleCount = count;
    }

    @NotNull
    public final List<Integer> getToolItems() {
        return this.toolItems;
    }

    public final void addToolItem(int item) {
        // Duplicate items are kept, since it is a plain list append.
        this.toolItems.add(Integer.valueOf(item));
    }
}
