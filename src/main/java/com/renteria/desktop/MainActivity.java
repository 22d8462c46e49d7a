/*
 * Hosts the app's web content in a Capacitor bridge activity. On devices whose build fields look
 * like an emulator it closes at once; otherwise it marks the window secure. It exposes an object
 * named Android to page scripts, whose openExternal hands links to other apps. It also registers a
 * listener that runs the bundled public/shell.js in the page when a page starts and again when it
 * has loaded. The script is read from assets once and cached in shellSource for injectShell to
 * reuse.
 */
package com.renteria.desktop;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "AbqEdu";
    /**
     * Null until the first loadShellSource call, then the script text, or empty if the read
     * failed, so a failed read is not retried.
     */
    private String shellSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked after super.onCreate so finish acts on a created activity; returning skips all
        // setup below.
        if (isEmulator()) {
            Log.w(TAG, "Emulator detected, refusing to run for content protection.");
            finish();
            return;
        }

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // WebView content debugging is switched off only when the app lacks the debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.addJavascriptInterface(new AbqBridge(), "Android");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to attach JS bridge", e);
        }

        // Injection runs on both callbacks for each page; the wrapper's guard on
        // window.__ABQ_SHELL_LOADED__ skips the script once that flag is truthy.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                super.onPageStarted(webView);
                injectShell(webView);
            }

            @Override
            public void onPageLoaded(WebView webView) {
                super.onPageLoaded(webView);
                injectShell(webView);
            }
        });
    }

    /**
     * Any single match counts. For example, a FINGERPRINT beginning with "generic/" returns true,
     * as does a Google brand whose model contains "sdk".
     */
    private boolean isEmulator() {
        String hw = safe(android.os.Build.HARDWARE);
        String pr = safe(android.os.Build.PRODUCT);
        String mo = safe(android.os.Build.MODEL);
        String br = safe(android.os.Build.BRAND);
        String fp = safe(android.os.Build.FINGERPRINT);
        return hw.contains("goldfish")
            || hw.contains("ranchu")
            || hw.contains("vbox86")
            || hw.contains("qemu")
            || pr.contains("sdk")
            || pr.contains("emulator")
            || fp.startsWith("generic")
            || fp.contains("emulator")
            || mo.contains("emulator")
            || mo.contains("android sdk built for")
            || (br.equals("google") && mo.contains("sdk"));
    }

    /**
     * Null becomes empty, so the contains, startsWith and equals checks never throw.
     */
    private String safe(String s) {
        return (s == null ? "" : s).toLowerCase();
    }

    /**
     * Synchronized so that concurrent callers see one cached result.
     */
    private synchronized String loadShellSource() {
        if (shellSource != null) return shellSource;
        try {
            InputStream is = getAssets().open("public/shell.js");
            // One read call may return fewer bytes than the asset holds, so read until the end.
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) out.write(buffer, 0, read);
            is.close();
            shellSource = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read public/shell.js", e);
            shellSource = "";
        }
        return shellSource;
    }

    private void injectShell(WebView webView) {
        try {
            String src = loadShellSource();
            if (src.isEmpty()) return;
            byte[] bytes = src.getBytes(StandardCharsets.UTF_8);
            // Base64 keeps quotes and line breaks in the script from ending the single-quoted
            // literal below, and NO_WRAP keeps newlines out of it.
            String b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            // atob yields one character per UTF-8 byte, and escape followed by decodeURIComponent
            // rebuilds the original text, so non-ASCII characters survive. Errors go to the
            // console instead of escaping.
            String wrapper = "try{(function(){var s=window.__ABQ_SHELL_LOADED__;if(s)return;"
                + "var code=decodeURIComponent(escape(atob('" + b64 + "')));"
                + "new Function(code)();})();}catch(e){console.error('abq:shell',e)}";
            webView.evaluateJavascript(wrapper, null);
        } catch (Exception e) {
            Log.e(TAG, "Shell injection failed", e);
        }
    }

    private class AbqBridge {
        @android.webkit.JavascriptInterface
        public void openExternal(String rawUrl) {
            if (rawUrl == null) return;
            try {
                Uri uri = Uri.parse(rawUrl);
                String scheme = uri.getScheme();
                // Links with no scheme, or with the file, content or intent scheme, are refused,
                // so only other schemes such as http reach the view intent.
                if (scheme == null
                    || "file".equalsIgnoreCase(scheme)
                    || "content".equalsIgnoreCase(scheme)
                    || "intent".equalsIgnoreCase(scheme)) {
                    Log.w(TAG, "Refusing to open url: " + rawUrl);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, the view action for this URI is resolved by
                // the system as usual.
                intent.setComponent(null);
                intent.setSelector(null);
                // Starts the handling activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Cannot open external url: " + rawUrl, e);
            }
        }
    }
}
