/*
 * Connection and base-address rules for the personal gateway path.
 */
package com.talnoria.mobile;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

final class PersonalGatewayPolicy {
  private PersonalGatewayPolicy() {}

  static URLConnection openConnection(URL url, boolean encrypted) throws IOException {
    // Encrypted connections bypass any proxy; others use the default proxy selection.
    if (encrypted) {
      return url.openConnection(Proxy.NO_PROXY);
    }
    return url.openConnection();
  }

  static String requestedBase(
      String requested, String officialBase, boolean encrypted) throws BridgeFailure {
    String normalized = GatewayProtocol.baseURL(requested);
    // Both sides are normalized before comparing, so case, whitespace and trailing slashes do not
    // matter; an encrypted connection must target the official base.
    if (encrypted && !normalized.equals(GatewayProtocol.baseURL(officialBase))) {
      throw new BridgeFailure(
          400,
          "当前版本使用个人连接，请先开启个人加密连接后登录。",
          "PERSONAL_GATEWAY_REQUIRED");
    }
    return normalized;
  }

  static boolean mayCopyDraft(
      boolean publicHttpsBuild,
      String currentBase,
      String migrationBase,
      String draftBase,
      String migrationDraft,
      String currentDraft) {
    // A draft is copied only on the public build at the default base, when it belongs to a
    // different migration base and the 1–256 character migration draft equals the current one.
    return publicHttpsBuild
        && GatewayProtocol.DEFAULT_BASE.equals(currentBase)
        && draftBase.equals(migrationBase)
        && !currentBase.equals(migrationBase)
        && migrationDraft != null
        && !migrationDraft.isEmpty()
        && migrationDraft.length() <= 256
        && migrationDraft.equals(currentDraft);
  }
}
