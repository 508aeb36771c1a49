// Stand-in for the app's HTTPS gateway (not the real service): accounts, sign-in, devices, plans and orders,
// the document library, preferences and capture requests, kept in memory.
package com.talnoria.stubs.gateway;

import static com.talnoria.stubs.gateway.StandInSupport.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.*;

final class GatewayActions {
    private static final String PHONE = "1[0-9]{10}";
    private static final Map<String, JSONObject> PLANS = new LinkedHashMap<>();

    static {
        plan("trial", "体验包", 990, 1, 7);
        plan("monthly", "月度会员", 3900, 10, 30);
        plan("quarterly", "季度会员", 9900, 40, 90);
    }

    private static void plan(String id, String name, int priceCents, int credits, int days) {
        PLANS.put(id, obj("id", id, "name", name, "price_cents", priceCents, "currency", "CNY",
                "mock_credits", credits, "period_days", days));
    }

    static final class Account {
        final String id = id(), phone;
        final long createdAt = now();
        String password, theme = "light", language = "中文";
        final Map<String, JSONObject> orders = new LinkedHashMap<>(), documents = new LinkedHashMap<>();
        final Map<String, JSONObject> reviews = new LinkedHashMap<>(), uploads = new HashMap<>();
        final Map<String, JSONObject> captures = new HashMap<>();
        final Map<String, byte[]> contents = new HashMap<>(); // by document or upload id
        final Map<String, PracticeActions.Run> runs = new LinkedHashMap<>();

        Account(String phone) {
            this.phone = phone;
        }

        JSONObject json() {
            return obj("id", id, "phone", phone, "name", "用户" + phone.substring(7), "created_at", createdAt);
        }

        List<JSONObject> paidOrders() {
            return orders.values().stream().filter(o -> o.optString("status").equals("paid")).toList();
        }

        /** Credits from paid orders minus runs started; a refunded run gives its credit back. */
        int mockCredits() {
            int bought = paidOrders().stream().mapToInt(GatewayActions::credits).sum();
            return bought - (int) runs.values().stream().filter(PracticeActions.Run::charged).count();
        }
    }

    static final class Device {
        final String id = id(), token = id() + id(), name;
        final Account account;
        final long createdAt = now();
        long lastSeenAt = createdAt;

        Device(Account account, String name) {
            this.account = account;
            this.name = name;
        }

        JSONObject json() {
            return obj("id", id, "name", name, "platform", "android", "created_at", createdAt,
                    "last_seen_at", lastSeenAt);
        }
    }

    private record SmsCode(String code, long sentAt, boolean used) {
    }

    private final Map<String, Account> accounts = new HashMap<>(); // by phone
    private final Map<String, SmsCode> codes = new HashMap<>(); // last code sent, by phone
    private final Map<String, Device> sessions = new LinkedHashMap<>(); // by token

    GatewayActions(Map<String, Action> actions) {
        actions.put("phoneCode", (in, me) -> phoneCode(field(in, "phone", PHONE)));
        actions.put("phoneLogin", (in, me) -> phoneLogin(in));
        actions.put("login", (in, me) -> login(in));
        actions.put("plans", (in, me) -> obj("plans", new JSONArray(PLANS.values())));
        actions.put("current", (in, me) -> obj("account", me.account.json(), "device", me.json()));
        actions.put("logout", (in, me) -> obj("signed_out", sessions.remove(me.token) != null));
        actions.put("account", (in, me) -> with(me.account.json(), "mock_credits", me.account.mockCredits(),
                "orders", me.account.orders.size(), "documents", me.account.documents.size()));
        actions.put("devices", (in, me) -> {
            JSONArray devices = new JSONArray();
            devicesOf(me.account).forEach(d -> devices.put(with(d.json(), "current", d == me)));
            return obj("devices", devices);
        });
        actions.put("revokeDevice", (in, me) -> {
            String id = field(in, "device_id", ID);
            Device device = devicesOf(me.account).stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
            sessions.remove(found(device, "设备").token);
            return obj("revoked", id);
        });
        actions.put("stats", (in, me) -> stats(me.account));
        actions.put("captureRequest", (in, me) -> {
            JSONObject capture = obj("id", id(), "text", field(in, "text", chars(1, 2000)), "created_at", now());
            me.account.captures.put(capture.optString("id"), capture);
            return captureStatus(capture);
        });
        actions.put("captureStatus", (in, me) ->
                captureStatus(found(me.account.captures.get(field(in, "id", ID)), "采集请求")));
        actions.put("purchaseDraft", (in, me) -> obj("plan", plan(in), "amount_cents", plan(in).opt("price_cents"),
                "currency", "CNY", "methods", new JSONArray(List.of("wechat", "alipay"))));
        actions.put("purchaseOrder", (in, me) -> newOrder(me.account, plan(in), method(in)));
        actions.put("purchaseAgain", (in, me) -> {
            JSONObject order = order(in, me.account);
            return newOrder(me.account, PLANS.get(order.optString("plan_id")), order.optString("method"));
        });
        actions.put("purchaseSwitch", (in, me) -> with(pending(order(in, me.account)), "method", method(in)));
        actions.put("purchaseStatus", (in, me) -> {
            JSONObject order = order(in, me.account);
            return obj("order_id", order.opt("order_id"), "status", order.opt("status"),
                    "paid_at", order.opt("paid_at"));
        });
        actions.put("purchasePay", (in, me) -> pay(pending(order(in, me.account))));
        actions.put("orderHistory", (in, me) -> {
            List<JSONObject> orders = new ArrayList<>(me.account.orders.values());
            Collections.reverse(orders);
            return obj("orders", new JSONArray(orders));
        });
        actions.put("ledger", (in, me) -> ledger(me.account));
        actions.put("mockLedger", (in, me) -> {
            JSONArray runs = new JSONArray();
            me.account.runs.values().forEach(r -> runs.put(obj("run_id", r.id, "state", r.state,
                    "started_at", r.startedAt)));
            return obj("mock_credits", me.account.mockCredits(), "runs", runs);
        });
        actions.put("library", (in, me) -> obj("documents", new JSONArray(me.account.documents.values())));
        actions.put("libraryAsset", (in, me) -> {
            JSONObject document = found(me.account.documents.get(field(in, "id", ID)), "文档");
            byte[] content = me.account.contents.get(document.optString("id"));
            return with(parse(document.toString()), "content_base64", Base64.getEncoder().encodeToString(content));
        });
        actions.put("libraryUploadAsset", (in, me) -> upload(in, me.account));
        actions.put("libraryCommit", (in, me) -> commit(field(in, "upload_id", ID), me.account));
        actions.put("preferences", (in, me) -> preferences(me.account));
        actions.put("savePreferences", (in, me) -> {
            String theme = field(in, "theme", "light|dark", me.account.theme);
            me.account.language = field(in, "language", "中文|English", me.account.language);
            me.account.theme = theme;
            return preferences(me.account);
        });
    }

    Device authenticate(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Device device = sessions.get(token.trim());
        if (device == null) {
            throw fail(401, "UNAUTHENTICATED", "请先登录");
        }
        device.lastSeenAt = now();
        return device;
    }

    String lastSms(String phone) {
        SmsCode sms = codes.get(phone);
        return sms == null ? null : sms.code();
    }

    private static int credits(JSONObject order) {
        return PLANS.get(order.optString("plan_id")).optInt("mock_credits");
    }

    private JSONObject phoneCode(String phone) {
        long now = now();
        SmsCode last = codes.get(phone);
        if (last != null && now - last.sentAt() < 30_000) {
            long wait = (30_000 - (now - last.sentAt()) + 999) / 1000;
            throw new ApiError(429, "RATE_LIMITED", "发送太频繁，请 " + wait + " 秒后再试", wait);
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone, new SmsCode(code, now, false));
        // No text message is sent: the code only reaches standard output and lastSms, where tests
        // can read it.
        System.out.println("[gateway stand-in] SMS to " + phone + ": your sign-in code is " + code);
        return obj("sent", true, "expires_in", 300);
    }

    private JSONObject phoneLogin(JSONObject in) {
        String phone = field(in, "phone", PHONE);
        String code = field(in, "code", chars(1, 16));
        String password = field(in, "password", chars(8, 64), null);
        String device = field(in, "device", chars(1, 64), "Android");
        SmsCode sms = codes.get(phone);
        if (sms == null || sms.used() || now() - sms.sentAt() > 300_000 || !sms.code().equals(code)) {
            throw fail(400, "INVALID_CODE", "验证码错误或已过期");
        }
        codes.put(phone, new SmsCode(sms.code(), sms.sentAt(), true));
        Account account = accounts.computeIfAbsent(phone, Account::new);
        account.password = password == null ? account.password : password;
        return signIn(account, device);
    }

    private JSONObject login(JSONObject in) {
        Account account = accounts.get(field(in, "phone", PHONE));
        String password = field(in, "password", chars(1, 64));
        String device = field(in, "device", chars(1, 64), "Android");
        if (account == null || !password.equals(account.password)) {
            throw fail(401, "INVALID_CREDENTIALS", "手机号或密码错误");
        }
        return signIn(account, device);
    }

    private JSONObject signIn(Account account, String deviceName) {
        Device device = new Device(account, deviceName);
        sessions.put(device.token, device);
        return obj("token", device.token, "account", account.json(), "device", device.json());
    }

    private List<Device> devicesOf(Account account) {
        return sessions.values().stream().filter(d -> d.account == account).toList();
    }

    private JSONObject stats(Account account) {
        return obj("documents", account.documents.size(), "orders", account.orders.size(),
                "paid_orders", account.paidOrders().size(), "devices", devicesOf(account).size(),
                "practice_runs", account.runs.size(), "reviews", account.reviews.size(),
                "mock_credits", account.mockCredits());
    }

    /** A capture request is ready once 2 s have passed since it was made. */
    private static JSONObject captureStatus(JSONObject capture) {
        return with(capture, "status", now() - capture.optLong("created_at") >= 2_000 ? "ready" : "pending");
    }

    private static JSONObject preferences(Account account) {
        return obj("theme", account.theme, "language", account.language);
    }

    private static JSONObject plan(JSONObject in) {
        return found(PLANS.get(field(in, "plan_id", ID)), "套餐");
    }

    private static String method(JSONObject in) {
        return field(in, "method", "wechat|alipay");
    }

    private static JSONObject order(JSONObject in, Account account) {
        return found(account.orders.get(field(in, "order_id", ID)), "订单");
    }

    private static JSONObject pending(JSONObject order) {
        if (order.optString("status").equals("paid")) {
            throw fail(409, "ORDER_NOT_PENDING", "订单已支付");
        }
        return order;
    }

    private static JSONObject newOrder(Account account, JSONObject plan, String method) {
        JSONObject order = obj("order_id", id(), "plan_id", plan.opt("id"), "method", method, "amount_cents",
                plan.opt("price_cents"), "currency", "CNY", "status", "unpaid", "created_at", now());
        account.orders.put(order.optString("order_id"), order);
        return order;
    }

    /** Payment parameters for the order's method, signed with the stand-in's own secret. */
    private static JSONObject pay(JSONObject order) {
        String orderId = order.optString("order_id");
        if (order.optString("method").equals("wechat")) {
            // WeChat Pay itself issues the appid, the partner id and the prepay id, the last from
            // its unified order call; here all three are made up locally from the order id and
            // fixed labels, so no real WeChat payment can follow from these parameters.
            Map<String, String> params = new TreeMap<>(Map.of("appid", "wx" + hex(hmac("appid")).substring(0, 16),
                    "partnerid", "1" + digits("partnerid", 9), "prepayid", "wx" + hex(hmac(orderId)).substring(0, 30),
                    "noncestr", randomHex(16), "timestamp", String.valueOf(now() / 1000), "package", "Sign=WXPay"));
            StringJoiner signed = new StringJoiner("&");
            params.forEach((name, value) -> signed.add(name + "=" + value));
            JSONObject shown = with(new JSONObject(params), "type", "wechat_app", "sign", hex(hmac(signed.toString())));
            return obj("method", "wechat", "order_id", orderId, "params", shown);
        }
        if (order.isNull("payment_id")) {
            with(order, "payment_id", id());
        }
        String biz = obj("order_id", orderId, "amount_cents", order.opt("amount_cents")).toString();
        // Alipay's own order strings also carry fields such as method, charset, sign_type,
        // timestamp and version, and are signed with an RSA key; this one holds only app_id and
        // biz_content.
        String unsigned = "app_id=2021" + digits("app_id", 12) + "&biz_content="
                + URLEncoder.encode(biz, StandardCharsets.UTF_8);
        return obj("method", "alipay", "order_id", orderId, "payment_id", order.opt("payment_id"),
                "order_string", unsigned + "&sign=" + hex(hmac(unsigned)), "sandbox", false);
    }

    private static JSONObject ledger(Account account) {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject order : account.paidOrders()) {
            entries.add(obj("kind", "purchase", "amount", credits(order), "ref", order.opt("order_id"),
                    "at", order.opt("paid_at")));
        }
        for (PracticeActions.Run run : account.runs.values()) {
            if (run.charged()) {
                entries.add(obj("kind", "practice", "amount", -1, "ref", run.id, "at", run.startedAt));
            }
        }
        entries.sort(Comparator.comparingLong(entry -> -entry.optLong("at")));
        return obj("entries", new JSONArray(entries));
    }

    /** Stages an upload; {@link #commit} turns it into a library document. */
    private static JSONObject upload(JSONObject in, Account account) {
        JSONObject upload = obj("title", field(in, "title", chars(1, 200)), "mime", field(in, "mime", chars(1, 200)));
        byte[] content = base64(in, "content_base64");
        String uploadId = id();
        account.uploads.put(uploadId, upload);
        account.contents.put(uploadId, content);
        return obj("upload_id", uploadId, "bytes", content.length, "sha256", sha256(content));
    }

    private static JSONObject commit(String uploadId, Account account) {
        JSONObject upload = found(account.uploads.remove(uploadId), "上传");
        byte[] content = account.contents.remove(uploadId);
        JSONObject document = obj("id", id(), "title", upload.opt("title"), "mime", upload.opt("mime"),
                "bytes", content.length, "sha256", sha256(content), "created_at", now());
        account.documents.put(document.optString("id"), document);
        account.contents.put(document.optString("id"), content);
        return document;
    }
}
