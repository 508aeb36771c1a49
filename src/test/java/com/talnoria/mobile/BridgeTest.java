package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page messages through MainActivity's listener to NativeGateway and the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Shared empty payload; each send serializes it, so no test changes it.
     */
    private static final JSONObject NONE = new JSONObject();

    @Test
    public void anUnknownActionIsRefusedWithAPlainError() throws Exception {
        // Refused during handle's synchronous checks, before any worker or gateway call.
        JSONObject reply = new App().send("deleteEverything", NONE);
        assertEquals(400, reply.getInt("status"));
        assertEquals("UNSUPPORTED_ACTION", reply.getJSONObject("error").getString("code"));
        assertEquals(JSONObject.NULL, reply.get("value"));
    }

    @Test
    public void plainActionsAreForwardedToTheGateway() throws Exception {
        App app = new App();
        app.signIn();
        assertEquals(3, app.value("plans", NONE).getJSONArray("plans").length());
        String content = Base64.getEncoder().encodeToString("简历".getBytes("UTF-8"));
        JSONObject upload = app.value("libraryUploadAsset", new JSONObject().put("title", "cv.txt")
                .put("mime", "text/plain").put("content_base64", content));
        // The commit refers to the upload by the upload_id the first call returned.
        String id = app.value("libraryCommit", new JSONObject().put("upload_id", upload.getString("upload_id")))
                .getString("id");
        assertEquals(id, app.value("library", NONE).getJSONArray("documents").getJSONObject(0).getString("id"));
        assertEquals(content, app.value("libraryAsset", new JSONObject().put("id", id)).getString("content_base64"));
    }

    @Test
    public void messagesAreCappedAndOnlyLibraryUploadsGetTheLargerCap() throws Exception {
        App app = new App();
        app.signIn();
        // The pad alone fills the normal cap, so with the envelope the message is over it and gets
        // 413.
        String big = "a".repeat(GatewayProtocol.MAX_REQUEST_BYTES);
        assertEquals(413, app.send("plans", new JSONObject().put("pad", big)).getInt("status"));
        // The same bytes grow by a third as base64, three bytes to four characters, yet still fit
        // the larger library cap.
        JSONObject upload = app.value("libraryUploadAsset", new JSONObject().put("title", "big.txt")
                .put("mime", "text/plain").put("content_base64", Base64.getEncoder().encodeToString(big.getBytes())));
        assertEquals(big.length(), upload.getInt("bytes"));
    }

    @Test
    public void aSavedDarkThemeRecoloursTheAppAndIsKeptForTheNextStart() throws Exception {
        App app = new App();
        app.signIn();
        // Posted without waiting for a reply, before the theme is saved.
        app.page().post(new JSONObject().put("id", "p").put("action", "launchPainted").toString());
        assertEquals("dark", app.value("savePreferences", new JSONObject().put("theme", "dark")).getString("theme"));
        App.idle();
        // The colour this test expects for the dark theme, read after the main looper has run the
        // posted change.
        assertEquals(0xFF171719, background(app));
        assertEquals("dark", app.activity.getSharedPreferences("gateway-reading", Context.MODE_PRIVATE)
                .getString("theme", null));
        // The activity is torn down, so the second App can only get the theme from what was kept.
        app.controller.pause().stop().destroy();
        App again = new App();
        again.page().post(new JSONObject().put("id", "p").put("action", "launchPainted").toString());
        App.idle();
        assertEquals(0xFF171719, background(again));
        assertTrue(again.value("preferences", NONE).has("theme"));
    }

    /**
     * Reads the colour of the first child under the content view.
     */
    private static int background(App app) {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }
}
