// Stand-in for Capacitor's Bridge: holds the WebView and hands each page start and page finish
// to every WebViewListener.
package com.getcapacitor;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Its constructor replaces the WebView's client; later-added listeners still get events, as each
 * callback walks the live list.
 */
public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : webViewListeners) listener.onPageStarted(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) listener.onPageLoaded(view);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }
}
