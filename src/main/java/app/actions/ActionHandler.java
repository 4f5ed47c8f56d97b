/*
 * Callbacks for showing and hiding a list and selecting an indexed string.
 */
package app.actions;

import org.jetbrains.annotations.NotNull;

public interface ActionHandler {
    void onHide();

    boolean onSelect(int index, @NotNull String value);

    void onShow();
}
