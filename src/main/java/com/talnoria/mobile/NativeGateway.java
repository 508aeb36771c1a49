/*
 * Turns each JSON message from the page into one reply envelope. handle checks the id, action,
 * size and payload on the caller's thread, then hands the work to a cached worker pool, where
 * perform either handles an action locally or forwards it through call as an HTTPS POST. The
 * stored session supplies the bearer token and the saved base for drafts, and a reply whose
 * failure asks for a fresh login clears it. Theme, awake, recording and WeChat calls to Host are
 * posted to the main-thread Handler, and workers that need a result wait on a CompletableFuture.
 * activeRun, stops, review and alipayAttempt are shared by concurrent requests.
 */
package com.talnoria.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Answers the page's gateway messages: sign-in and the session kept in SecureSessionStore, and one
 * HTTPS request to the gateway per action. Work runs on a worker pool; Host calls that touch views
 * or ask for permissions run on the main thread.
 */
final class NativeGateway {
    /**
     * Hooks used by the actions. payWechat runs through onMain and is awaited, payOrder is called
     * directly on the worker thread, the recording pair answers through a callback that completes
     * a future, and the change notifications are posted to the main thread without waiting.
     */
    interface Host {
        String payWechat(JSONObject order, String extData) throws Exception;
        String payOrder(String signedOrderInfo, boolean sandbox);
        boolean isForeground();
        void startRecording(RecordCallback callback);
        void stopRecording(RecordCallback callback);
        void discardRecording();
        void preferencesChanged(String theme);
        void screenAwakeChanged(boolean active);
        void reviewAwakeChanged(boolean active);
    }

    /**
     * record treats a non-null error as a failure whatever the audio holds.
     */
    interface RecordCallback {
        void complete(byte[] audio, String error);
    }

    /**
     * Called once per answered message, either on the thread that called handle (early failures)
     * or on a worker thread.
     */
    interface Reply {
        void reply(JSONObject response);
    }

    /**
     * Used when the message parses but its payload is missing or is not an object; reported with
     * status 400.
     */
    private static final String INVALID = "请求内容无效，请重新打开后重试。";

    private final Context context;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * An unbounded cached pool, so a blocked stop, recording or review does not hold up other
     * actions; close() interrupts it.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    private final SecureSessionStore sessions;
    private final SecurePracticeDraftStore drafts;
    /**
     * Run id from the last practiceStart, or null when none is active or the gateway gave no
     * run_id; volatile for the lock-free read in hasActivePractice.
     */
    private volatile String activeRun;
    /**
     * Replaced under this object's lock at each practiceStart, so stop requests belong to one run;
     * read through receipt().
     */
    private PracticeStopReceipt stops = new PracticeStopReceipt();
    /**
     * The latest review future, kept so reviewCancel can complete it early; a newer review
     * overwrites it.
     */
    private volatile CompletableFuture<JSONObject> review;
    /**
     * Payment id of the Alipay payment in progress; cleared after a successful status query or
     * when the single retry is taken.
     */
    private volatile String alipayAttempt;

    NativeGateway(Context context, Host host) {
        this.context = context;
        this.host = host;
        sessions = new SecureSessionStore(context, SessionStoragePolicy.current(
                BuildConfig.PERSONAL_BUILD, BuildConfig.PUBLIC_HTTPS_BUILD, false));
        drafts = new SecurePracticeDraftStore(context);
    }

    /**
     * Failures found here are replied to at once on the caller's thread; accepted messages are
     * answered later from a worker. A message that is not JSON leaves requestId null and gets no
     * reply.
     */
    void handle(String rawMessage, Reply reply) {
        String requestId = null;
        try {
            JSONObject message = new JSONObject(rawMessage);
            // A missing id defaults to the empty string, which fails the pattern and is dropped.
            requestId = message.optString("id", "");
            // An id outside this pattern gets no reply at all, as in AndroidUpdater.
            if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) return;
            String action = message.optString("action", "");
            // Only the two library upload actions get the larger cap.
            boolean upload = action.equals("libraryUploadAsset") || action.equals("libraryCommit");
            int limit = upload ? GatewayProtocol.LIBRARY_MESSAGE_BYTES : GatewayProtocol.MAX_REQUEST_BYTES;
            // The action is checked before the size, so an unknown oversized message gets 400
            // rather than 413.
            if (!GatewayProtocol.supportsAction(action, true)) {
                throw new BridgeFailure(400, "当前版本不支持此操作，请更新应用后重试。", "UNSUPPORTED_ACTION");
            }
            // The cap counts UTF-8 bytes of the whole raw message, envelope included; 1,000
            // Chinese characters in the payload count as about 3,000 bytes.
            if (rawMessage.getBytes(StandardCharsets.UTF_8).length > limit) {
                throw new BridgeFailure(413, "内容过大，请缩小后重试。", "REQUEST_TOO_LARGE");
            }
            // optJSONObject yields null both for a missing payload and for one that is not an
            // object.
            JSONObject payload = message.optJSONObject("payload");
            if (payload == null) throw new BridgeFailure(400, INVALID);
            // requestId is reassigned above, so the lambda needs an effectively final copy.
            String id = requestId;
            // Anything perform throws becomes an error envelope for this id.
            worker.execute(() -> {
                try {
                    reply(reply, id, perform(action, payload), null);
                } catch (Exception e) {
                    reply(reply, id, null, e);
                }
            });
        } catch (Exception e) {
            // requestId is null when parsing failed, so that case stays silent. If close() has
            // already run, execute throws RejectedExecutionException, which reply maps to status
            // 502.
            if (requestId != null && requestId.matches("[A-Za-z0-9_-]{1,80}")) reply(reply, requestId, null, e);
        }
    }

    boolean hasActivePractice() {
        return activeRun != null;
    }

    /** Pauses the active run when the app leaves the screen; a later practiceStop replaces the pause. */
    void pausePractice() {
        // Read once so a concurrent practiceStop clearing activeRun cannot change the run id sent.
        String run = activeRun;
        if (run == null) return;
        // The pause goes through the same receipt as practiceStop, on worker, and its result is
        // not awaited here.
        receipt().request(true, worker, () -> forward("practiceStop",
                new JSONObject().put("run_id", run).put("pause", true)));
    }

    /**
     * Synchronized so this read pairs with the practiceStart write, which holds the same lock.
     */
    private synchronized PracticeStopReceipt receipt() {
        return stops;
    }

    /** Starts or stops the microphone on the main thread and waits for its callback. */
    private byte[] record(boolean start) throws Exception {
        // The callback may run on any thread; the worker blocks in await until it does, with no
        // timeout.
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        RecordCallback callback = (audio, error) -> {
            // A recording error is reported with status 0 and code MICROPHONE.
            if (error != null) done.completeExceptionally(new BridgeFailure(0, error, "MICROPHONE"));
            else done.complete(audio);
        };
        main.post(() -> {
            if (start) host.startRecording(callback);
            else host.stopRecording(callback);
        });
        return await(done);
    }

    /** The signed-in owner of the drafts: the current base, the account, and the session's own base. */
    private String[] draftOwner(JSONObject payload) throws Exception {
        JSONObject session = session();
        if (session == null) throw new BridgeFailure(401, "请先登录。", "UNAUTHENTICATED");
        String base = base(payload);
        // Index 0 is the base this request resolved, 1 the account id, 2 the base saved with the
        // session; a session saved without baseUrl falls back to the current base, so indexes 0
        // and 2 compare equal.
        return new String[]{base, session.getJSONObject("account").getString("id"), session.optString("baseUrl", base)};
    }

    /**
     * Asks the gateway for the order's payment parameters and pays through the Host. An Alipay
     * outcome that needs it is followed by a status query, tried again while the recorded attempt
     * allows it.
     */
    private JSONObject pay(String action, JSONObject payload) throws Exception {
        // The gateway's purchase answer supplies order_id and either method "wechat" with params,
        // or order_string, sandbox and payment_id.
        JSONObject order = forward(action, payload);
        String orderId = order.getString("order_id");
        if ("wechat".equals(order.optString("method"))) {
            JSONObject params = order.getJSONObject("params");
            // WeChat payment runs on the main thread with the order id as its extra data; the
            // outcome is returned without a status query.
            String outcome = onMain(() -> host.payWechat(params, orderId));
            return new JSONObject().put("order_id", orderId).put("outcome", outcome);
        }
        String paymentId = order.optString("payment_id", "");
        // Recorded before paying, so a failed status query can check that the retry belongs to
        // this attempt.
        alipayAttempt = paymentId;
        String outcome;
        try {
            // Unlike payWechat, payOrder is called on this worker thread and blocks it until it
            // returns.
            outcome = host.payOrder(order.getString("order_string"), order.optBoolean("sandbox"));
        } catch (IllegalArgumentException e) {
            throw new BridgeFailure(400, e.getMessage(), "PAYMENT_ENVIRONMENT");
        }
        JSONObject reply = new JSONObject().put("order_id", orderId).put("outcome", outcome);
        // Outcomes that need no query return without a status field.
        if (!GatewayProtocol.alipayNeedsQuery(outcome)) return reply;
        JSONObject query = new JSONObject().put("order_id", orderId);
        // The query keeps the request's base so it reaches the same gateway; call strips baseUrl
        // from the body.
        if (payload.has("baseUrl")) query.put("baseUrl", payload.get("baseUrl"));
        // At most two queries: on the first failure the recorded id equals paymentId, so if the
        // policy allows it the attempt is cleared and the loop tries again; a second failure sees
        // a null record, passes false as the last argument and rethrows. An empty payment_id gets
        // no retry at all.
        while (true) {
            try {
                JSONObject status = forward("purchaseStatus", query);
                alipayAttempt = null;
                return reply.put("status", status);
            } catch (BridgeFailure failure) {
                String recorded = alipayAttempt;
                if (!GatewayProtocol.canRetryAlipayAttempt(paymentId, recorded, outcome, false, recorded != null)) {
                    throw failure;
                }
                // One retry for the recorded attempt.
                alipayAttempt = null;
            }
        }
    }

    /**
     * Blocks the calling worker until the main thread runs the call; called from the main thread
     * it would wait on itself, since the posted task could never run.
     */
    private <T> T onMain(Callable<T> call) throws Exception {
        return await(submit(main::post, call));
    }

    /**
     * Exceptions from the call complete the future exceptionally instead of escaping on the
     * executor's thread.
     */
    private static <T> CompletableFuture<T> submit(Executor executor, Callable<T> call) {
        CompletableFuture<T> done = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                done.complete(call.call());
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /**
     * Unwraps ExecutionException so callers see the original BridgeFailure or IOException, which
     * reply classifies by type; a cause that is not an Exception leaves the wrapper, which maps to
     * 502.
     */
    private static <T> T await(Future<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Interrupts running workers and stops queued work; futures already waited on are not
     * completed here.
     */
    void close() {
        worker.shutdownNow();
    }

    private JSONObject perform(String action, JSONObject payload) throws Exception {
        switch (action) {
            case "restore":
                // Migration of an older session happens before the signed-in state is read.
                return signedIn(restore());
            case "login":
            case "phoneLogin": {
                String base = base(payload);
                // Sign-in requests go out without a token.
                JSONObject value = call(base, action, payload, null);
                // The token is taken out of the returned value, so the page receives the account
                // but not the token; it is kept in the session with the base it was issued for.
                String token = value.getString("token");
                value.remove("token");
                sessions.save(new JSONObject().put("token", token).put("baseUrl", base)
                        .put("account", value.getJSONObject("account")).toString()
                        .getBytes(StandardCharsets.UTF_8));
                return value;
            }
            case "logout": {
                // With no stored session the gateway is not called; the local session is cleared
                // in finally even when the call fails, and that failure still reaches the page.
                JSONObject session = session();
                try {
                    if (session != null) call(base(payload), action, payload, session.getString("token"));
                } finally {
                    sessions.clear();
                }
                return signedIn(null);
            }
            case "preferences":
            case "savePreferences": {
                JSONObject value = forward(action, payload);
                // The theme comes from the gateway's answer, not from the payload, so an unsaved
                // theme is never applied.
                String theme = value.optString("theme", "");
                if (!theme.isEmpty()) {
                    // MainActivity reads the kept theme at its next start.
                    context.getSharedPreferences("gateway-reading", Context.MODE_PRIVATE).edit()
                            .putString("theme", theme).apply();
                    main.post(() -> host.preferencesChanged(theme));
                }
                return value;
            }
            case "practiceStart": {
                JSONObject value = forward(action, payload);
                synchronized (this) {
                    // A fresh receipt keeps stop requests for the previous run from counting
                    // against this one.
                    activeRun = value.optString("run_id", null);
                    stops = new PracticeStopReceipt();
                }
                return value;
            }
            case "practiceStop": {
                // Captured before waiting, so a practiceStart arriving meanwhile can be detected
                // afterwards.
                PracticeStopReceipt receipt = receipt();
                JSONObject value = await(receipt.request(false, worker,
                        () -> forward(action, new JSONObject(payload.toString()).put("pause", false))));
                synchronized (this) {
                    // activeRun is cleared only if no newer practiceStart has replaced the
                    // receipt.
                    if (stops == receipt) activeRun = null;
                }
                return value;
            }
            case "setScreenAwake": {
                // A missing active flag reads as false.
                boolean active = payload.optBoolean("active");
                main.post(() -> host.screenAwakeChanged(active));
                return new JSONObject().put("active", active);
            }
            case "practiceMicStart":
                // Returns only after the host's callback reports that recording started.
                record(true);
                return new JSONObject().put("recording", true);
            case "practiceMicStop": {
                // The captured audio goes to the gateway as base64 and the transcription answer is
                // returned to the page.
                byte[] audio = record(false);
                return forward("practiceTranscribe", new JSONObject(payload.toString())
                        .put("audio_base64", Base64.getEncoder().encodeToString(audio)));
            }
            case "practiceDraftGet": {
                String[] owner = draftOwner(payload);
                // A copy is attempted only when the page names a draft, the session was saved for
                // a base other than the current one, and that base holds drafts for the account.
                // One of the two build policies must approve the earlier and requested ids; in
                // DraftTest, an earlier draft run1 asked for as run2 is not copied, and asked for
                // as run1 is.
                String requested = payload.optString("draft_id", "");
                if (!requested.isEmpty() && !owner[0].equals(owner[2]) && drafts.hasAccount(owner[2], owner[1])) {
                    JSONObject earlier = drafts.get(owner[2], owner[1]);
                    // earlierId is null when the earlier base holds no draft.
                    String earlierId = earlier.isNull("draft") ? null : earlier.getJSONObject("draft").optString("id", null);
                    if (PublicGatewayPolicy.mayCopyPrivateDraft(BuildConfig.PUBLIC_HTTPS_BUILD, owner[2], owner[0],
                            earlierId, requested) || PersonalGatewayPolicy.mayCopyDraft(BuildConfig.PUBLIC_HTTPS_BUILD,
                            owner[0], owner[2], owner[2], earlierId, requested)) {
                        drafts.copyAccountIfMissing(owner[2], owner[0], owner[1]);
                    }
                }
                // The answer is always read from the current base, whether or not a copy happened.
                return drafts.get(owner[0], owner[1]);
            }
            case "practiceDraftSave": {
                // The store checks the revision; a stale one fails with PRACTICE_DRAFT_CONFLICT.
                String[] owner = draftOwner(payload);
                // A missing or null draft clears it; any other draft that is not an object is refused.
                return drafts.mutate(owner[0], owner[1], PracticeDraftPolicy.revision(payload.opt("revision")),
                        payload.isNull("draft") ? null : PracticeDraftPolicy.validate(payload.optJSONObject("draft")));
            }
            case "practiceDraftClear": {
                String[] owner = draftOwner(payload);
                drafts.clearAccount(owner[0], owner[1]);
                // The store's state after clearing is returned, its revision advanced, so the page
                // can keep saving against it.
                return drafts.get(owner[0], owner[1]);
            }
            case "reviewAnalyze":
            case "reviewGenerate": {
                // The awake flag is turned off in finally, so it also drops after a failure or a
                // cancellation.
                main.post(() -> host.reviewAwakeChanged(true));
                try {
                    // The request runs on its own worker so reviewCancel can complete the future
                    // while the HTTP request goes on; this thread then leaves await with the
                    // cancellation.
                    CompletableFuture<JSONObject> running = submit(worker, () -> forward(action, payload));
                    review = running;
                    return await(running);
                } finally {
                    main.post(() -> host.reviewAwakeChanged(false));
                }
            }
            case "reviewCancel": {
                CompletableFuture<JSONObject> running = review;
                // The cancelled request answers once, with this error; a late gateway answer is dropped.
                boolean cancelled = running != null && running.completeExceptionally(
                        new BridgeFailure(409, "已取消生成。", "REVIEW_CANCELLED"));
                // False when there was no review or it had already finished.
                return new JSONObject().put("cancelled", cancelled);
            }
            case "purchasePay":
                return pay(action, payload);
            default:
                return forward(action, payload);
        }
    }

    private JSONObject forward(String action, JSONObject payload) throws Exception {
        JSONObject session = session();
        // Without a session the request goes out without an Authorization header.
        return call(base(payload), action, payload, session == null ? null : session.getString("token"));
    }

    private static JSONObject signedIn(JSONObject session) throws Exception {
        // The account is JSON null when signed out.
        return new JSONObject().put("signedIn", session != null)
                .put("account", session == null ? JSONObject.NULL : session.get("account"));
    }

    /** Carries an older build's session over first, where the migration policy allows it. */
    private JSONObject restore() throws Exception {
        // Only personal and public-HTTPS builds look for an older session.
        if (BuildConfig.PERSONAL_BUILD || BuildConfig.PUBLIC_HTTPS_BUILD) {
            SecureSessionStore legacy = new SecureSessionStore(context, SessionStoragePolicy.Scope.LEGACY);
            byte[] old;
            try {
                // An unreadable legacy session counts as absent rather than failing restore.
                old = legacy.loadForMigration();
            } catch (BridgeFailure unreadable) {
                old = null;
            }
            if (DevelopmentGatewayPolicy.mayMigrateLegacy(old != null, session() != null)) {
                // Saved before the legacy copy is cleared, so a failing save leaves the legacy
                // session in place.
                sessions.save(old);
                legacy.clear();
            }
        }
        return session();
    }

    private JSONObject session() throws Exception {
        byte[] stored = sessions.load();
        // Null when nothing is stored; stored bytes are the UTF-8 JSON written at login.
        return stored == null ? null : new JSONObject(new String(stored, StandardCharsets.UTF_8));
    }

    private static String base(JSONObject payload) throws BridgeFailure {
        // Without baseUrl in the payload the compiled base is used.
        String requested = payload.has("baseUrl") ? payload.optString("baseUrl", null) : BuildConfig.GATEWAY_BASE_URL;
        return base(requested, BuildConfig.GATEWAY_BASE_URL, BuildConfig.DEVELOPMENT_BUILD,
                BuildConfig.PERSONAL_BUILD, BuildConfig.PUBLIC_HTTPS_BUILD);
    }

    /** The build's flags choose the policy that checks the requested base against the compiled one. */
    static String base(String requested, String compiled, boolean development, boolean personal,
                       boolean publicHttps) throws BridgeFailure {
        if (development) return DevelopmentGatewayPolicy.requestedBase(requested, compiled, true);
        if (personal) {
            // Throws PERSONAL_CONNECTION_REQUIRED when no personal connector is present, before
            // any base check or request.
            PersonalTunnelGuard.require(true);
            return PersonalGatewayPolicy.requestedBase(requested, compiled, true);
        }
        if (publicHttps) return PublicGatewayPolicy.requestedBase(requested, compiled, true);
        return GatewayProtocol.baseURL(requested);
    }

    /** One JSON request to the gateway; a non-2xx answer becomes a BridgeFailure. */
    static JSONObject call(String base, String action, JSONObject payload, String token) throws Exception {
        // Copied so baseUrl can be stripped from the body without changing the caller's payload.
        JSONObject body = new JSONObject(payload.toString());
        body.remove("baseUrl");
        // The action is the last path segment: base "…/v1" and action "plans" post to
        // "…/v1/plans".
        HttpURLConnection connection = (HttpURLConnection) DevelopmentGatewayPolicy.openConnection(
                new URL(base + "/" + action), BuildConfig.DEVELOPMENT_BUILD, BuildConfig.PERSONAL_BUILD);
        try {
            // Redirects are not followed, so a 3xx answer falls through to the failure path with
            // its own status.
            connection.setInstanceFollowRedirects(false);
            // A timeout throws an IOException, which reply reports with status 0 as a network
            // failure.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(60_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For 400 and above the error stream is read; it may be null, giving an empty body.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : read(stream);
            // A 2xx body that is not JSON, an empty one included, throws and reply maps it to 502.
            if (status >= 200 && status < 300) return new JSONObject(text);
            JSONObject error = null;
            try {
                // A failure body that is not JSON is ignored and the status-based message is used
                // instead.
                error = new JSONObject(text).optJSONObject("error");
            } catch (Exception ignored) {
            }
            String message = error == null ? "" : error.optString("message", "");
            // The code is null when the error has no code or a JSON null one.
            BridgeFailure failure = new BridgeFailure(status,
                    message.isEmpty() ? "服务暂时不可用（" + status + "），请稍后重试。" : message,
                    error == null || error.isNull("code") ? null : error.optString("code"),
                    connection.getHeaderField("X-Request-Id"));
            String retryAfter = connection.getHeaderField("Retry-After");
            // Only whole seconds of up to six digits are taken, so "30" gives 30,000 ms and the
            // largest, 999,999, still fits an int; the HTTP-date form is ignored.
            if (retryAfter != null && retryAfter.trim().matches("[0-9]{1,6}")) {
                failure.retryAfterMs = Integer.parseInt(retryAfter.trim()) * 1000;
            }
            throw failure;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        // Closes the input as well as the buffer, and decodes the body as UTF-8.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The same envelope as AndroidUpdater's, with the failure's status, code, request id and
     * retry delay. A failure that asks for a fresh login also clears the stored session.
     */
    private void reply(Reply reply, String id, JSONObject value, Exception error) {
        // Any exception while building or delivering the envelope is swallowed, so that id gets no
        // reply.
        try {
            JSONObject envelope = new JSONObject().put("id", id).put("ok", error == null)
                    .put("value", error == null ? value : JSONObject.NULL);
            // Success replies carry status 200 and a JSON null error.
            int status = 200;
            if (error == null) {
                envelope.put("error", JSONObject.NULL);
            } else {
                JSONObject failure = new JSONObject();
                if (error instanceof BridgeFailure) {
                    BridgeFailure bridge = (BridgeFailure) error;
                    status = bridge.status;
                    failure.put("message", bridge.getMessage()).put("code", bridge.code)
                            .put("requestId", bridge.requestId).put("retryAfterMs", bridge.retryAfterMs);
                    // For example a 401 without a code or with TOKEN_EXPIRED clears the session,
                    // but a 401 INVALID_CREDENTIALS or a 403 does not; a failed clear is ignored
                    // so the reply is still sent.
                    if (bridge.requiresLogin()) {
                        try {
                            sessions.clear();
                        } catch (BridgeFailure ignored) {
                        }
                    }
                } else if (error instanceof IOException) {
                    // Status 0 tells the page the network failed rather than the gateway.
                    status = 0;
                    failure.put("message", "网络暂时不可用，请检查网络后重试。");
                } else {
                    // Everything else, such as a JSON parse error from a malformed answer, is
                    // reported as 502.
                    status = 502;
                    failure.put("message", "服务返回的内容无法识别，请稍后重试。");
                }
                envelope.put("error", failure);
            }
            reply.reply(envelope.put("status", status));
        } catch (Exception ignored) {
        }
    }
}
