package com.talnoria.mobile;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates update manifest and APK URLs, sizes, notes and download ranges for
 * the installed channel.
 */
final class UpdatePolicy {
  static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
  private static final String RELEASE_ROOT = "https://app.example/updates/android/";
  private static final String APK_SUFFIX = "-android.apk";

  private UpdatePolicy() {}

  /**
   * Public updates need the installer flag set, both other flags clear, and the
   * production application id.
   */
  static boolean publicUpdatesEnabled(
      boolean privateGatewayAllowed,
      boolean httpsManifestConfigured,
      boolean playStoreInstallerDetected,
      String applicationId) {
    // Adds the production application id requirement on top of the installer and flag checks.
    return publicUpdatesEnabled(
            privateGatewayAllowed, httpsManifestConfigured, playStoreInstallerDetected)
        && "com.talnoria.mobile".equals(applicationId);
  }

  /** Only the production application id has an update channel. */
  static String channel(String applicationId) {
    if ("com.talnoria.mobile".equals(applicationId)) return "production";
    throw new IllegalArgumentException("applicationId");
  }

  /** The public HTTPS manifest for this installed channel. */
  static URI manifestUrl(String applicationId) {
    return URI.create(RELEASE_ROOT + channel(applicationId) + "/latest.json");
  }

  static void checkApplicationId(String expected, String actual) {
    // channel throws first, so the id must be the production id and must also equal the expected
    // one.
    channel(actual);
    if (!actual.equals(expected)) throw new IllegalArgumentException("applicationId");
  }

  private static String apkPrefix(String applicationId) {
    return RELEASE_ROOT + channel(applicationId) + "/App-";
  }

  /**
   * Accepts only the exact channel APK URL for a dotted numeric version:
   * .../App-<version>-android.apk.
   */
  static URI apkUrl(String value, String version, String applicationId) {
    // Exactly three dot-separated digit groups, e.g. "1.2.3". Leading zeros are allowed.
    if (value == null || version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
      throw new IllegalArgumentException("version");
    }
    String expected = apkPrefix(applicationId) + version + APK_SUFFIX;
    // An exact string match, so query strings, fragments or case changes are rejected.
    if (!expected.equals(value)) throw new IllegalArgumentException("url");
    return URI.create(expected);
  }

  /**
   * Accepts only the channel manifest URL or a matching channel APK URL.
   */
  static URI requestUrl(String value, String applicationId) {
    URI manifest = manifestUrl(applicationId);
    if (manifest.toString().equals(value)) return manifest;
    String prefix = apkPrefix(applicationId);
    if (value == null || !value.startsWith(prefix) || !value.endsWith(APK_SUFFIX)
        || value.length() <= prefix.length() + APK_SUFFIX.length()) {
      throw new IllegalArgumentException("url");
    }
    // "<prefix>1.2.3-android.apk" yields "1.2.3", which apkUrl then validates.
    String version = value.substring(prefix.length(), value.length() - APK_SUFFIX.length());
    return apkUrl(value, version, applicationId);
  }

  static String sha256(String value) {
    if (value == null || !value.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("sha256");
    return value;
  }

  static long byteCount(long value) {
    // Accepts 1 to 104857600 bytes (100 MiB).
    if (value <= 0 || value > MAX_APK_BYTES) throw new IllegalArgumentException("bytes");
    return value;
  }

  static String cleanNotes(String value) {
    if (value == null) return "";
    String clean = value.trim();
    // The length is counted in UTF-16 units after trimming.
    if (clean.length() > 500 || clean.indexOf('\0') >= 0) throw new IllegalArgumentException("notes");
    return clean;
  }

  static boolean newer(int remote, int installed) {
    // Both codes must be positive. An equal code is not newer.
    if (remote <= 0 || installed <= 0) throw new IllegalArgumentException("versionCode");
    return remote > installed;
  }

  /**
   * Returns false for a full 200 response, true for a 206 response whose
   * Content-Range runs exactly from the offset to the end.
   */
  static boolean appendRange(int status, String contentRange, long expectedFrom, long bytes) {
    byteCount(bytes);
    if (expectedFrom < 0 || expectedFrom >= bytes) throw new IllegalArgumentException("offset");
    // A 200 response returns false even at a nonzero offset, so the body replaces the partial
    // file.
    if (status == 200) return false;
    // A 206 response is rejected at offset 0, since no resume was requested.
    if (status != 206 || expectedFrom <= 0 || contentRange == null) {
      throw new IllegalArgumentException("range");
    }
    Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange);
    if (!matcher.matches()) throw new IllegalArgumentException("range");
    try {
      long from = Long.parseLong(matcher.group(1));
      long to = Long.parseLong(matcher.group(2));
      long total = Long.parseLong(matcher.group(3));
      // With bytes=1000 and offset 400, only "bytes 400-999/1000" passes.
      if (from != expectedFrom || to != bytes - 1 || total != bytes) {
        throw new IllegalArgumentException("range");
      }
      return true;
    } catch (NumberFormatException exception) {
      // Digit runs too long for a long land here.
      throw new IllegalArgumentException("range");
    }
  }

  static boolean publicUpdatesEnabled(
      boolean privateGatewayAllowed,
      boolean httpsManifestConfigured,
      boolean playStoreInstallerDetected) {
    // Requires the store installer and no private gateway or HTTPS manifest.
    return playStoreInstallerDetected && !privateGatewayAllowed && !httpsManifestConfigured;
  }
}
