/*
 * Declares what a floating tool UI offers: attaching, showing, hiding, highlighting, resetting and
 * removing views; opening and dismissing panels; expanding, collapsing and hiding a toolbar;
 * scaling; and a threshold test on a float.
 */
package app.ui.actions;

import android.view.View;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

import common.ActionCallback;

public interface FloatingToolCallbacks {
    void attachToolView(View view);

    boolean isBeyondThreshold(float value);

    void setScale(float beta);

    void setOverlayLayout(RelativeLayout overlayLayout);

    void onPanelOpened();

    void dismissPanel();

    void showSettingsPanel(@NotNull ActionCallback callback);

    void expandToolbar();

    void collapseToolbar();

    void hideToolbar();

    void updateLayout();

    void refreshTools();

    void showView(View view);

    void hideView(View view);

    void highlightView(View view);

    void resetView(View view);

    void removeView(View view);
}
