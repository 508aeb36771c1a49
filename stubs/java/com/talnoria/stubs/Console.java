package com.talnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.talnoria.mobile.MainActivity;
import com.talnoria.mobile.PhoneWallet;
import com.talnoria.stubs.gateway.GatewayStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: MainActivity under Robolectric with the stand-ins, and the page's part played from
 * standard input. Each line is one JSON message {id, action, payload} that the page posts to
 * bafangmianGateway; each event that the app sends to the page is printed. A line that starts
 * with "!" is the phone's part instead (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> app;
    private int background;
    private boolean launchArtwork;
    private Boolean microphone;
    private final Map<String, JSONObject> values = new HashMap<>();

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("\0");
        });
        reader.setDaemon(true);
        reader.start();
        PhoneMicrophone.tone();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        pump(500);
        System.out.println("app: started, page " + PageWebView.current().getLastLoadedUrl());
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                pump(0);
                continue;
            }
            line = line.trim();
            // Maven's exec passes no end of input on, so !quit ends the start too.
            if (line.equals("\0") || line.equals("!quit")) break;
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The user reads the texted code: ${sms:PHONE} stands for the last one sent to PHONE.
            Matcher sms = Pattern.compile("\\$\\{sms:([0-9]+)}").matcher(line);
            if (sms.find()) line = sms.replaceAll(GatewayStandIn.shared().lastSms(sms.group(1)));
            // ${ID.KEY} stands for KEY of the value that the reply to message ID carried.
            Matcher earlier = Pattern.compile("\\$\\{([A-Za-z0-9_-]+)\\.([A-Za-z_]+)}").matcher(line);
            StringBuilder filled = new StringBuilder();
            while (earlier.find()) {
                JSONObject value = values.getOrDefault(earlier.group(1), new JSONObject());
                earlier.appendReplacement(filled, Matcher.quoteReplacement(value.optString(earlier.group(2))));
            }
            line = earlier.appendTail(filled).toString();
            System.out.println((line.startsWith("!") ? "phone> " : "page> ") + line);
            if (line.startsWith("!")) {
                phone(line.substring(1).trim());
            } else if (line.startsWith(">")) {
                // Posted without waiting: its reply is printed when it comes.
                PageWebView.current().post(line.substring(1).trim());
                pump(300);
            } else {
                JSONObject message = new JSONObject(line);
                String action = message.optString("action");
                PageWebView.current().post(line);
                // The app answers every message but these two.
                if (action.equals("uiReady") || action.equals("launchPainted")) pump(300);
                else awaitReply(message.optString("id"));
            }
        }
        pump(500);
        app.pause().stop().destroy();
    }

    /** The phone's part: what the user or the system does outside the page. */
    private void phone(String command) throws Exception {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "wait":
                pump(Integer.parseInt(words[1]));
                break;
            case "background":
                app.pause().stop();
                pump(500);
                break;
            case "foreground":
                app.start().resume();
                pump(300);
                break;
            case "wechat-pays": {
                // WeChat (which Robolectric lacks) takes the payment for the order and returns.
                PhoneWallet.wechatTakes(app.get().getApplication(), words[1]);
                Intent back = PhoneWallet.wechatReturns(app.get().getApplication(), words[1]);
                if (back != null) app.newIntent(back);
                pump(300);
                break;
            }
            case "release":
                // The channel publishes 0.4.56; the installed app carries the key that signed it.
                PhoneUpdates.installedSigner(true);
                PhoneUpdates.release();
                break;
            case "install-permission":
                PhoneUpdates.installPermission(words[1].equals("allow"));
                break;
            case "microphone":
                // The answer that the user gives the permission dialog from now on.
                microphone = words[1].equals("allow");
                // Refusing also takes back a permission that was allowed before, as in the settings.
                if (!microphone) shadowOf(app.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
                break;
            default:
                System.out.println("phone: unknown command " + words[0]);
        }
    }

    /** Runs the main looper and prints the page's events until the reply with this id arrives. */
    private void awaitReply(String id) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (pumpOnce(id)) return;
            Thread.sleep(10);
        }
        System.out.println("app: no reply to " + id + " within 30 s");
    }

    private void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            pumpOnce(null);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private boolean pumpOnce(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        if (opened != null) System.out.println("phone: opens " + opened.getAction() + " " + opened.getData());
        if (microphone != null && PhoneMicrophone.answer(app.get(), microphone)) {
            System.out.println("phone: microphone dialog " + (microphone ? "allowed" : "refused"));
        }
        ViewGroup content = app.get().findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        boolean artwork = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            artwork |= container.getChildAt(i).getClass().getSimpleName().equals("LaunchArtwork");
        }
        if (artwork != launchArtwork) {
            launchArtwork = artwork;
            System.out.println("app: launch artwork " + (artwork ? "shown" : "removed"));
        }
        int colour = ((ColorDrawable) container.getBackground()).getColor();
        if (colour != background) {
            background = colour;
            System.out.println(String.format("app: background #%06X", colour & 0xFFFFFF));
        }
        boolean replied = false;
        PageWebView page = PageWebView.current();
        if (page == null) return false;
        for (String script : page.takeScripts()) {
            String seen = PageWebView.describe(script);
            System.out.println("page< " + (seen.length() > 600 ? seen.substring(0, 600) + "…" : seen));
            JSONObject reply = PageWebView.nativeReply(script);
            if (reply == null) continue;
            if (reply.optJSONObject("value") != null) values.put(reply.getString("id"), reply.getJSONObject("value"));
            if (reply.optString("id").equals(id)) replied = true;
        }
        return replied;
    }
}
