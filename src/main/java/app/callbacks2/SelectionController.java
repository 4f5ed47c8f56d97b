/*
 * Selection contract that answers whether a position is selectable and what the current mode is,
 * and receives item state, bounds, removal and move events.
 */
package app.callbacks2;

import android.graphics.Rect;

import org.jetbrains.annotations.NotNull;

public interface SelectionController {
    public abstract boolean isSelectable(int position);

    @NotNull
    String getSelectionMode();

    void onItemStateChanged(@NotNull SectionItem sectionItem, int state);

    void onItemBounds(@NotNull SectionItem sectionItem, @NotNull Rect bounds);

    void onItemRemoved(@NotNull SectionItem sectionItem);

    void onItemMoved(@NotNull SectionItem sectionItem, int position);
}
