// Stand-in for Capacitor's BridgeActivity, whose Android library can't be had here: it shows the
// app's start page in a WebView with JavaScript on, wrapped in a Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
