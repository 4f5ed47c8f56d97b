/*
 * Callbacks for adding a DDayItem, reporting a timed titled event, and refreshing.
 */
package app.mypage;

import org.jetbrains.annotations.NotNull;

public interface MyPageListener {
    void addListener(@NotNull DDayItem item);

    void onEvent(@NotNull String title, @NotNull String message, boolean enabled, long time);

    void refresh();
}
