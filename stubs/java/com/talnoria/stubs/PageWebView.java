package com.talnoria.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's WebView provider, which Robolectric lacks: it loads a page through the
 * app's WebViewClient (served by its asset loader, or failed as a main-frame error), keeps the
 * page's message listener, answers visual-state callbacks, and keeps every script that the app
 * sends to the page. The page's own part (its messages) is played by whoever calls post.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private static final Pattern EVENT = Pattern.compile(
            "window\\.dispatchEvent\\(new CustomEvent\\('([a-z-]+)',\\{detail:(?:JSON\\.parse\\((\".*\")\\)|([^}]*))\\}\\)\\);");
    private static PageWebView current;

    @RealObject private WebView real;
    private WebViewCompat.WebMessageListener listener;
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    /** What the page's bafangmian-back handler answers: "true" when it keeps the app open. */
    public String backResult = "false";

    /** The WebView that loaded a page last. */
    public static PageWebView current() {
        return current;
    }

    void listen(WebViewCompat.WebMessageListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        current = this;
        load(url);
    }

    @Implementation
    protected void reload() {
        load(getUrl());
    }

    private void load(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            WebResourceRequest request = new Request(Uri.parse(url), true, false);
            WebResourceResponse response = client.shouldInterceptRequest(real, request);
            // Status 0 is a response whose code was left to the default, 200.
            if (response != null && response.getStatusCode() < 300) {
                client.onPageFinished(real, url);
            } else {
                client.onReceivedError(real, request, new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
                    @Override public CharSequence getDescription() { return "blocked"; }
                });
            }
        });
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (callback != null) {
            String result = script.contains("bafangmian-back") ? backResult : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    /** The page posts a message to bafangmianGateway, from the main frame of the app's origin. */
    public void post(String body) {
        if (listener == null) throw new IllegalStateException("the page has no bridge");
        if (wasDestroyCalled()) throw new IllegalStateException("the page is gone with its WebView");
        listener.onPostMessage(real, new WebMessageCompat(body), Uri.parse("https://appassets.androidplatform.net"),
                true, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) {}
                    @Override public void postMessage(byte[] message) {}
                });
    }

    /** The user taps a link to url in the page: true when the app takes the navigation away from the WebView. */
    public boolean tap(String url) {
        return getWebViewClient().shouldOverrideUrlLoading(real, new Request(Uri.parse(url), true, true));
    }

    /** The page requests url (a script, an image, anything): what the app answers, null to go to the network. */
    public WebResourceResponse fetch(String url) {
        return getWebViewClient().shouldInterceptRequest(real, new Request(Uri.parse(url), false, false));
    }

    /** The page's file input is tapped: false when the app opens no chooser. */
    public boolean chooseFile(ValueCallback<Uri[]> chosen) {
        return getWebChromeClient().onShowFileChooser(real, chosen, null);
    }

    /** The WebView's renderer process dies, and the app is told as the WebView tells it. */
    public void rendererGone() {
        getWebViewClient().onRenderProcessGone(real, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
        });
    }

    /** The scripts that the app sent to the page since the last call. */
    public List<String> takeScripts() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }

    /** The detail of a bafangmian-native event, or null for any other script. */
    public static JSONObject nativeReply(String script) throws Exception {
        Matcher matcher = EVENT.matcher(script);
        if (!matcher.matches() || !"bafangmian-native".equals(matcher.group(1))) return null;
        return new JSONObject(new JSONArray("[" + matcher.group(2) + "]").getString(0));
    }

    /** What the page sees of a script, as one line. */
    public static String describe(String script) throws Exception {
        Matcher matcher = EVENT.matcher(script);
        if (matcher.matches()) {
            return matcher.group(2) != null ? "reply " + nativeReply(script) : matcher.group(1) + " " + matcher.group(3);
        }
        Matcher location = Pattern.compile("window\\.location\\.replace\\((\".*\")\\)").matcher(script);
        if (location.matches()) return "location " + new JSONArray("[" + location.group(1) + "]").getString(0);
        if (script.contains("bafangmian-background")) return "event bafangmian-background";
        if (script.contains("bafangmian-back")) return "event bafangmian-back";
        if (script.contains("nativeApp")) return "page loaded (native markers set)";
        return "script " + script;
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;
        private final boolean gesture;

        Request(Uri url, boolean mainFrame, boolean gesture) {
            this.url = url;
            this.mainFrame = mainFrame;
            this.gesture = gesture;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return gesture; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
