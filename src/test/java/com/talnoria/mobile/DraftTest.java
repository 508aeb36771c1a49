/*
 * Exercises practice drafts through the page messages: saving against a revision, reading,
 * refusing stale or malformed drafts, clearing, and carrying a draft from the private gateway over
 * to the current base. The second test seeds a legacy session and a draft straight into the stores
 * before the app starts, so restore and practiceDraftGet see them.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Practice drafts kept encrypted on the device for the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    /**
     * A draft of the accepted shape; the tests vary id, phase, elapsedSeconds or replace it with a
     * string to reach the validation rules.
     */
    private static JSONObject draft(String id, String phase) throws Exception {
        return new JSONObject().put("schema", 1).put("id", id).put("session", JSONObject.NULL)
                .put("plan", new JSONObject().put("direction", "Java 后端").put("jd", "").put("level", "基础")
                        .put("language", "中文").put("count", 1))
                .put("useMaterials", false).put("materials", new JSONArray())
                .put("answer", new JSONObject().put("questionId", JSONObject.NULL).put("text", ""))
                .put("phase", phase).put("elapsedSeconds", 0).put("updatedAt", 1);
    }

    @Test
    public void aDraftIsSavedReadClearedAndGuardedByItsRevision() throws Exception {
        App app = new App();
        app.signIn();
        // The first save is made against revision 0 and yields revision 1.
        assertEquals(1, app.value("practiceDraftSave", new JSONObject().put("revision", 0)
                .put("draft", draft("run1", "paused"))).getInt("revision"));
        JSONObject kept = app.value("practiceDraftGet", new JSONObject());
        assertEquals("run1", kept.getJSONObject("draft").getString("id"));
        // Saving again against revision 0 after it moved to 1 is a conflict.
        JSONObject stale = app.send("practiceDraftSave", new JSONObject().put("revision", 0).put("draft", draft("run1", "paused")));
        assertEquals("PRACTICE_DRAFT_CONFLICT", stale.getJSONObject("error").getString("code"));
        // A draft in the running phase is refused even with the right revision.
        JSONObject invalid = app.send("practiceDraftSave", new JSONObject().put("revision", 1).put("draft", draft("run1", "running")));
        assertEquals("PRACTICE_DRAFT_INVALID", invalid.getJSONObject("error").getString("code"));
        // An id with a space and a fractional elapsedSeconds are each refused.
        for (JSONObject bad : new JSONObject[]{draft("run 1", "paused"), draft("run1", "paused").put("elapsedSeconds", 1.5)}) {
            invalid = app.send("practiceDraftSave", new JSONObject().put("revision", 1).put("draft", bad));
            assertEquals("PRACTICE_DRAFT_INVALID", invalid.getJSONObject("error").getString("code"));
        }
        // A draft that is a string, not an object, is also refused.
        invalid = app.send("practiceDraftSave", new JSONObject().put("revision", 1).put("draft", "run1"));
        assertEquals("PRACTICE_DRAFT_INVALID", invalid.getJSONObject("error").getString("code"));
        // None of the refused saves changed the kept draft.
        assertEquals("run1", app.value("practiceDraftGet", new JSONObject()).getJSONObject("draft").getString("id"));
        JSONObject cleared = app.value("practiceDraftClear", new JSONObject());
        assertTrue(cleared.isNull("draft"));
        // Clearing advances the revision from 1 to 2.
        assertEquals(2, cleared.getInt("revision"));
    }

    @Test
    public void aDraftFromThePrivateGatewayIsCarriedOverOnlyForTheDraftThePageAsksFor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A legacy session for account acct1 saved for the private base, which differs from the
        // current one.
        new SecureSessionStore(context, SessionStoragePolicy.Scope.LEGACY).save(new JSONObject().put("token", "old")
                .put("baseUrl", PublicGatewayPolicy.PRIVATE_BASE).put("account", new JSONObject().put("id", "acct1"))
                .toString().getBytes(StandardCharsets.UTF_8));
        // The earlier draft run1 sits under the private base at revision 1.
        new SecurePracticeDraftStore(context).mutate(PublicGatewayPolicy.PRIVATE_BASE, "acct1", 0, draft("run1", "paused"));
        App app = new App();
        // restore moves the legacy session into the current store with its private baseUrl.
        app.value("restore", new JSONObject());
        // The earlier draft is run1, so asking for run2 copies nothing and the current base has no
        // draft.
        assertTrue(app.value("practiceDraftGet", new JSONObject().put("draft_id", "run2")).isNull("draft"));
        JSONObject copied = app.value("practiceDraftGet", new JSONObject().put("draft_id", "run1"));
        assertEquals("run1", copied.getJSONObject("draft").getString("id"));
        // The copy keeps the earlier revision, 1.
        assertEquals(1, copied.getInt("revision"));
    }
}
