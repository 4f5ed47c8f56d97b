/*
 * Callback set for a fragment: a non-null text message; reset, cancel, show, hide and refresh
 * signals; and an item event tagged with a FragmentType and a possibly null Integer.
 */
package app.listeners2;

import app.mainui.FragmentType;

import org.jetbrains.annotations.NotNull;

public interface FragmentButtonListener {
    void onMessage(@NotNull String message);

    void onReset();

    void onCancel();

    void onShow();

    void onHide();

    void onRefresh();

    void onItemEvent(@NotNull FragmentType type, Integer value);
}
