package com.talnoria.mobile;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Serializes mock stop requests. A pending stop is reused unless it failed or a
 * pause is followed by a full stop; a refunded result is passed on unchanged. */
final class PracticeStopReceipt {
    private CompletableFuture<JSONObject> pending;
    private boolean wasPause;

    /**
     * Requests are chained, so a new stop starts only after the previous one settles. A previous
     * failure is ignored and the operation still runs. A previous "refunded" result is returned
     * without calling the operation. Otherwise the in-flight future is shared.
     */
    synchronized CompletableFuture<JSONObject> request(
            boolean pauseThenStop, Executor executor, Callable<JSONObject> operation) {
        if (pending == null || pending.isCompletedExceptionally()
                || (!pauseThenStop && wasPause)) {
            CompletableFuture<JSONObject> previous =
                pending == null ? CompletableFuture.completedFuture(null) : pending;
            // This records the kind of the request just started, so a later full stop knows
            // whether to replace a pending pause.
            wasPause = pauseThenStop;
            pending = previous.handleAsync((previousResult, error) -> {
                if (previousResult != null && "refunded".equals(previousResult.optString("mock_state"))) {
                    return previousResult;
                }
                try {
                    return operation.call();
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                }
            }, executor);
        }
        return pending;
    }
}
