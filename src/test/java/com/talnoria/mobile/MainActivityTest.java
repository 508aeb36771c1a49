package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ViewGroup container(App app) {
        return (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchBuildsTheWebViewAfterTheFirstFrameAndLaunchPaintedRemovesTheArtwork() throws Exception {
        App app = new App();
        ViewGroup container = container(app);
        assertTrue(container.getChildAt(0) instanceof WebView);
        assertEquals(MainActivity.INDEX, app.page().getLastLoadedUrl());
        assertTrue(hasArtwork(container));
        app.page().post(new JSONObject().put("id", "p1").put("action", "launchPainted").toString());
        App.idle();
        assertFalse(hasArtwork(container));
    }

    @Test
    public void withoutLaunchPaintedTheTimeoutShowsTheFailureScreenAndRetryReloads() throws Exception {
        App app = new App();
        ViewGroup container = container(app);
        app.page().takeScripts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Button retry = retry(container);
        assertFalse(hasArtwork(container));
        retry.performClick();
        App.idle();
        assertNull(retry(container));
        // The reloaded index page gets its native markers again.
        assertTrue(app.page().takeScripts().stream().anyMatch(script -> script.contains("nativeApp")));
        app.page().post(new JSONObject().put("id", "p2").put("action", "launchPainted").toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(retry(container));
    }

    private static Button retry(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LinearLayout) {
                return (Button) ((LinearLayout) container.getChildAt(i)).getChildAt(1);
            }
        }
        return null;
    }

    private static boolean hasArtwork(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LaunchArtwork) return true;
        }
        return false;
    }
}
