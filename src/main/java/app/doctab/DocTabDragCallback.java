package app.doctab;

/**
 * These are events raised while tabs are picked, dragged, reordered or closed.
 */
public interface DocTabDragCallback {
    void onTabMoved(int i, int i2);

    void onTabDragMoved(float f, float f2, int i, int i2);

    void onTabSelected(String str);

    void onTabDragStarted();

    void onTabClosed(String str);

    void onTabDragEnded();
}
