package app.popup.container;

import android.graphics.Rect;

import org.jetbrains.annotations.NotNull;

/**
 * Lifecycle, visibility and highlight callbacks for a popup note container.
 */
public interface PopupNoteContainerListener {

    /** The split mode of the container was set (on or off). */
    void onSplitModeChanged();

    /** Height the container may use, in pixels. */
    int getHostHeight();

    boolean isDocked();

    /** The split pane finished hiding. */
    void onHideAnimationEnd();

    /** The container is shown before its PDF view and drag callback exist. */
    void onPopupFirstShow();

    /** Runs the first-show setup, which hands the container its drag callback. */
    default void load() {
        onPopupFirstShow();
    }

    /** The split button asks to open the popup's document and page in the main view. */
    void onPageChanged(String fileKey, String pageKey);

    void onFullscreenRequested();

    void onCloseRequested();

    /** The container moved or resized to rect (window coordinates). */
    void onPopupBoundsChanged(@NotNull Rect rect, String documentKey);

    void onPopupVisible();

    void onPopupHidden();

    /** Shows the container again in the popup display mode chosen last (floating or split). */
    void onPopupDisplayModeChanged();

    /** The hidden container is asked to show (the three-finger start): it opens in its display mode. */
    default void onShowRequested() {
        onPopupDisplayModeChanged();
    }
}
