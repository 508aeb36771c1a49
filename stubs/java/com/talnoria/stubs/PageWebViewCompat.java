package com.talnoria.stubs;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Stand-in for the WebView provider's message-listener support, which Robolectric lacks. */
@Implements(WebViewCompat.class)
public class PageWebViewCompat {
    /**
     * Ignores the name and origin rules that WebViewCompat uses for injection.
     */
    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebViewCompat.WebMessageListener listener) {
        ((PageWebView) Shadow.extract(webView)).listen(listener);
    }
}
