/*
 * Checks the pure rules behind NativeGateway without a device: which base each build-flag
 * combination accepts or refuses, when a failed Alipay status query may be retried, and which
 * failures clear the session. refusal turns an expected BridgeFailure into its code and fails the
 * test when a base is accepted.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules that the bridge rests on, without a device. */
public class GatewayRulesTest {
    private static String refusal(String requested, String compiled, boolean development, boolean personal,
                                  boolean publicHttps) {
        try {
            NativeGateway.base(requested, compiled, development, personal, publicHttps);
            fail("accepted " + requested);
            return null;
        } catch (BridgeFailure failure) {
            return failure.code;
        }
    }

    @Test
    public void theBuildFlagsChooseTheBasePolicy() throws Exception {
        String official = PublicGatewayPolicy.BASE_URL;
        // A public build accepts the public base when that is also the compiled one.
        assertEquals(official, NativeGateway.base(official, BuildConfig.GATEWAY_BASE_URL, false, false, true));
        // Any other host is refused in a public build.
        assertEquals("PUBLIC_GATEWAY_REQUIRED", refusal("https://other.example/v1", official, false, false, true));
        // The checked-in build's compiled base is the public one, so its own requests pass.
        assertEquals(official, BuildConfig.GATEWAY_BASE_URL);
        // Even the public base is refused when the compiled base differs from it.
        assertEquals("PUBLIC_GATEWAY_REQUIRED", refusal(official, "https://api.site.example/v1", false, false, true));
        String local = DevelopmentGatewayPolicy.BASE_URL;
        assertEquals(local, NativeGateway.base(local, local, true, false, false));
        // A development build takes only the development base.
        assertEquals("DEVELOPMENT_GATEWAY_REQUIRED", refusal(official, local, true, false, false));
        // This machine has no personal connector, so a personal build refuses before any request.
        assertEquals("PERSONAL_CONNECTION_REQUIRED", refusal(official, official, false, true, false));
        // With no flag set the base is only normalized: host lowercased and trailing slash
        // dropped.
        assertEquals("https://gateway.example/v1", NativeGateway.base("https://Gateway.example/v1/", official, false, false, false));
    }

    @Test
    public void aFailedAlipayQueryIsRetriedOnlyForTheRecordedAttempt() {
        // Arguments are the payment id, the recorded id, the outcome, a flag that blocks the retry
        // when true, and whether a record exists; only this first combination allows a retry.
        assertTrue(GatewayProtocol.canRetryAlipayAttempt("p1", "p1", "unknown", false, true));
        assertFalse(GatewayProtocol.canRetryAlipayAttempt("p1", "p1", "unknown", true, true));
        assertFalse(GatewayProtocol.canRetryAlipayAttempt("p1", "p1", "unknown", false, false));
        // A different recorded id, an empty payment id or a cancelled outcome each block the
        // retry.
        assertFalse(GatewayProtocol.canRetryAlipayAttempt("p1", "p2", "unknown", false, true));
        assertFalse(GatewayProtocol.canRetryAlipayAttempt("", "", "unknown", false, true));
        assertFalse(GatewayProtocol.canRetryAlipayAttempt("p1", "p1", "cancelled", false, true));
    }

    @Test
    public void onlyAnUnauthenticated401AsksForAFreshLogin() {
        // A 401 asks for a fresh login unless its code is INVALID_CREDENTIALS; a 403 never does.
        assertTrue(new BridgeFailure(401, "x").requiresLogin());
        assertTrue(new BridgeFailure(401, "x", "TOKEN_EXPIRED").requiresLogin());
        assertFalse(new BridgeFailure(401, "x", "INVALID_CREDENTIALS").requiresLogin());
        assertFalse(new BridgeFailure(403, "x").requiresLogin());
    }
}
