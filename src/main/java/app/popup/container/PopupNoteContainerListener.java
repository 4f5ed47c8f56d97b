package app.popup.container;

import android.graphics.Rect;

import org.jetbrains.annotations.NotNull;

/**
 * Lifecycle, visibility and highlight callbacks for a popup note container.
 */
public interface PopupNoteContainerListener {

    void onStart();

    void onStop();

    void onPause();

    void showLabels(String page, String item);

    boolean isReady();

    void reset();

    int getCount();

    void hide();

    void show();

    void refresh();

    /**
     * rect must not be null.
     */
    void highlight(@NotNull Rect rect, String id);

    void dismiss();

}
