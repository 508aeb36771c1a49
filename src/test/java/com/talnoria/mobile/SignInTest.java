/*
 * Checks phone-code sign-in, the session kept across restarts, logout, gateway error details,
 * device revocation and the carrying over of a session stored in the LEGACY scope. Each test makes
 * a fresh App on the same Robolectric application, so a session saved by one App is seen by the
 * next App within that test.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and the kept session, through MainActivity's bridge and the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * An empty payload passed to the actions that take no fields.
     */
    private static final JSONObject NONE = new JSONObject();

    @Test
    public void aPhoneCodeSignsInAndTheTokenNeverReachesThePage() throws Exception {
        App app = new App();
        JSONObject value = app.signIn();
        assertFalse(value.has("token"));
        assertEquals(value.getJSONObject("account").getString("id"),
                app.value("current", NONE).getJSONObject("account").getString("id"));
        // app.seen holds the scripts that App recorded the activity running on the page, so no
        // "token" key in any of them shows the token stayed on the native side.
        for (String script : app.seen) assertFalse(script, script.contains("\"token\""));
    }

    @Test
    public void restoreAfterARestartReadsTheKeptSession() throws Exception {
        App first = new App();
        String account = first.signIn().getJSONObject("account").getString("id");
        // The first activity is destroyed, so the second App can only restore from stored data.
        first.controller.pause().stop().destroy();
        App again = new App();
        JSONObject restored = again.value("restore", NONE);
        assertTrue(restored.getBoolean("signedIn"));
        assertEquals(account, restored.getJSONObject("account").getString("id"));
    }

    @Test
    public void logoutEndsTheSessionHereAndAtTheGateway() throws Exception {
        App app = new App();
        app.signIn();
        app.value("logout", NONE);
        assertFalse(app.value("restore", NONE).getBoolean("signedIn"));
        // After logout the gateway answers account with 401, so the session ended there as well as
        // locally.
        assertEquals(401, app.send("account", NONE).getInt("status"));
    }

    @Test
    public void aGatewayErrorKeepsItsStatusCodeRequestIdAndRetryDelay() throws Exception {
        App app = new App();
        JSONObject phone = new JSONObject().put("phone", "13700000001");
        // A first phoneCode for this number succeeds. A second one right after is rate limited
        // with status 429, a positive retry delay and a request id of sixteen lowercase hex
        // digits.
        app.value("phoneCode", phone);
        JSONObject reply = app.send("phoneCode", phone);
        assertEquals(429, reply.getInt("status"));
        JSONObject error = reply.getJSONObject("error");
        assertEquals("RATE_LIMITED", error.getString("code"));
        assertTrue(error.getInt("retryAfterMs") > 0);
        assertTrue(error.getString("requestId").matches("[0-9a-f]{16}"));
    }

    @Test
    public void aRevokedSessionIsClearedOnItsNext401() throws Exception {
        App app = new App();
        JSONObject device = app.signIn().getJSONObject("device");
        // Revoking the signed-in device makes the next account call fail with UNAUTHENTICATED, and
        // that 401 also clears the stored session.
        app.value("revokeDevice", new JSONObject().put("device_id", device.getString("id")));
        JSONObject reply = app.send("account", NONE);
        assertEquals("UNAUTHENTICATED", reply.getJSONObject("error").getString("code"));
        assertFalse(app.value("restore", NONE).getBoolean("signedIn"));
    }

    @Test
    public void anOlderBuildsSessionIsCarriedOverOnlyWhileNoCurrentOneExists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a session in the LEGACY scope before the app starts, as an older build would
        // leave it.
        SecureSessionStore legacy = new SecureSessionStore(context, SessionStoragePolicy.Scope.LEGACY);
        legacy.save(new JSONObject().put("token", "old").put("account", new JSONObject().put("id", "legacy1"))
                .toString().getBytes(StandardCharsets.UTF_8));
        App app = new App();
        assertEquals("legacy1", app.value("restore", NONE).getJSONObject("account").getString("id"));
        // After restore has carried the legacy session over, loadForMigration returns null, so the
        // legacy copy is gone.
        assertNull(legacy.loadForMigration());

        String current = app.signIn().getJSONObject("account").getString("id");
        legacy.save(new JSONObject().put("token", "old").put("account", new JSONObject().put("id", "legacy2"))
                .toString().getBytes(StandardCharsets.UTF_8));
        // With a current session present, a legacy session saved later is ignored and left in
        // place.
        assertEquals(current, app.value("restore", NONE).getJSONObject("account").getString("id"));
        assertTrue(legacy.loadForMigration() != null);
    }
}
