/*
 * Show and hide notifications, plus a query for current visibility.
 */
package app.callbacks2;

public interface ViewStateController {
    void onShow();

    void onHide();

   boolean isVisible();
}
