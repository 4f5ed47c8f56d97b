/*
 * Receiver for tab drag start, move, drop and end, plus tab selection and closing by key string.
 */
package app.doctab;

public interface DocTabDragCallback {
    void onTabMoved(int fromIndex, int toIndex);

    void onTabDragMoved(float x, float y, int fromIndex, int toIndex);

    void onTabSelected(String docKey);

    void onTabDragStarted();

    void onTabClosed(String docKey);

    void onTabDragEnded();
}
