/*
 * Is told when a WebView page starts loading and when it finishes.
 */
package app.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface PageCallback {
    void onStarted(WebView view, String url, Bitmap favicon);
    void onFinished(WebView view, String url);
}
