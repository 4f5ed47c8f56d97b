package app.listeners;

import android.widget.ImageButton;

import app.bookmark.AudioBookmarkSync;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Contract for a popup showing an audio bookmark: bound to an image button, shown and hidden, and
 * fed a title, progress and tag sets.
 */
public interface PopupCallback {
    void bindButton(ImageButton imageButton);

    void hide();

    void setFilterTags(@NotNull Set<String> tags);

    void setItem(@NotNull AudioBookmarkSync audioBookmarkSync);

    void setProgress(float progress);

    void setSelectedTags(@NotNull Set<String> tags);

    void setTitle(@NotNull String title);

    void show();
}
