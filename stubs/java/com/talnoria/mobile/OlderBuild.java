package com.talnoria.mobile;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for what an older build of this app left on the phone, which a new Robolectric phone
 * lacks: a session of the older (LEGACY) scope for the private gateway base, and a practice draft
 * saved for that base and account. Both are written through the app's own stores.
 */
public final class OlderBuild {
    private OlderBuild() {}

    public static void leaves(Context context, String account, String draftId) throws Exception {
        new SecureSessionStore(context, SessionStoragePolicy.Scope.LEGACY).save(new JSONObject()
                .put("token", "older-build").put("baseUrl", PublicGatewayPolicy.PRIVATE_BASE)
                .put("account", new JSONObject().put("id", account))
                .toString().getBytes(StandardCharsets.UTF_8));
        JSONObject draft = new JSONObject().put("schema", 1).put("id", draftId).put("session", JSONObject.NULL)
                .put("plan", new JSONObject().put("direction", "Java 后端").put("jd", "").put("level", "基础")
                        .put("language", "中文").put("count", 1))
                .put("useMaterials", false).put("materials", new JSONArray())
                .put("answer", new JSONObject().put("questionId", JSONObject.NULL).put("text", ""))
                .put("phase", "paused").put("elapsedSeconds", 0).put("updatedAt", 1);
        SecurePracticeDraftStore drafts = new SecurePracticeDraftStore(context);
        long revision = drafts.get(PublicGatewayPolicy.PRIVATE_BASE, account).getLong("revision");
        drafts.mutate(PublicGatewayPolicy.PRIVATE_BASE, account, revision, draft);
    }
}
