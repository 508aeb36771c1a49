package com.talnoria.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView provider's feature list: the message listener is the feature it has. */
@Implements(WebViewFeature.class)
public class PageWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
