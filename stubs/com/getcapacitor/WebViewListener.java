// Stand-in for Capacitor's WebViewListener: empty callbacks that a listener overrides.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    public void onPageStarted(WebView webView) {}

    public void onPageLoaded(WebView webView) {}
}
