/*
 * Checks MainActivity's start under Robolectric. The WebView loads APP_URL, which its
 * WebViewClient serves from the app's assets. A back press walks WebView history before the task
 * is sent to the back. An old system WebView gets an update dialog instead of the page. webViewOf,
 * get and read are shared with the other tests and Demarrage, to reach the WebView, build a
 * request and read a served body.
 */
package com.talbevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Takes the first child of the content frame and casts it; unlike Page.webView, it throws if
     * that child is not a WebView.
     */
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A main-frame GET with no headers, enough for shouldInterceptRequest; only the URL varies.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is left open.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void startLoadsThePageFromTheAssetsAndBackWalksHistory() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(MainActivity.APP_URL, shadow.getLastLoadedUrl());

        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(webView, get(MainActivity.APP_URL));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("KajyUpdater.check()"));
        // Three cases. The app URL is served as text/html. An unknown asset on the asset host
        // still gets a response, but with null data. A URL on another host gets null, which leaves
        // the load to the WebView.
        WebResourceResponse missing = shadow.getWebViewClient().shouldInterceptRequest(webView,
                get("https://appassets.androidplatform.net/assets/absent.js"));
        assertNull(missing.getData());
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(webView, get("https://example.org/x.js")));

        // With history, one back press calls goBack once; without it, the activity moves its task
        // to the back.
        shadow.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void anOldWebViewShowsTheUpdateDialogInstead() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        // This version is treated as too old: the dialog titled "Mise à jour nécessaire" is shown.
        webViewPackage.versionName = "69.0.3497.100";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Mise à jour nécessaire", title.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the click's queued work has run before the started activity and
        // isFinishing are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the WebView's store page and finishes the activity.
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
