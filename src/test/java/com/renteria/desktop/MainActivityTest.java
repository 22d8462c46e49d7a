/*
 * Runs MainActivity under Robolectric and checks what it is expected to do on launch, on an
 * emulator, when JavaScript calls the "Android" bridge object's openExternal, and after a page
 * finishes loading. The last check compares the most recently evaluated script against the whole
 * of the public/shell.js asset, Base64-encoded and quoted, once with normal asset reads and once
 * with reads capped at 100 bytes.
 */
package com.renteria.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A nonzero bitwise AND means FLAG_SECURE is set on the window, which keeps Android from
     * capturing its contents in screenshots.
     */
    private static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void launchShowsStartPageInSecureWindowWithBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertEquals("file:///android_asset/public/index.html", webView.getLastLoadedUrl());
        assertTrue(secure(activity));
        assertNotNull(webView.getJavascriptInterface("Android"));
    }

    @Test
    public void emulatorFinishesWithNothingAttached() {
        // Sets the hardware name Robolectric reports, which this test expects MainActivity to
        // treat as an emulator and to refuse to start.
        ShadowBuild.setHardware("ranchu");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(secure(activity));
        assertNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Android"));
    }

    @Test
    public void openExternalStartsBrowserOnlyForSafeUrls() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Android");
        // setAccessible lets the reflective call succeed even when the class of the interface
        // object is not public.
        Method openExternal = bridge.getClass().getMethod("openExternal", String.class);
        openExternal.setAccessible(true);

        openExternal.invoke(bridge, "https://example.org/a");
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // the most recent invoke started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/a", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No component means an implicit intent, which Android resolves to a browser or other app
        // that handles the URL.
        assertNull(intent.getComponent());

        // A local file URL, a content provider URL, an intent URL, a relative path and null must
        // each start nothing.
        for (String url : new String[] {"file:///sdcard/a", "content://a/b", "intent://a#Intent;end", "a/b", null}) {
            openExternal.invoke(bridge, url);
            // Passing the URL as the message makes a failure name the input that got through.
            assertNull(url, shadowOf(activity.getApplication()).getNextStartedActivity());
        }
    }

    /** An asset stream whose read(byte[]) returns at most 100 bytes a call, as InputStream allows. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShortReadAssetStream extends org.robolectric.shadows.ShadowArscAssetInputStream {
        @RealObject private InputStream real;

        @Implementation
        protected int read(byte[] b) throws IOException {
            // Capping each read at 100 bytes breaks any reader that assumes a single read fills
            // the buffer, so the shell would come out truncated.
            return real.read(b, 0, Math.min(b.length, 100));
        }
    }

    @Test
    public void everyPageGetsTheShell() throws Exception {
        assertPagesGetTheWholeShell();
    }

    @Test
    @Config(shadows = ShortReadAssetStream.class)
    public void everyPageGetsTheWholeShellFromShortReads() throws Exception {
        assertPagesGetTheWholeShell();
    }

    /**
     * Robolectric loads no real page, so the client's callbacks are invoked by hand; the stub
     * Bridge passes them on to its WebViewListeners.
     */
    private static void assertPagesGetTheWholeShell() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "file:///android_asset/public/index.html", null);
        client.onPageFinished(webView, "file:///android_asset/public/index.html");

        try (InputStream shell = activity.getAssets().open("public/shell.js")) {
            // NO_WRAP leaves out line breaks, so the encoded shell can appear as a single-quoted
            // literal inside the evaluated script.
            String b64 = Base64.encodeToString(shell.readAllBytes(), Base64.NO_WRAP);
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'" + b64 + "'"));
        }
    }
}
