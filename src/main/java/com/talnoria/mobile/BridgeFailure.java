/*
 * Exception carrying a status, an optional error code and request id, and a settable retry delay;
 * requiresLogin reports true only for a 401 whose code is absent, empty or one of four
 * authentication codes.
 */
package com.talnoria.mobile;

final class BridgeFailure extends Exception {
  final int status;
  final String code;
  final String requestId;
  Integer retryAfterMs;

  BridgeFailure(int status, String message) {
    this(status, message, null, null);
  }

  BridgeFailure(int status, String message, String code) {
    this(status, message, code, null);
  }

  BridgeFailure(int status, String message, String code, String requestId) {
    super(message);
    this.status = status;
    this.code = code;
    this.requestId = requestId;
  }

  boolean requiresLogin() {
    if (status != 401) {
      return false;
    }
    return code == null
        || code.isEmpty()
        || code.matches("TOKEN_EXPIRED|UNAUTHENTICATED|UNAUTHORIZED|AUTH_REQUIRED");
  }
}
