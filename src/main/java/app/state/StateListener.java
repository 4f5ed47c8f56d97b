/*
 * Callbacks for a component's open, pause, resume, progress, selection, reset, finish and close
 * events.
 */
package app.state;

public interface StateListener {
    void onClose();

    void onFinish();

    void onOpen();

    void onPause();

    void onProgress(int i);

    void onResume();

    void onReset();

    void onSelect(int position);

}
