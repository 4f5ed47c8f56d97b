package app.mypage;

import org.jetbrains.annotations.NotNull;

public interface MyPageListener {
    /**
     * Called with the content that was opened; the other methods report event changes and closing.
     */
    void onContentOpened(@NotNull ElveTiaHost content);

    void onEventUpdated(@NotNull String title, @NotNull String message, boolean enabled, long time);

    void onClosed();
}
