package app.click;

import org.jetbrains.annotations.NotNull;

/**
 * Positions are list indexes; setMode also gets the list mode so category and course lists can
 * react differently.
 */
public interface SelectionState {
    boolean isItemSelected(int position);

    void selectItem(int position);

    void deselectItem(int position);

    boolean isAllSelected();

    void setMode(int position, @NotNull ListMode mode);

    int getSelectedCount();
}
