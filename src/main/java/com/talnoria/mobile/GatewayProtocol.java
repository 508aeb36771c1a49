/*
 * Shared request rules for the bridge: an allow-list of action names, a mapping from wallet
 * payment result codes to outcomes and retry decisions, exact checks on legal and account links,
 * and validators that turn incoming identifiers, numbers and base addresses into normalized values
 * or a 400 BridgeFailure. baseURL relies on localHost to decide when plain http is acceptable.
 */
package com.talnoria.mobile;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class GatewayProtocol {
  static final int MAX_REQUEST_BYTES = 2 * 1024 * 1024;
  static final int LIBRARY_MESSAGE_BYTES = 6 * 1024 * 1024;
  static final String DEFAULT_BASE = "https://gateway.example/v1";

  /**
   * supportsAction accepts these names, plus two library upload actions only when library is true.
   */
  static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
      "restore", "login", "phoneCode", "phoneLogin", "current", "captureRequest", "captureStatus",
      "account", "plans", "purchaseDraft", "purchaseAgain", "purchaseSwitch", "purchaseOrder",
      "purchasePay", "purchaseStatus", "devices", "revokeDevice",
      "mockLedger", "orderHistory", "ledger", "stats", "library", "libraryAsset", "preferences",
      "savePreferences", "logout",
      "practiceStart", "practiceHeartbeat", "practiceStop", "practiceQuestion", "practiceSpeech",
      "practiceTranscribe", "practiceMicStart", "practiceMicStop", "practiceDraftGet",
      "practiceDraftSave", "practiceDraftClear", "setScreenAwake",
      "reviewList", "reviewGet", "reviewSave", "reviewDelete", "reviewAnalyze",
      "reviewGenerate", "reviewCancel"));

  static boolean supportsAction(String action, boolean library) {
    return ACTIONS.contains(action)
        || (library && (action.equals("libraryUploadAsset") || action.equals("libraryCommit")));
  }

  private GatewayProtocol() {}

  /**
   * A null or unlisted status maps to unknown, e.g. 6001 gives cancelled.
   */
  static String alipayWalletOutcome(String resultStatus) {
    if (resultStatus == null) return "unknown";
    switch (resultStatus) {
      case "9000":
        return "submitted";
      case "8000":
        return "processing";
      case "6001":
        return "cancelled";
      case "6002":
        return "network";
      case "4000":
        return "failed";
      default:
        return "unknown";
    }
  }

  /**
   * Every outcome except cancelled needs a follow-up query, so only a cancellation ends without
   * one.
   */
  static boolean alipayNeedsQuery(String outcome) {
    return "submitted".equals(outcome)
        || "processing".equals(outcome)
        || "network".equals(outcome)
        || "unknown".equals(outcome)
        || "failed".equals(outcome);
  }

  /**
   * All conditions must hold, e.g. matching non-empty ids, outcome network, no gateway success and
   * local recovery gives true, while outcome cancelled gives false.
   */
  static boolean canRetryAlipayAttempt(
      String paymentId,
      String expectedPaymentId,
      String outcome,
      boolean gatewaySucceeded,
      boolean localRecovery) {
    return !gatewaySucceeded
        && localRecovery
        && !paymentId.isEmpty()
        && paymentId.equals(expectedPaymentId)
        && alipayNeedsQuery(outcome);
  }

  /**
   * Any parse failure yields false; the port may be absent or 443, and the path must match
   * exactly, so /terms without its slash fails.
   */
  static boolean officialLegalLink(String value) {
    try {
      URI link = new URI(value);
      String path = link.getRawPath();
      return "https".equals(link.getScheme())
          && "site.example".equals(link.getHost())
          && link.getRawUserInfo() == null
          && link.getRawQuery() == null
          && link.getRawFragment() == null
          && (link.getPort() == -1 || link.getPort() == 443)
          && ("/terms/".equals(path) || "/privacy/".equals(path) || "/refund/".equals(path));
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean officialAccountLink(String value) {
    return "https://site.example/account/#order-history".equals(value)
        || "https://site.example/contact/".equals(value);
  }

  /**
   * Only a String of 1 to 128 letters, digits, underscores or hyphens passes; null, numbers and
   * longer text become a 400.
   */
  static String identifier(Object value) throws BridgeFailure {
    if (value instanceof String) {
      String text = (String) value;
      if (text.matches("[A-Za-z0-9_-]{1,128}")) return text;
    }
    throw new BridgeFailure(
        400, "\u8bf7\u6c42\u5185\u5bb9\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u91cd\u8bd5\u3002");
  }

  static long safeInteger(Object value) throws BridgeFailure {
    if (value instanceof Number) {
      Number number = (Number) value;
      double decimal = number.doubleValue();
      // The limit is 2^53−1, the largest integer a double holds exactly; e.g. 3.0 returns 3 while
      // 3.5, NaN and 1e16 are rejected.
      if (Double.isFinite(decimal)
          && Math.rint(decimal) == decimal
          && Math.abs(decimal) <= 9_007_199_254_740_991d) {
        return number.longValue();
      }
    }
    throw new BridgeFailure(400, "\u8bf7\u6c42\u6570\u5b57\u683c\u5f0f\u65e0\u6548\u3002");
  }

  static String baseURL(String value) throws BridgeFailure {
    try {
      // The 2048-byte limit is measured in UTF-8 before trimming.
      if (value == null
          || value.getBytes(StandardCharsets.UTF_8).length > 2048) {
        throw new IllegalArgumentException();
      }
      String text = value.trim();
      URI parsed = new URI(text);
      String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
      String host = parsed.getHost();
      // Plain http is allowed only for hosts localHost accepts; user info, query and fragment are
      // refused.
      if (host == null
          || host.isEmpty()
          || parsed.getRawUserInfo() != null
          || parsed.getRawQuery() != null
          || parsed.getRawFragment() != null
          || (!scheme.equals("https")
              && !(scheme.equals("http") && localHost(host)))) {
        throw new IllegalArgumentException();
      }
      // -1 means no port was given; 0 and values over 65535 are refused.
      if (parsed.getPort() < -1 || parsed.getPort() == 0 || parsed.getPort() > 65535) {
        throw new IllegalArgumentException();
      }
      String path = parsed.getRawPath();
      // An empty or all-slash path becomes /v1 and trailing slashes are stripped, so /v1/// passes
      // while /api/v1 gets its own message.
      if (path == null || path.matches("/*")) {
        path = "/v1";
      }
      while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
      if (!path.equals("/v1")) {
        throw new BridgeFailure(400, "\u670d\u52a1\u5730\u5740\u5e94\u4ee5 /v1 \u7ed3\u5c3e\u3002");
      }
      // Only scheme, lower-cased host, port and path are kept, so a mixed-case host with a
      // trailing slash comes back lower-case ending in /v1.
      return new URI(
              scheme,
              null,
              host.toLowerCase(Locale.ROOT),
              parsed.getPort(),
              path,
              null,
              null)
          .toASCIIString();
    } catch (BridgeFailure rejected) {
      // The /v1 failure passes through unchanged; every other exception, including the
      // IllegalArgumentException markers, becomes the generic 400.
      throw rejected;
    } catch (Exception ignored) {
      throw new BridgeFailure(
          400, "服务地址须使用 HTTPS；本地测试仅允许局域网 HTTP 地址。");
    }
  }

  static boolean localHost(String rawHost) {
    // Brackets from IPv6 literals are removed before matching; localhost, ::1, .local names and
    // unique-local or link-local IPv6 prefixes pass.
    String host = rawHost.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
    if (host.equals("localhost")
        || host.equals("::1")
        || host.endsWith(".local")
        || host.matches("(?:fc|fd)[0-9a-f]{2}:.*|fe[89ab][0-9a-f]:.*")) {
      return true;
    }
    if (!host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) return false;
    String[] parts = host.split("\\.");
    int[] value = new int[4];
    for (int index = 0; index < 4; ++index) {
      value[index] = Integer.parseInt(parts[index]);
      if (value[index] > 255 || (parts[index].length() > 1 && parts[index].startsWith("0"))) {
        return false;
      }
    }
    // Accepts the 10/8, 127/8, 192.168/16, 172.16/12, 169.254/16 and 100.64/10 ranges, e.g. a
    // second octet of 20 after 172 passes and 32 does not.
    return value[0] == 10
        || value[0] == 127
        || (value[0] == 192 && value[1] == 168)
        || (value[0] == 172 && value[1] >= 16 && value[1] <= 31)
        || (value[0] == 169 && value[1] == 254)
        || (value[0] == 100 && value[1] >= 64 && value[1] <= 127);
  }
}
