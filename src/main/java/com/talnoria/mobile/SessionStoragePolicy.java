/*
 * Maps three transport flags to one of three session scopes, each with its own Keystore alias,
 * authenticated-data string and file name, and rejects flag combinations that conflict.
 */
package com.talnoria.mobile;

/**
 * Chooses isolated encrypted-session namespaces.
 *
 * Every namespace has an independent Keystore alias, authenticated-data tag and
 * file.
 */
final class SessionStoragePolicy {
  enum Scope {
    LEGACY("duomianti.gateway.session.v1", "duomianti.android.session.v1", "gateway-session.enc"),
    PRIVATE(
        "duomianti.gateway.personal-session.v1",
        "duomianti.android.personal-session.v1",
        "gateway-personal-session.enc"),
    PUBLIC_HTTPS(
        "bafangmian.gateway.https-session.v1",
        "bafangmian.android.https-session.v1",
        "gateway-https-session.enc");

    final String keyAlias;
    final String aad;
    final String filename;

    Scope(String keyAlias, String aad, String filename) {
      this.keyAlias = keyAlias;
      this.aad = aad;
      this.filename = filename;
    }
  }

  private SessionStoragePolicy() {}

  static Scope current(boolean privateGatewayAllowed, boolean publicHttpsAllowed,
      boolean ungatedReleaseBuild) {
    // Both transports together, or an ungated release build with either one, throw; for example
    // (false, false, true) passes and yields LEGACY, while (true, false, true) throws.
    if ((privateGatewayAllowed && publicHttpsAllowed)
        || (ungatedReleaseBuild && (privateGatewayAllowed || publicHttpsAllowed))) {
      throw new IllegalArgumentException("Conflicting Android transports");
    }
    if (publicHttpsAllowed) return Scope.PUBLIC_HTTPS;
    if (privateGatewayAllowed) return Scope.PRIVATE;
    return Scope.LEGACY;
  }
}
