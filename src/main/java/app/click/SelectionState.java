package app.click;

import org.jetbrains.annotations.NotNull;

/**
 * Positions are list indexes; onItemClicked also gets the list mode so category and course lists
 * can react differently.
 */
public interface SelectionState {
    boolean isSelected(int position);

    void select(int position);

    void deselect(int position);

    boolean isAllSelected();

    void onItemClicked(int position, @NotNull ListMode mode);

    int getSelectedCount();
}
