/*
 * Callbacks for page additions, renames, changes and removals, and for laying out a page with
 * animation and scroll-to-top flags.
 */
package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

public interface PageEventListener {

    void onPageAdded();

    void onPageNamed(@NotNull String name);

    void onPageChanged();

    void onPageRemoved();

    void onPageLayout(
            int pageIndex, int sourceId, boolean animate, boolean scrollToTop
    );
}
