/*
 * Callbacks for a vertical scroll delta and for completion or dismissal.
 */
package app.callbacks2;

public interface ScrollListener {
    void onScrolled(int deltaY);

    void onComplete();

    void onDismiss();
}
