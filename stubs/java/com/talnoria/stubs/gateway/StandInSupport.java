// Stand-in for the app's HTTPS gateway (not the real service): helpers for JSON, ids, hashes and request fields.
package com.talnoria.stubs.gateway;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.*;

final class StandInSupport {
    static final String ID = "[A-Za-z0-9_-]{1,64}";
    static final SecureRandom RANDOM = new SecureRandom();

    private StandInSupport() {
    }

    /** One action: the request body and the caller's device session (null for open actions). */
    interface Action {
        JSONObject run(JSONObject in, GatewayActions.Device me);
    }

    /** Answered as {"error":{"message","code"}}; a retryAfter above 0 adds a Retry-After header. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final long retryAfter;

        ApiError(int status, String code, String message, long retryAfter) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }

    static ApiError fail(int status, String code, String message) {
        return new ApiError(status, code, message, 0);
    }

    static ApiError invalid(String field) {
        return fail(400, "INVALID_REQUEST", "字段 " + field + " 缺失或无效");
    }

    /** The value, or a 404 naming what was looked for. */
    static <T> T found(T value, String what) {
        if (value == null) {
            throw fail(404, "NOT_FOUND", what + "不存在");
        }
        return value;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String randomHex(int bytes) {
        return hex(randomBytes(bytes));
    }

    /** A random id: 16 characters from [A-Za-z0-9_-]. */
    static String id() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(12));
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of the text under the stand-in's own secret. */
    static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("gateway stand-in secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code count} decimal digits derived from the text. */
    static String digits(String text, int count) {
        return new BigInteger(1, hmac(text)).toString().substring(0, count);
    }

    static JSONObject obj(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    /** Puts key/value pairs into the object; a null value removes its key. */
    static JSONObject with(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The request body as a JSON object; an empty body counts as {}. */
    static JSONObject parse(String body) {
        try {
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw fail(400, "INVALID_REQUEST", "请求体不是 JSON 对象");
        }
    }

    /** A string field matching the pattern, else 400. */
    static String field(JSONObject in, String key, String pattern) {
        if (!(in.opt(key) instanceof String value) || !value.matches(pattern)) {
            throw invalid(key);
        }
        return value;
    }

    /** Like {@link #field}, but an absent field gives the fallback. */
    static String field(JSONObject in, String key, String pattern, String fallback) {
        return in.isNull(key) ? fallback : field(in, key, pattern);
    }

    /** Text of {@code min..max} characters, as a pattern for {@link #field}. */
    static String chars(int min, int max) {
        return "(?s).{" + min + "," + max + "}";
    }

    static int integer(JSONObject in, String key) {
        if (!(in.opt(key) instanceof Number number) || number.doubleValue() != number.intValue()) {
            throw invalid(key);
        }
        return number.intValue();
    }

    /** A base64 field decoded; line breaks (as some encoders add) are ignored. */
    static byte[] base64(JSONObject in, String key) {
        try {
            return Base64.getDecoder().decode(field(in, key, "[A-Za-z0-9+/=\\s]*").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw invalid(key);
        }
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
