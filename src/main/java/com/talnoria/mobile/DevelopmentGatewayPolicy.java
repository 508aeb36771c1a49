/*
 * Keeps development builds on one fixed local gateway, both when choosing the base address and
 * when opening connections, and hands non-development connections to PersonalGatewayPolicy.
 */
package com.talnoria.mobile;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

final class DevelopmentGatewayPolicy {
  static final String BASE_URL = "http://127.0.0.1:18090/v1";

  private DevelopmentGatewayPolicy() {}

  static String requestedBase(String requested, String compiled, boolean development)
      throws BridgeFailure {
    // In development the compiled and requested bases must both equal BASE_URL exactly; otherwise
    // the requested value is only normalized.
    if (development
        && (!BASE_URL.equals(compiled) || !BASE_URL.equals(requested))) {
      throw new BridgeFailure(
          400,
          "\u5f00\u53d1\u7248\u4ec5\u8fde\u63a5\u672c\u673a\u5f00\u53d1\u670d\u52a1\uff0c\u8bf7\u68c0\u67e5\u5f00\u53d1\u5b89\u88c5\u5305\u548c USB \u8fde\u63a5\u3002",
          "DEVELOPMENT_GATEWAY_REQUIRED");
    }
    return GatewayProtocol.baseURL(requested);
  }

  static URLConnection openConnection(URL url, boolean development, boolean encrypted)
      throws IOException {
    if (!development) {
      return PersonalGatewayPolicy.openConnection(url, encrypted);
    }
    // Each URL part is checked, and the path must be /v1 or start with /v1/, so /v10 fails while
    // /v1/login passes.
    if (!"http".equals(url.getProtocol())
        || !"127.0.0.1".equals(url.getHost())
        || url.getPort() != 18090
        || url.getUserInfo() != null
        || url.getRef() != null
        || (!"/v1".equals(url.getPath()) && !url.getPath().startsWith("/v1/"))) {
      throw new IOException("Development endpoint differs from the local gateway");
    }
    // NO_PROXY keeps the loopback request off any configured proxy.
    return url.openConnection(Proxy.NO_PROXY);
  }

  static boolean mayMigrateLegacy(boolean legacyPresent, boolean officialComplete) {
    return legacyPresent && !officialComplete;
  }
}
