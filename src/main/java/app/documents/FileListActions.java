/*
 * Callbacks for a file list: refreshFabState, and getStyleProvider, which returns a non-null
 * FragmentType.
 */
package app.documents;

import app.mainui.FragmentType;

import org.jetbrains.annotations.NotNull;

public interface FileListActions {
    void refreshFabState();

    @NotNull
    FragmentType getStyleProvider();
}
