/*
 * Drives MainActivity under Robolectric and checks its launch artwork, failure screen, request
 * filter, file chooser and lifecycle cover by reading the view tree the activity builds. Each test
 * makes a fresh App, posts bridge messages through app.page(), advances the main looper with
 * App.idle() or idleFor, and then asserts on the children of the activity's content container. The
 * helpers retry and hasArtwork find the failure screen and the artwork by type rather than by
 * index, because those children come and go while the WebView is read as the first child.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the first child of android.R.id.content, which is the layout the activity set as its
     * content view; every test reads the WebView, artwork, cover and failure screen from it.
     */
    private static ViewGroup container(App app) {
        return (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The page is loaded from MainActivity.INDEX as soon as the activity is up. The artwork stays
     * until the page posts a launchPainted message, and that message only takes effect once the
     * looper runs it.
     */
    @Test
    public void launchBuildsTheWebViewAfterTheFirstFrameAndLaunchPaintedRemovesTheArtwork() throws Exception {
        App app = new App();
        ViewGroup container = container(app);
        assertTrue(container.getChildAt(0) instanceof WebView);
        assertEquals(MainActivity.INDEX, app.page().getLastLoadedUrl());
        assertTrue(hasArtwork(container));
        // The message is a JSON string with an id and an action, which is the shape the page sends
        // over the bridge.
        app.page().post(new JSONObject().put("id", "p1").put("action", "launchPainted").toString());
        // Without idling, the posted message would still sit in the main looper queue and the
        // artwork check would see the old tree.
        App.idle();
        assertFalse(hasArtwork(container));
    }

    @Test
    public void withoutLaunchPaintedTheTimeoutShowsTheFailureScreenAndRetryReloads() throws Exception {
        App app = new App();
        ViewGroup container = container(app);
        // Drains the scripts run so far, so the later check only sees what the reload injects.
        app.page().takeScripts();
        // Ten seconds without launchPainted lets the launch timeout fire, and the failure screen
        // then replaces the artwork.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // retry returns null when no LinearLayout is shown, so a missing failure screen makes
        // performClick below fail with a NullPointerException.
        Button retry = retry(container);
        assertFalse(hasArtwork(container));
        retry.performClick();
        App.idle();
        assertNull(retry(container));
        // The reloaded index page gets its native markers again.
        assertTrue(app.page().takeScripts().stream().anyMatch(script -> script.contains("nativeApp")));
        app.page().post(new JSONObject().put("id", "p2").put("action", "launchPainted").toString());
        // After the reloaded page posts launchPainted, eleven more seconds pass without the
        // failure screen coming back, so the painted message stops the pending timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(retry(container));
    }

    /**
     * Builds a WebResourceRequest by hand so the client methods can be called directly with a
     * chosen URL, main-frame flag and gesture flag; each one is a GET with no headers and is never
     * a redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyBundledAssetsAreServedAndNavigationStaysOnTheIndex() {
        App app = new App();
        WebView view = (WebView) container(app).getChildAt(0);
        WebViewClient client = app.page().getWebViewClient();
        // The index response must carry nosniff and a Content-Security-Policy that allows
        // same-origin scripts and WebAssembly compilation.
        WebResourceResponse page = client.shouldInterceptRequest(view, request(MainActivity.INDEX, true, false));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self' 'wasm-unsafe-eval'"));
        // The list holds a foreign host, a dot-dot segment, an encoded slash, an encoded dot in
        // the file name and an asset that does not exist; each one must get a 403 response, and a
        // null response would fail here on getStatusCode.
        for (String url : new String[]{"https://example.com/assets/web/index.html", MainActivity.ORIGIN + "/assets/web/../x",
                MainActivity.ORIGIN + "/assets/web/a%2Fb", MainActivity.ORIGIN + "/assets/web/index%2Ehtml",
                MainActivity.ORIGIN + "/assets/web/missing.js"}) {
            assertEquals(url, 403, client.shouldInterceptRequest(view, request(url, false, false)).getStatusCode());
        }
        // A fragment on the index stays in the WebView (false). Any other page is taken over
        // (true), and only a request with a user gesture hands the URL to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(view, request(MainActivity.INDEX + "#x", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://site.example/terms/", true, false)));
        // getNextStartedActivity returns null when nothing was started.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://site.example/terms/", true, true)));
        assertEquals("https://site.example/terms/", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFileChooserHandsOnlyAContentDocumentToThePage() {
        App app = new App();
        WebView view = (WebView) container(app).getChildAt(0);
        List<Uri[]> chosen = new ArrayList<>();
        // The chooser params are passed as null, and chosen collects each value the callback
        // receives, null included.
        app.page().getWebChromeClient().onShowFileChooser(view, chosen::add, null);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://documents/cv.pdf");
        // receiveResult feeds the picker result back as an activity result would; a content URI
        // reaches the page as a one-element array.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        app.page().getWebChromeClient().onShowFileChooser(view, chosen::add, null);
        picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A file URI is not handed on, but the callback is still called, with null, so a second
        // entry exists in chosen.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///etc/hosts")));
        assertEquals(document, chosen.get(0)[0]);
        assertNull(chosen.get(1));
    }

    @Test
    public void leavingCoversThePageTellsItAndBackMovesTheTaskUnlessThePageKeepsIt() {
        App app = new App();
        ViewGroup container = container(app);
        // The last child of the container is taken as the cover that hides the page.
        View cover = container.getChildAt(container.getChildCount() - 1);
        // Pausing alone shows the cover. Stopping then makes the activity run a script carrying
        // the bafangmian-background event.
        app.controller.pause();
        assertEquals(View.VISIBLE, cover.getVisibility());
        app.page().takeScripts();
        app.controller.stop();
        assertTrue(app.page().takeScripts().get(0).contains("bafangmian-background"));
        app.controller.start().resume();
        assertEquals(View.GONE, cover.getVisibility());
        // backResult is the page's answer to the back query: with "true" the page keeps the back
        // press and the task stays, while with "false" the activity moves the task to back.
        app.page().backResult = "true";
        app.activity.onBackPressed();
        App.idle();
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        app.page().backResult = "false";
        app.activity.onBackPressed();
        App.idle();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    /**
     * Returns the second child of the first LinearLayout in the container, which is taken as the
     * failure screen's retry button, or null when no LinearLayout is shown.
     */
    private static Button retry(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LinearLayout) {
                return (Button) ((LinearLayout) container.getChildAt(i)).getChildAt(1);
            }
        }
        return null;
    }

    /**
     * Reports whether any LaunchArtwork view is still in the container.
     */
    private static boolean hasArtwork(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LaunchArtwork) return true;
        }
        return false;
    }
}
