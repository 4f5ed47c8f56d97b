package app.listener;

/**
 * Told when an item of the search filter popup is picked; the scope itself is already stored.
 */
public interface PopupDismissListener {
    /** Runs the search again under the scope just stored. */
    void applySearchFilter();

    /** [index] is the picked filter: 0 all, 1 PDFs, 2 notes. */
    default void onItemSelectedAndDismiss(int index) {
        applySearchFilter();
    }
}
