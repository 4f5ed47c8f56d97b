package app.callbacks2;

import android.view.View;

import org.jetbrains.annotations.NotNull;

/**
 * Controls a progress layout: cancel handling, message by text or resource, show and hide.
 */
public interface ProcessingLayoutController {

    void setCancelListener(View.OnClickListener listener);

    void setMessageText(@NotNull String message);

    void setMessageRes(int resId);

    void show();

    void hideProgress();

    // The premium restore's names: the progress comes up through the cancel-listener slot and the
    // end is reported through show (see the import callbacks of app.restore2).
    default void showProgress(View.OnClickListener listener) {
        setCancelListener(listener);
    }

    default void onFinished() {
        show();
    }
}
