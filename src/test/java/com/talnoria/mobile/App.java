package com.talnoria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnoria.stubs.PageWebView;
import com.talnoria.stubs.gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and plays the page's part through PageWebView. */
final class App {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    final MainActivity activity;
    final List<String> seen = new ArrayList<>();
    private int next;

    App() {
        activity = controller.setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    PageWebView page() {
        return PageWebView.current();
    }

    /** Posts {id, action, payload} and waits for the app's reply to it. */
    JSONObject send(String action, JSONObject payload) throws Exception {
        return reply(post(action, payload));
    }

    /** Posts {id, action, payload} without waiting; the id is returned. */
    String post(String action, JSONObject payload) throws Exception {
        String id = "t" + ++next;
        page().post(new JSONObject().put("id", id).put("action", action).put("payload", payload).toString());
        return id;
    }

    /** The value of a successful reply; any other reply fails the test. */
    JSONObject value(String action, JSONObject payload) throws Exception {
        JSONObject reply = send(action, payload);
        if (!reply.getBoolean("ok")) throw new AssertionError(action + ": " + reply);
        return reply.getJSONObject("value");
    }

    /** Signs a new phone number in with the code that the stand-in texted. */
    JSONObject signIn() throws Exception {
        String phone = String.format("139%08d", new Random().nextInt(100_000_000));
        value("phoneCode", new JSONObject().put("phone", phone));
        return value("phoneLogin", new JSONObject().put("phone", phone)
                .put("code", GatewayStandIn.shared().lastSms(phone)));
    }

    JSONObject reply(String id) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            seen.addAll(page().takeScripts());
            for (String script : seen) {
                JSONObject reply = PageWebView.nativeReply(script);
                if (reply != null && id.equals(reply.optString("id"))) return reply;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + id + " in " + seen);
    }
}
