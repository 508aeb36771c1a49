package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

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

    private static boolean hasArtwork(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LaunchArtwork) return true;
        }
        return false;
    }
}
