/*
 * Declares three no-argument callbacks: prepare, release and cancel.
 */
package app.webview;

public interface WebViewListener {
    void onPrepare();
    void onRelease();
    void onCancel();
}
