/*
 * Lets the WebView load http and https links itself and sends every other link scheme to the
 * system as a view intent. It also forwards page start and page finish to an optional
 * PageCallback.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.text.StringsKt;

public final class BelvirixWebViewClient extends WebViewClient {
    public PageCallback listener;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        var strUrl = request != null ? request.getUrl() : null;
        var url = strUrl != null ? strUrl.toString() : null;
        if (url == null || StringsKt.startsWith(url, "http://", false) || StringsKt.startsWith(url, "https://", false)) {
            return false;
        }

        // Non-web links are handed to the system.
        try {
            var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            var context = view != null? view.getContext() : null;
            if (context != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.i("BelvirixWV", "shouldOverrideUrlLoading Exception:" + e);
        }

        // True is returned even when there is no context or starting the activity throws, so the
        // WebView never loads such a link. A mailto: link with no app to handle it is only logged.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        var listener = this.listener;
        if (listener != null) {
            listener.onStarted(view, url, favicon);
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        var listener = this.listener;
        if (listener != null) {
            listener.onFinished(view, url);
        }
    }
}
