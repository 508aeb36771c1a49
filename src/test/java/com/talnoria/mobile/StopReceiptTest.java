/*
 * Tests PracticeStopReceipt.request, which runs a supplier on a given executor and returns its
 * future, without Robolectric. The rules it checks are these: a second stop reuses the first
 * future, a pause gives way to a later stop unless the pause refunded the run, and a failed stop
 * lets the next request run again.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of PracticeStopReceipt that practiceStop and pausePractice rest on. */
public class StopReceiptTest {
    /**
     * Runs each task on the calling thread, so every future is complete when request returns.
     */
    private static final Executor NOW = Runnable::run;

    @Test
    public void aStopIsSharedAPauseIsReplacedAndARefundIsPassedOn() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        PracticeStopReceipt stops = new PracticeStopReceipt();
        CompletableFuture<JSONObject> first = stops.request(false, NOW, () -> {
            calls.incrementAndGet();
            return new JSONObject().put("mock_state", "ended");
        });
        // The second supplier is never called, and the same future instance comes back.
        assertSame(first, stops.request(false, NOW, () -> new JSONObject().put("mock_state", "other")));
        assertEquals(1, calls.get());

        PracticeStopReceipt paused = new PracticeStopReceipt();
        paused.request(true, NOW, () -> new JSONObject().put("mock_state", "paused"));
        assertEquals("ended", paused.request(false, NOW, () -> new JSONObject().put("mock_state", "ended"))
                .get().getString("mock_state"));

        PracticeStopReceipt refunded = new PracticeStopReceipt();
        // A pause that already refunded the run is handed back instead of running the stop.
        refunded.request(true, NOW, () -> new JSONObject().put("mock_state", "refunded"));
        assertEquals("refunded", refunded.request(false, NOW, () -> new JSONObject().put("mock_state", "ended"))
                .get().getString("mock_state"));

        PracticeStopReceipt failed = new PracticeStopReceipt();
        // The supplier fails with BridgeFailure, so the next request runs its own supplier and
        // gets "ended".
        failed.request(false, NOW, () -> {
            throw new BridgeFailure(0, "offline");
        });
        assertEquals("ended", failed.request(false, NOW, () -> new JSONObject().put("mock_state", "ended"))
                .get().getString("mock_state"));
    }
}
