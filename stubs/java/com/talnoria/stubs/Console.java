package com.talnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.mobile.MainActivity;
import com.talnoria.mobile.OlderBuild;
import com.talnoria.mobile.PhoneWallet;
import com.talnoria.stubs.gateway.GatewayStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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
    /** What the app shows, as last printed: one line for each thing that it shows. */
    private final Map<String, String> shown = new HashMap<>();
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
        launch();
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
            Matcher earlier = Pattern.compile("\\$\\{([A-Za-z0-9_-]+)\\.([^}]+)}").matcher(line);
            StringBuilder filled = new StringBuilder();
            while (earlier.find()) {
                JSONObject value = values.getOrDefault(earlier.group(1), new JSONObject());
                earlier.appendReplacement(filled, Matcher.quoteReplacement(value.optString(earlier.group(2))));
            }
            line = earlier.appendTail(filled).toString();
            System.out.println((line.startsWith("!") ? "phone> " : "page> ") + line);
            try {
                if (line.startsWith("!")) {
                    phone(line.substring(1).trim());
                } else if (line.startsWith(">")) {
                    // Posted without waiting: its reply is printed when it comes.
                    PageWebView.current().post(line.substring(1).trim());
                    pump(300);
                } else {
                    JSONObject message = null;
                    try {
                        message = new JSONObject(line);
                    } catch (JSONException notJson) {
                        // The page can post anything; the app answers no such message.
                    }
                    String action = message == null ? "" : message.optString("action");
                    PageWebView.current().post(line);
                    // The app answers every message but these two.
                    if (message == null || action.equals("uiReady") || action.equals("launchPainted")) pump(300);
                    else awaitReply(message.optString("id"));
                }
            } catch (IllegalStateException noPage) {
                System.out.println("page: " + noPage.getMessage());
            }
        }
        pump(500);
        app.pause().stop().destroy();
    }

    /** Starts the app from the launcher, as the first start: the page loads, nothing is shown yet. */
    private void launch() throws Exception {
        shown.clear();
        shown.put("failure", "failure screen gone");
        shown.put("cover", "privacy cover hidden");
        shown.put("awake", "keep-screen-on off");
        shown.put("padding", "padding 0 0 0 0");
        shown.put("zoom", "text zoom 100");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        pump(500);
        System.out.println("app: started, page " + PageWebView.current().getLastLoadedUrl());
    }

    /** The phone's part: what the user or the system does outside the page. */
    private void phone(String command) throws Exception {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "wait": {
                // The phone's clock moves with the wait, so work that the app posted with a delay
                // runs when its time comes.
                long start = System.currentTimeMillis();
                long millis = Long.parseLong(words[1]);
                for (long passed = 0; passed < millis; ) {
                    long now = Math.min(millis, System.currentTimeMillis() - start);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
                    passed = now;
                    pump(0);
                }
                break;
            }
            case "background":
                app.pause().stop();
                pump(500);
                break;
            case "foreground":
                // A stopped activity comes back through onRestart, as on a phone.
                app.restart().resume();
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
            case "retry": {
                LinearLayout failure = failureScreen();
                if (failure == null) System.out.println("phone: no failure screen to retry");
                else failure.getChildAt(1).performClick();
                pump(300);
                break;
            }
            case "renderer-gone":
                PageWebView.current().rendererGone();
                pump(300);
                break;
            case "back":
                // With "kept" the page prevents bafangmian-back.
                PageWebView.current().backResult = String.valueOf(words.length > 1 && words[1].equals("kept"));
                app.get().onBackPressed();
                pump(300);
                break;
            case "file": {
                PageWebView page = PageWebView.current();
                if (!page.chooseFile(chosen -> System.out.println("page: the chooser gives "
                        + (chosen == null ? "nothing" : Arrays.toString(chosen))))) {
                    System.out.println("page: no chooser opened");
                    break;
                }
                // The chooser is the activity started for a result last.
                Intent chooser = shadowOf(app.get()).getNextStartedActivityForResult().intent;
                pump(0);
                if (words[1].equals("cancel")) shadowOf(app.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
                else shadowOf(app.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(words[1])));
                pump(300);
                break;
            }
            case "open": {
                boolean taken = PageWebView.current().tap(words[1]);
                Intent browser = shadowOf(app.get()).peekNextStartedActivity();
                System.out.println("app: " + (!taken ? "kept in the WebView" : browser != null
                        && Intent.ACTION_VIEW.equals(browser.getAction()) ? "opened in the browser" : "blocked"));
                pump(300);
                break;
            }
            case "fetch": {
                WebResourceResponse response = PageWebView.current().fetch(words[1]);
                // A status left at 0 is the WebView's default, 200.
                int status = response == null ? 0 : response.getStatusCode() == 0 ? 200 : response.getStatusCode();
                System.out.println("app: " + (response == null ? "not answered (network)" : status + " "
                        + response.getMimeType() + " " + new TreeMap<>(response.getResponseHeaders())));
                break;
            }
            case "restart":
                app.pause().stop().destroy();
                pump(300);
                launch();
                break;
            case "older-build":
                OlderBuild.leaves(app.get().getApplication(), words[1], words[2]);
                break;
            case "insets": {
                WindowInsets insets = new WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, Integer.parseInt(words[1]), 0, 0))
                        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, Integer.parseInt(words[2])))
                        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, Integer.parseInt(words[3])))
                        .build();
                app.get().getWindow().getDecorView().dispatchApplyWindowInsets(insets);
                pump(100);
                break;
            }
            case "font-scale": {
                RuntimeEnvironment.setFontScale(Float.parseFloat(words[1]));
                app.configurationChange(new Configuration(app.get().getResources().getConfiguration()));
                pump(100);
                break;
            }
            case "network-drops-after":
                GatewayStandIn.shared().cutNextDownloadAfter(Integer.parseInt(words[1]));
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
        ViewGroup container = container();
        boolean artwork = false;
        View cover = null;
        WebView webView = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            artwork |= child.getClass().getSimpleName().equals("LaunchArtwork");
            if (child instanceof TextView) cover = child;
            if (child instanceof WebView) webView = (WebView) child;
        }
        show("artwork", "launch artwork " + (artwork ? "shown" : "removed"));
        show("background", String.format("background #%06X", ((ColorDrawable) container.getBackground()).getColor() & 0xFFFFFF));
        LinearLayout failure = failureScreen();
        show("failure", failure == null ? "failure screen gone" : "failure screen: "
                + ((TextView) failure.getChildAt(0)).getText() + " [" + ((Button) failure.getChildAt(1)).getText() + "]");
        if (cover != null) show("cover", "privacy cover " + (cover.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        boolean awake = (app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        show("awake", "keep-screen-on " + (awake ? "on" : "off"));
        show("padding", "padding " + container.getPaddingLeft() + " " + container.getPaddingTop() + " "
                + container.getPaddingRight() + " " + container.getPaddingBottom());
        if (webView != null) show("zoom", "text zoom " + webView.getSettings().getTextZoom());
        if (shadowOf(app.get()).isTaskMovedToBack()) {
            System.out.println("app: moved to the back");
            // The phone shows what was behind the app: the app leaves the screen.
            ReflectionHelpers.setField(shadowOf(app.get()), "isTaskMovedToBack", false);
            app.pause().stop();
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

    private ViewGroup container() {
        return (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The failure screen, when the app shows it. */
    private LinearLayout failureScreen() {
        ViewGroup container = container();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LinearLayout) return (LinearLayout) container.getChildAt(i);
        }
        return null;
    }

    /** Prints what the app shows of one thing when it changes. */
    private void show(String thing, String text) {
        if (!text.equals(shown.put(thing, text))) System.out.println("app: " + text);
    }
}
