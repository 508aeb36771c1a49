/*
 * Runs mock practice through the bridge: starting a run, fetching questions and their speech,
 * keeping the screen on, pausing when the app leaves, recording voice answers through the
 * microphone dialog, and generating, listing, reading and cancelling reviews. start signs in and
 * opens a five-question run, run builds the run_id payload that most actions take, and runState
 * reads a run's state from mockLedger. Background work is awaited with Thread.sleep or polling
 * loops capped at ten seconds, and App.idle() lets main-thread changes such as window flags apply
 * before they are read.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.talnoria.stubs.PhoneMicrophone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mock practice, voice answers and reviews, through MainActivity's bridge and the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    /**
     * Signs in, starts a run with a fixed direction, level, language and five questions, and
     * returns its run_id.
     */
    private static String start(App app) throws Exception {
        app.signIn();
        return app.value("practiceStart", new JSONObject().put("direction", "Java 后端").put("level", "基础")
                .put("language", "中文").put("count", 5)).getString("run_id");
    }

    /**
     * Returns a new object on each call, because callers add fields such as index or row_id to it.
     */
    private static JSONObject run(String run) throws Exception {
        return new JSONObject().put("run_id", run);
    }

    /**
     * Scans the runs array from mockLedger for the matching run_id and returns that run's state,
     * or null if the run is not listed.
     */
    private static String runState(App app, String run) throws Exception {
        var runs = app.value("mockLedger", new JSONObject()).getJSONArray("runs");
        for (int i = 0; i < runs.length(); i++) {
            if (runs.getJSONObject(i).getString("run_id").equals(run)) return runs.getJSONObject(i).getString("state");
        }
        return null;
    }

    /**
     * Tests the FLAG_KEEP_SCREEN_ON bit in the window's current attributes.
     */
    private static boolean screenKeptOn(App app) {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Polls PhoneMicrophone.answer until the permission dialog is there to answer, idling the main
     * looper and sleeping 10 ms between tries so the dialog can appear; the test fails after ten
     * seconds.
     */
    private static void answerDialog(App app, boolean allow) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!PhoneMicrophone.answer(app.activity, allow)) {
            assertTrue("no microphone dialog", System.currentTimeMillis() < end);
            App.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aRunAsksQuestionsKeepsTheScreenOnAndIsPausedWhenTheAppLeaves() throws Exception {
        App app = new App();
        String run = start(app);
        JSONObject first = app.value("practiceQuestion", run(run).put("index", 0));
        // Questions at index 0 and 1 must have different row_id values, and the speech for the
        // first one must be non-empty base64 audio.
        assertNotEquals(first.getString("row_id"), app.value("practiceQuestion", run(run).put("index", 1)).getString("row_id"));
        assertFalse(app.value("practiceSpeech", run(run).put("row_id", first.getString("row_id")))
                .getString("audio_base64").isEmpty());
        // setScreenAwake only changes the window flag after the main looper runs, hence the idle
        // before the check.
        app.value("setScreenAwake", new JSONObject().put("active", true));
        App.idle();
        assertTrue(screenKeptOn(app));

        // The pause after leaving the app is not seen at once, so the loop polls mockLedger for up
        // to ten seconds until the run reads "paused".
        app.controller.pause().stop();
        long end = System.currentTimeMillis() + 10_000;
        while (!"paused".equals(runState(app, run)) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("paused", runState(app, run));
        app.controller.start().resume();
        // Nothing was answered, so the stop that replaces the pause refunds the run.
        assertEquals("refunded", app.value("practiceStop", run(run)).getString("mock_state"));
    }

    @Test
    public void aVoiceAnswerIsRecordedAfterTheDialogAllowsItAndTranscribed() throws Exception {
        App app = new App();
        String run = start(app);
        // The tone is set up before the mic starts; the practiceMicStart reply stays pending until
        // the dialog is allowed.
        PhoneMicrophone.tone();
        String id = app.post("practiceMicStart", run(run));
        answerDialog(app, true);
        assertTrue(app.reply(id).getJSONObject("value").getBoolean("recording"));
        // Records for about 400 ms before stopping, and the transcript must contain "秒".
        Thread.sleep(400);
        String text = app.value("practiceMicStop", run(run)).getString("text");
        assertTrue(text, text.contains("秒"));
        // A run with a recorded answer ends instead of being refunded.
        assertEquals("ended", app.value("practiceStop", run(run)).getString("mock_state"));
    }

    @Test
    public void aRefusedMicrophoneGivesThePageTheRefusalText() throws Exception {
        App app = new App();
        String run = start(app);
        String id = app.post("practiceMicStart", run(run));
        answerDialog(app, false);
        JSONObject reply = app.reply(id);
        // The refusal reaches the reply as ok false, with a message that starts with the
        // permission text.
        assertFalse(reply.getBoolean("ok"));
        assertTrue(reply.getJSONObject("error").getString("message").startsWith("未开启麦克风权限"));
    }

    @Test
    public void reviewsAreGeneratedListedReadAndCancelledWithTheScreenKeptOnOnlyWhileTheyRun() throws Exception {
        App app = new App();
        String run = start(app);
        // The run is stopped before its review is generated.
        app.value("practiceStop", run(run));
        String id = app.post("reviewGenerate", run(run));
        // The sleep lets generation start, and the screen is kept on while it runs. Once its reply
        // is read and the looper idled, the flag is cleared.
        Thread.sleep(200);
        App.idle();
        assertTrue(screenKeptOn(app));
        String review = app.reply(id).getJSONObject("value").getString("id");
        App.idle();
        assertFalse(screenKeptOn(app));
        assertEquals(review, app.value("reviewList", new JSONObject()).getJSONArray("reviews").getJSONObject(0).getString("id"));
        assertEquals(run, app.value("reviewGet", new JSONObject().put("id", review)).getString("run_id"));

        String second = app.post("reviewGenerate", run(run));
        Thread.sleep(200);
        // Cancelling the second generation answers cancelled true and makes its pending reply fail
        // with REVIEW_CANCELLED.
        assertTrue(app.value("reviewCancel", new JSONObject()).getBoolean("cancelled"));
        assertEquals("REVIEW_CANCELLED", app.reply(second).getJSONObject("error").getString("code"));
        App.idle();
        assertFalse(screenKeptOn(app));
        // An error also lets the screen sleep again.
        assertEquals(404, app.send("reviewAnalyze", run("unknown-run")).getInt("status"));
        App.idle();
        assertFalse(screenKeptOn(app));
    }
}
