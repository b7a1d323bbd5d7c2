/*
 * Decides whether a map request should be handled, and by which app. acceptCaller admits only an
 * absent or empty caller or IGO_PACKAGE. eligible needs the protocol marker and a positive numeric
 * token; callers other than IGO_PACKAGE also need a token time within two minutes of now. key
 * hashes the canonical profile path, the mode and the token into a stable hex id.
 */
package com.dratavio.plus.kml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DispatchPolicy {
    public static final String PROTOCOL = "dratavio-plus-kml-v1";
    public static final String IGO_PACKAGE = "jp.pioneer.mbg.avicsync";
    public static final long UNKNOWN_CALLER_MAX_AGE_MS = 120_000L;
    private DispatchPolicy() {}

    public static boolean acceptCaller(String caller) {
        return caller == null || caller.length() == 0 || IGO_PACKAGE.equals(caller);
    }

    public static boolean useNormalApp(String caller, boolean externalCoreEnabled) {
        // Callers that are not accepted always go to the normal app. IGO_PACKAGE never does, and
        // an empty caller follows externalCoreEnabled.
        if (!acceptCaller(caller)) return true;
        return IGO_PACKAGE.equals(caller) ? false : externalCoreEnabled;
    }

    public static boolean eligible(MapConverter.Request request, long tokenMillis,
                                   long nowMillis, boolean iGoCaller) {
        if (request == null || !PROTOCOL.equals(request.values.get("dlxmapprotocol"))) {
            return false;
        }
        if (!positiveToken(request.token)) return false;
        if (iGoCaller) return true;
        if (tokenMillis <= 0 || nowMillis <= 0) return false;
        // The absolute difference covers skew in either direction: a token 90000 ms ahead or
        // behind passes, and one 130000 ms away fails.
        return Math.abs(nowMillis - tokenMillis) <= UNKNOWN_CALLER_MAX_AGE_MS;
    }

    private static boolean positiveToken(String token) {
        // The regex excludes signs and leading zeros. parseInt still rejects digit strings above
        // Integer.MAX_VALUE, such as 3000000000.
        if (token == null || !token.matches("[1-9][0-9]*")) return false;
        try {
            return Integer.parseInt(token) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String key(Path profile, MapConverter.Request request) throws IOException {
        if (profile == null || request == null) {
            throw new IllegalArgumentException("Profile and request required");
        }
        // Newline separators keep different mode and token pairs from joining into the same input;
        // parse already keeps control characters out of the token.
        String source = profile.toFile().getCanonicalPath()
                + "\n" + request.mode + "\n" + request.token;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte value : digest) {
                int item = value & 0xff;
                result.append(hex[item >>> 4]).append(hex[item & 0x0f]);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
