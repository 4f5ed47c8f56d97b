package app.documents;

import java.util.List;

import selection.DragSelectListener;

/**
 * Turns a finger drag over a list into range selections: the list's drag listener reports which
 * positions the drag covers, and this applies the selection to them through the callback.
 */
public class SelectionManager implements DragSelectListener {

    public enum SelectionMode {
        /** The covered items are selected, the uncovered ones unselected again. */
        Simple,
        /**
         * The first item is toggled, and every item the drag covers takes the first item's new
         * state, so a drag that starts on a selected item unselects.
         */
        FirstItemDependent
    }

    /**
     * Applies selections to the list. The callers spell the range method two ways; the manager
     * calls {@link #setSelectionRange}, whose default forwards to {@link #setRangeSelected}.
     */
    public interface SelectionCallback {
        default void setSelectionRange(int start, int end, boolean selected) {
            setRangeSelected(start, end, selected);
        }

        default void setRangeSelected(int start, int end, boolean selected) {
        }

        /** The items selected now. */
        List<?> getSelection();
    }

    private final SelectionCallback callback;
    private SelectionMode mode = SelectionMode.Simple;
    /** The state the first item took in this drag; the covered items follow it. */
    private boolean firstItemState = true;

    public SelectionManager(SelectionCallback callback) {
        this.callback = callback;
    }

    public SelectionMode getMode() {
        return mode;
    }

    public void setMode(SelectionMode mode) {
        this.mode = mode;
    }

    /** Forgets the previous drag, ready for the next one. */
    public void startDetection() {
        firstItemState = true;
    }

    @Override
    public void onSelectionStarted(int start) {
        if (mode == SelectionMode.FirstItemDependent) {
            // Whether the first item was selected shows in the selection's size: selecting an
            // item that already is selected leaves it unchanged, and then it is toggled off.
            int before = selectionSize();
            callback.setSelectionRange(start, start, true);
            firstItemState = selectionSize() != before;
            if (!firstItemState) {
                callback.setSelectionRange(start, start, false);
            }
        } else {
            firstItemState = true;
            callback.setSelectionRange(start, start, true);
        }
    }

    @Override
    public void onSelectChange(int start, int end, boolean isSelected) {
        callback.setSelectionRange(start, end, isSelected ? firstItemState : !firstItemState);
    }

    @Override
    public void onSelectionFinished() {
        firstItemState = true;
    }

    private int selectionSize() {
        List<?> selection = callback.getSelection();
        return selection == null ? 0 : selection.size();
    }
}
