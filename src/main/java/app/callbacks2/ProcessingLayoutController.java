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
}
