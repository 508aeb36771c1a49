/*
 * Hosts the app's web interface in a WebView that may only load bundled assets served under a
 * fixed https origin, and serves as the native host that the gateway calls back into. Startup runs
 * in stages: a splash, then a launch artwork view, then a WebView built after the first frame
 * draws, with a ten-second timer that shows a retry screen unless the page reports launchPainted
 * first. Page messages arrive through a web message listener limited to the main-frame index page
 * of that origin. Updater actions go to the updater and the remaining actions go to the gateway,
 * and both send their replies back as DOM events. The activity also handles payment launches,
 * microphone recording and its permission request, file picking, keep-awake flags, system bar
 * theming and back navigation, and uses the foreground and destroyed flags to refuse work while
 * hidden or torn down.
 */
package com.talnoria.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as the host for the gateway, which calls the payment, recording, theme and keep-awake
 * methods further down.
 */
public final class MainActivity extends Activity implements NativeGateway.Host {
    /**
     * The host that WebViewAssetLoader serves by default, so bundled assets appear as an ordinary
     * https origin; the message listener only accepts this exact origin.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The only page allowed to use the bridge, open the file chooser or receive wallet-return
     * hashes, as checked by isIndex.
     */
    static final String INDEX = ORIGIN + "/assets/web/index.html";

    /**
     * The two request codes let onRequestPermissionsResult and onActivityResult ignore results
     * that belong to other requests.
     */
    private static final int MICROPHONE_PERMISSION = 2401;
    private static final int PICK_FILE = 2402;
    /**
     * Gateway and updater replies may arrive off the UI thread, and WebView calls must run on the
     * main thread, so replies are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Scheduled for 10 s each time a WebView is built or reloaded; finishStartup cancels it, so it
     * only fires when the page never reports launchPainted.
     */
    private final Runnable startupTimeout = () -> {
        if (!this.destroyed && !this.startupComplete) showLoadFailure("界面暂时未能打开，请重新打开后继续。");
    };
    private WebView webView;
    private FrameLayout container;
    private View privacyCover;
    private View launchArtwork;
    private View loadFailure;
    /**
     * Holds at most one pending file chooser callback; finishFile hands it a result exactly once
     * and then clears it.
     */
    private ValueCallback<Uri[]> selectedFile;
    private NativeGateway gateway;
    private AndroidUpdater updater;
    private MicRecorder microphone;
    /**
     * The recording request that is waiting on the system permission dialog; while it is set, any
     * further recording request is refused.
     */
    private NativeGateway.RecordCallback pendingPermission;
    private boolean dark;
    /**
     * Two separate keep-awake requests are tracked; the window flag is on while either one is set
     * and the activity is in the foreground.
     */
    private boolean screenAwakeRequested;
    private boolean reviewAwakeRequested;
    /**
     * Volatile so that reads from threads other than the main thread see the latest value written
     * in onStart and onStop.
     */
    private volatile boolean foreground;
    private boolean destroyed;
    private boolean startupComplete;

    /**
     * The order id from a wallet return, held until the index page is showing and then delivered
     * once.
     */
    private String walletReturnOrder;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        readWalletReturn(intent);
        // Delivers the order at once if the index page is loaded; otherwise onPageFinished
        // delivers it later.
        showWalletReturn();
    }

    private void readWalletReturn(Intent intent) {
        var order = WechatPayResultActivity.consumeReturn(this, intent);
        // A null result leaves any order stored earlier in place, so a return that is still
        // waiting is not lost.
        if (order != null) walletReturnOrder = order;
    }

    private void showWalletReturn() {
        // When the current page is not the index, the order stays stored so that onPageFinished
        // can retry.
        if (walletReturnOrder == null || webView == null || webView.getUrl() == null
            || !isIndex(Uri.parse(webView.getUrl()))) return;
        // For example, order "A1" becomes "#wechat-order=A1". The field is cleared before the
        // script runs, so each return is delivered once.
        var orderHash = "#wechat-order=" + walletReturnOrder;
        walletReturnOrder = null;
        // JSONObject.quote turns the hash into a JS string literal, so any characters in the order
        // id stay inside the string; replace changes the hash without adding a history entry.
        webView.evaluateJavascript("window.location.replace(" + JSONObject.quote(orderHash) + ")", null);
    }

    private void finishFile(Uri uri) {
        // The field is cleared before the callback runs, so a call made again from inside the
        // callback cannot deliver a second result.
        var callback = selectedFile;
        selectedFile = null;
        // A null result tells the page that the pick was cancelled, which lets the WebView open a
        // chooser again later.
        if (callback != null) callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FILE) return;
        var uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Only content scheme Uris reach the page. A canceled pick, missing data or any other
        // scheme is reported as no file.
        finishFile(uri != null && "content".equals(uri.getScheme()) ? uri : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndroidX requires installSplashScreen before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Covers a cold start caused by a wallet return; warm returns arrive through onNewIntent.
        readWalletReturn(getIntent());
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        if (Build.VERSION.SDK_INT >= 30) {
            // The window draws behind the system bars; the insets listener below adds that space
            // back as padding.
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Keeps the app's content out of the recents thumbnail; on older versions only the privacy
        // cover shown in onPause hides it.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
        // Reads the saved theme before any view is colored, defaulting to light when nothing is
        // stored.
        dark = "dark".equals(getSharedPreferences("gateway-reading", MODE_PRIVATE).getString("theme", "light"));
        container = new FrameLayout(this);
        setContentView(container);
        // Pads the container so that all children sit clear of the system bars, the display cutout
        // and the on-screen keyboard.
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                var system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                var keyboard = insets.getInsets(WindowInsets.Type.ime());
                left = system.left;
                top = system.top;
                right = system.right;
                // The larger of the two bottoms wins. For example, a 48 px navigation bar and an
                // 800 px keyboard give 800, so the page shrinks above the keyboard.
                bottom = Math.max(system.bottom, keyboard.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom);
            // Consuming the insets stops the children from applying the same padding a second
            // time.
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
        // The predicate lets the recorder check that the activity is still visible and alive
        // before it keeps recording.
        microphone = new MicRecorder(this, () -> foreground && !destroyed);
        gateway = new NativeGateway(this, this);
        updater = new AndroidUpdater(this);
        launchArtwork = new LaunchArtwork(this);
        // Layer order: the launch artwork, then the privacy cover on top. The WebView is added
        // later at index 0, beneath both.
        container.addView(launchArtwork, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        privacyCover = createPrivacyCover();
        container.addView(privacyCover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        privacyCover.setVisibility(View.GONE);
        applyTheme();
        // The listener removes itself so it runs only once, and the post delays WebView creation
        // until after the first frame, so the artwork shows without waiting for the WebView.
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);
                container.post(() -> {
                    if (!destroyed) {
                        // The startup timer only starts once the WebView is really being built.
                        main.postDelayed(startupTimeout, 10_000);
                        buildWebView();
                    }
                });
                return true;
            }
        });
        // From API 33 back gestures go through the dispatcher; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    private void buildWebView() {
        webView = new WebView(this);
        // Index 0 keeps the artwork, the privacy cover and any failure screen drawn above the
        // page.
        container.addView(webView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebView.setWebContentsDebuggingEnabled(false);
        var settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        // File and content access, DOM storage, databases, caching, saved form data and pop-up
        // windows are all turned off; the page only receives what the asset loader serves.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // The page follows the system font size. For example, a font scale of 1.15 becomes a text
        // zoom of 115; onConfigurationChanged keeps it up to date.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        if (Build.VERSION.SDK_INT >= 33) {
            settings.setAlgorithmicDarkeningAllowed(false);
        }
        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                var page = view.getUrl();
                // Returning false means the chooser is not handled, so only the index page can ask
                // for files.
                if (page == null || !isIndex(Uri.parse(page))) return false;
                // Cancels any chooser that is still open before storing the new callback, so the
                // earlier callback still receives its one result.
                finishFile(null);
                selectedFile = filePathCallback;
                var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "text/plain", "text/markdown", "application/octet-stream"});
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (ActivityNotFoundException error) {
                    finishFile(null);
                    Toast.makeText(MainActivity.this, "未找到系统文件选择器", Toast.LENGTH_SHORT).show();
                }
                // True tells the WebView that this activity now owns the callback and will
                // complete it.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request, including microphone and camera, is denied;
                // recording only goes through the native startRecording path.
                request.deny();
            }
        });
        // Maps /assets/ on the origin to the APK's assets folder, so INDEX resolves to
        // assets/web/index.html.
        var assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // An external link opens in a browser only when the user tapped it in the main
                // frame and GatewayProtocol accepts it as an official legal or account link.
                if (request.isForMainFrame() && request.hasGesture() &&
                        (GatewayProtocol.officialLegalLink(request.getUrl().toString()) ||
                         GatewayProtocol.officialAccountLink(request.getUrl().toString()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(MainActivity.this, "未找到可打开网页的浏览器", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // True cancels the navigation. Every subframe navigation is cancelled, and a
                // main-frame navigation goes ahead only when it targets the index; for example,
                // ORIGIN/assets/web/other.html is stopped.
                return !request.isForMainFrame() || !isIndex(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                var uri = request.getUrl();
                // Requests outside the bundled assets never reach the network; they receive an
                // empty 403 response.
                if (!isBundledAsset(uri)) return blockedResponse();
                var response = assets.shouldInterceptRequest(uri);
                // An asset the loader cannot find also receives a 403 rather than falling through
                // to a network load.
                if (response == null || response.getData() == null) return blockedResponse();
                var headers = new HashMap<String, String>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                headers.put("Referrer-Policy", "no-referrer");
                // The policy limits scripts, fonts and connections to the origin itself, allows
                // WebAssembly compilation, and forbids frames, plugins, forms and changes to the
                // base URL.
                headers.put("Content-Security-Policy",
                        "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; " +
                        "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; " +
                        "media-src blob: data:; connect-src 'self'; worker-src 'self'; frame-src 'none'; " +
                        "object-src 'none'; base-uri 'none'; form-action 'none'");
                // Module scripts and streaming WebAssembly compilation need these exact MIME
                // types, so they are set from the file extension.
                if (uri.getPath().endsWith(".mjs")) response.setMimeType("text/javascript");
                if (uri.getPath().endsWith(".wasm")) response.setMimeType("application/wasm");
                response.setResponseHeaders(headers);
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                // Pages other than the index get neither the native markers nor wallet returns.
                if (!isIndex(Uri.parse(loadedUrl))) return;
                view.evaluateJavascript("document.documentElement.dataset.nativeApp='true';" +
                        "document.documentElement.dataset.nativePlatform='android';", null);
                showWalletReturn();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the retry screen; subresource errors are left to
                // the page.
                if (request.isForMainFrame()) showLoadFailure("界面暂时未能打开，请重新打开后继续。");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Stop recording and practice, drop the dead WebView and let the user reopen it.
                discardRecording();
                gateway.pausePractice();
                container.removeView(view);
                view.destroy();
                webView = null;
                showLoadFailure("界面暂时中断，练习已暂停。重新打开后可继续。");
                return true;
            }
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The gateway object is only injected into frames whose origin is in this set, so the
            // page reaches it by the name given here.
            WebViewCompat.addWebMessageListener(webView, "bafangmianGateway", Collections.singleton(ORIGIN),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Cap the message size before passing the string into the native bridge.
                    final String body;
                    try {
                        // getData throws for payloads that are not strings; those messages are
                        // ignored.
                        body = message.getData();
                    } catch (IllegalStateException error) {
                        return;
                    }
                    // The limit counts UTF-16 chars, not bytes: 6,291,456 chars.
                    // Messages from subframes, other origins, or pages other than the index are
                    // dropped.
                    if (!isMainFrame || !ORIGIN.equals(sourceOrigin.toString()) || body == null
                            || body.length() > GatewayProtocol.LIBRARY_MESSAGE_BYTES) return;
                    // The current URL is read again because the page may have navigated since the
                    // message was sent.
                    var current = view.getUrl() == null ? "" : view.getUrl();
                    if (!isIndex(Uri.parse(current))) return;
                    // The response may arrive after the WebView was destroyed, rebuilt or
                    // navigated, so each check runs again on the main thread before the event is
                    // dispatched.
                    NativeGateway.Reply reply = response -> main.post(() -> {
                        if (!destroyed && webView == view && view.getUrl() != null &&
                                isIndex(Uri.parse(view.getUrl()))) {
                            // The reply is encoded twice. For example, {"ok":true} becomes the
                            // string literal "{\"ok\":true}", which JSON.parse turns back into an
                            // object for event.detail.
                            view.evaluateJavascript("window.dispatchEvent(new CustomEvent('bafangmian-native',{detail:JSON.parse(" +
                                    JSONObject.quote(response.toString()) + ")}));", null);
                        }
                    });
                    var action = "";
                    try {
                        // A body that is not valid JSON leaves the action empty, and it still goes
                        // to gateway.handle.
                        action = new JSONObject(body).optString("action", "");
                    } catch (Exception ignored) {
                    }
                    if (action.equals("uiReady")) {
                        // Startup only finishes once the page reports launchPainted.
                        return;
                    } else if (action.equals("launchPainted")) {
                        // The callback fires once the current DOM has been drawn, so the artwork
                        // is removed only after the page is really on screen.
                        view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long requestId) {
                                if (!destroyed && webView == view && isIndex(Uri.parse(
                                        view.getUrl() == null ? "" : view.getUrl()))) {
                                    finishStartup();
                                }
                            }
                        });
                        return;
                    } else if (AndroidUpdater.isAction(action)) {
                        // The percent is inserted into the script as a bare number. The last
                        // argument lets the update run only while the app is in the foreground and
                        // no practice is active.
                        updater.handle(body, reply, percent -> main.post(() -> {
                            if (!destroyed && webView == view && view.getUrl() != null &&
                                    isIndex(Uri.parse(view.getUrl()))) {
                                view.evaluateJavascript(
                                    "window.dispatchEvent(new CustomEvent('bafangmian-update-progress',{detail:" +
                                        percent + "}));", null);
                            }
                        }), () -> isForeground() && !gateway.hasActivePractice());
                    } else gateway.handle(body, reply);
                });
            // The index loads only when the bridge can be attached; without the listener the page
            // could not reach the native side.
            webView.loadUrl(INDEX);
        } else {
            showLoadFailure("请先更新手机的 Android System WebView 或 Chrome，再重新打开八方面。");
        }
    }

    /**
     * Accepts only URLs under /assets/web/ on the origin with no port, user info or query, and no
     * backslash, NUL, dot segment or percent sign. For example, ORIGIN/assets/web/app.js passes,
     * while ORIGIN/assets/web/../x and ORIGIN/assets/web/%2e%2e/x both fail.
     */
    static boolean isBundledAsset(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) ||
                uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null) return false;
        var path = uri.getEncodedPath();
        if (path == null || !path.startsWith("/assets/web/") || path.indexOf('\\') >= 0 ||
            path.indexOf('\0') >= 0) return false;
        // A limit of -1 keeps trailing empty segments. Empty segments such as the one in "a//b"
        // are allowed, because only dot segments and percent signs are rejected.
        for (var segment : path.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..") || segment.contains("%")) return false;
        }
        return true;
    }

    static boolean isIndex(Uri uri) {
        // Because percent signs are already rejected, the decoded path here matches the encoded
        // path that was checked.
        return isBundledAsset(uri) && "/assets/web/index.html".equals(uri.getPath());
    }

    private static WebResourceResponse blockedResponse() {
        // An empty body with no-store, so a blocked request leaves nothing in a cache.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }
    /**
     * Placed over the page in onPause so the app switcher shows only the name; screen readers skip
     * it.
     */
    private View createPrivacyCover() {
        var cover = new TextView(this);
        cover.setText("八方面");
        cover.setTextSize(23);
        cover.setGravity(Gravity.CENTER);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return cover;
    }

    private void showLoadFailure(String message) {
        // Only one failure screen can exist at a time, and none is shown after onDestroy.
        if (destroyed || loadFailure != null) return;
        // Let the screen sleep again while the failure screen is shown.
        screenAwakeChanged(false);
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        var text = new TextView(this);
        text.setText(message);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(dark ? Color.WHITE : Color.rgb(32, 38, 46));
        layout.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var retry = new Button(this);
        retry.setText("重新打开");
        var params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 24;
        layout.addView(retry, params);
        // Retry removes the failure screen, starts the timer again and reloads; it relies on
        // launchPainted to clear the timer.
        retry.setOnClickListener(view -> {
            container.removeView(loadFailure);
            loadFailure = null;
            startupComplete = false;
            main.postDelayed(startupTimeout, 10_000);
            // After a render-process loss the WebView is gone and has to be rebuilt;
            // otherwise the existing one is reloaded.
            if (webView == null) buildWebView();
            else webView.reload();
            applyTheme();
        });
        layout.setBackgroundColor(canvas());
        loadFailure = layout;
        container.addView(layout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Removes the artwork and cancels the timer, so the failure screen is visible and the
        // timer cannot add another.
        finishStartup();
    }

    /**
     * Runs after the page is painted or when a failure is shown. The theme is applied again
     * because the system bar colors depend on whether the artwork is still present.
     */
    private void finishStartup() {
        startupComplete = true;
        if (launchArtwork != null) {
            container.removeView(launchArtwork);
            launchArtwork = null;
            applyTheme();
        }
        main.removeCallbacks(startupTimeout);
    }

    /**
     * Foreground lasts from onStart to onStop, so a visible but paused activity still counts as
     * foreground.
     */
    @Override protected void onStart() { super.onStart(); foreground = true; }
    @Override protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        if (privacyCover != null) privacyCover.setVisibility(View.GONE);
        // Restores the page's keep-awake request, because onStop cleared the window flag.
        screenAwakeChanged(screenAwakeRequested);
    }
    @Override protected void onPause() {
        if (privacyCover != null) {
            // The cover is placed on top before super.onPause so that the snapshot taken for
            // recents shows the cover and not the page.
            privacyCover.bringToFront();
            privacyCover.setVisibility(View.VISIBLE);
        }
        super.onPause();
    }
    @Override protected void onStop() {
        foreground = false;
        // Leaving the screen stops recording, cancels any permission request still waiting, and
        // pauses practice.
        discardRecording();
        if (gateway != null) gateway.pausePractice();
        if (webView != null) {
            // Tells the page it has gone to the background and pauses every audio and video
            // element before the WebView itself is paused.
            webView.evaluateJavascript("window.dispatchEvent(new Event('bafangmian-background'));document.querySelectorAll('audio,video').forEach(x=>x.pause());", null);
            webView.onPause();
        }
        // Only the window flag is cleared; the stored requests stay set so onResume can restore
        // the flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Completes any open file chooser before teardown, so the page's callback is not left
        // waiting.
        finishFile(null);
        destroyed = true;
        main.removeCallbacks(startupTimeout);
        if (gateway != null) gateway.close();
        if (updater != null) updater.close();
        if (microphone != null) microphone.close();
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public String payWechat(JSONObject order, String extData) throws Exception {
        if (!isForeground()) return "background";
        var appId = order.getString("appid");
        if (!"wechat_app".equals(order.optString("type")) ||
                !appId.matches("wx[A-Za-z0-9]{16}") ||
                !"Sign=WXPay".equals(order.optString("package")))
            throw new BridgeFailure(502, "微信支付参数无效。");
        // The API object is detached in finally whether the launch succeeds or throws.
        var api = WXAPIFactory.createWXAPI(this, appId, true);
        try {
            if (!api.isWXAppInstalled()) throw new BridgeFailure(409, "请先安装微信，或选择支付宝。");
            if (!api.registerApp(appId)) throw new BridgeFailure(409, "微信未能识别此应用。");
            var request = new PayReq();
            request.appId = appId;
            request.partnerId = order.getString("partnerid");
            request.prepayId = order.getString("prepayid");
            request.packageValue = "Sign=WXPay";
            request.nonceStr = order.getString("noncestr");
            request.timeStamp = order.getString("timestamp");
            request.sign = order.getString("sign");
            request.extData = extData;
            // Store the launch details before sending the request; stop if that fails.
            if (!WechatPayResultActivity.rememberLaunch(this, appId, extData, request.prepayId))
                throw new BridgeFailure(503, "无法保存微信返回信息，请重试。");
            // A launch that fails after rememberLaunch leaves the stored details behind; the 409
            // tells the page the wallet app did not open.
            if (!api.sendReq(request)) throw new BridgeFailure(409, "未能打开微信，请检查微信版本后重试。");
        } finally {
            api.detach();
        }
        return "launched";
    }

    @Override
    public String payOrder(String signedOrderInfo, boolean sandbox) {
        if (!isForeground()) return "background";
        if (sandbox) throw new IllegalArgumentException("支付环境不匹配");
        EnvUtils.setEnv(sandbox ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
        var result = new PayTask(this).payV2(signedOrderInfo, true);
        return GatewayProtocol.alipayWalletOutcome(result == null ? null : result.get("resultStatus"));
    }

    @Override public boolean isForeground() { return foreground && !destroyed; }

    @Override public void startRecording(NativeGateway.RecordCallback callback) {
        // Each refusal completes the callback with a message at once, so the page never waits on a
        // request that was refused.
        if (!isForeground()) {
            callback.complete(null, "请返回练习页面后再开始录音。");
            return;
        }
        // Only one permission request may be in flight; a second request is turned away while the
        // first is waiting.
        if (pendingPermission != null) {
            callback.complete(null, "请先完成麦克风授权。");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingPermission = callback;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
        } else {
            microphone.start(callback::complete);
        }
    }

    @Override public void stopRecording(NativeGateway.RecordCallback callback) { microphone.stop(callback::complete); }
    /**
     * Throws away any recording in progress and ends a permission wait with a cancel message; the
     * field is cleared before the callback runs so the callback cannot be called twice.
     */
    @Override public void discardRecording() {
        if (microphone != null) microphone.discard();
        var waiting = pendingPermission;
        if (waiting != null) {
            pendingPermission = null;
            waiting.complete(null, "录音已取消，返回练习后可重新开始。");
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MICROPHONE_PERMISSION) return;
        var callback = pendingPermission;
        pendingPermission = null;
        if (callback == null) return;
        // An empty result, which happens when the dialog is interrupted, counts as a denial. A
        // grant that arrives after the app has left the foreground also does not start recording.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isForeground()) {
            microphone.start(callback::complete);
        } else {
            callback.complete(null, "未开启麦克风权限，可在系统设置中允许，也可以输入回答。");
        }
    }

    @Override public void preferencesChanged(String theme) {
        dark = "dark".equals(theme);
        applyTheme();
    }

    /**
     * For example, with active false and review true the flag stays on while in the foreground.
     * When the app is hidden the flag is always cleared, but the request is still stored for
     * onResume.
     */
    @Override public void screenAwakeChanged(boolean active) {
        screenAwakeRequested = active;
        if (active || reviewAwakeRequested) {
            if (!isForeground()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override public void reviewAwakeChanged(boolean active) {
        // Recomputes the flag using the stored screen request, so review and screen requests never
        // override each other.
        reviewAwakeRequested = active;
        screenAwakeChanged(screenAwakeRequested);
    }

    /**
     * The page background color for the current theme; the WebView, the privacy cover and the
     * failure screen all use it.
     */
    private int canvas() { return dark ? Color.rgb(23, 23, 25) : Color.WHITE; }

    private void applyTheme() {
        boolean lightBars;
        // While the artwork is present, the bar icons and colors come from launch resources; after
        // that they follow the page theme.
        if (launchArtwork != null) {
            lightBars = getResources().getBoolean(R.bool.launch_light_bars);
        } else {
            lightBars = !dark;
        }
        var color = launchArtwork == null ? canvas() : getColor(R.color.launch_canvas);
        container.setBackgroundColor(color);
        if (webView != null) webView.setBackgroundColor(canvas());
        if (privacyCover != null) {
            privacyCover.setBackgroundColor(canvas());
            ((TextView) privacyCover).setTextColor(dark ? Color.WHITE : Color.rgb(32, 38, 46));
        }
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(
            Build.VERSION.SDK_INT < 27 ? Color.rgb(32, 38, 46) : color);
        if (Build.VERSION.SDK_INT >= 30) {
            var controller = getWindow().getInsetsController();
            // The mask covers both bits, so both light appearances are set together or cleared
            // together.
            if (controller != null) controller.setSystemBarsAppearance(
                    lightBars ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            // Below API 27 the navigation bar stays dark (above), so its icons stay light.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    (lightBars ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        (Build.VERSION.SDK_INT < 27 ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : 0));
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null)
            webView.getSettings().setTextZoom(Math.round(newConfig.fontScale * 100));
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Without a WebView the task simply goes to the background. Otherwise the page gets a
     * cancelable event; if it calls preventDefault the script returns "true" and the app stays,
     * and any other result sends the task to the background instead of finishing the activity.
     */
    private void handleBack() {
        if (webView == null) {
            moveTaskToBack(true);
            return;
        }
        var script = "(()=>{const e=new Event('bafangmian-back',{bubbles:true,cancelable:true});" +
                "document.dispatchEvent(e);return e.defaultPrevented;})()";
        webView.evaluateJavascript(script, result -> {
            if (!destroyed && !"true".equals(result)) moveTaskToBack(true);
        });
    }

}
