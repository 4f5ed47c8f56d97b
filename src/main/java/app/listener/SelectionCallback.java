/*
 * Declares a selection-changed notification and a query for whether anything is selected.
 */
package app.listener;

public interface SelectionCallback {
    void onSelectionChanged();
    boolean hasSelection();
}
