/*
 * Checks JSON replies from a recovery and binding service before the app acts on them. Each public
 * method requires an exact key set, schema 1, the DeviceProof protocol, values of the exact type
 * and format, and identifiers that echo the caller's request, device hash and key. Any mismatch
 * throws an IOException with a short code. challenge passes the payload to DeviceProof.parse,
 * binding checks the key through DeviceProof.publicKey, and validate returns the request id and
 * counters in Result.
 */
package com.dratavio.share.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceRecoveryContract {
    /**
     * Only validate builds a Result, after every check has passed, so number and sessionNo always
     * lie in 1..Integer.MAX_VALUE.
     */
    public static final class Result {
        public final String requestId;
        public final int number, sessionNo;
        private Result(String requestId, int number, int sessionNo) {
            this.requestId = requestId; this.number = number; this.sessionNo = sessionNo;
        }
    }

    /**
     * Accepts exactly eight keys, and request_id must equal the one in request. getString throws
     * JSONException if request lacks that key. number and session_no are range-checked but not
     * returned.
     */
    public static void authorized(JSONObject response, JSONObject request, String deviceId)
            throws Exception {
        fields(response, "schema", "protocol", "allowed", "status", "request_id",
                "number", "session_no", "device_hash");
        if (!Boolean.TRUE.equals(response.opt("allowed"))
                || !"completed".equals(response.opt("status"))
                || !request.getString("request_id").equals(response.opt("request_id"))
                || !deviceHash(deviceId).equals(response.opt("device_hash")))
            throw new IOException("recovery_invalid_response");
        positive(response, "number"); positive(response, "session_no");
    }

    public static JSONObject binding(JSONObject response, String deviceId,
            String keyId, String publicSpki) throws Exception {
        fields(response, "schema", "protocol", "binding_id", "key_id", "request_id",
                "number", "session_no", "device_hash", "public_key_spki");
        // The instanceof test comes first, so only genuine JSON strings reach the hex pattern; a
        // numeric value is rejected.
        for (String name : Arrays.asList("binding_id", "key_id", "device_hash")) {
            if (!(response.opt(name) instanceof String)
                    || !response.getString(name).matches("[a-f0-9]{64}"))
                throw new IOException("recovery_invalid_response");
        }
        // The last test hashes the validated DER key and requires that hash to equal keyId, tying
        // the reply's key_id to the public key the caller holds. A malformed key throws
        // device_recovery_invalid_proof instead.
        if (!(response.opt("request_id") instanceof String)
                || !response.getString("request_id").matches("[a-f0-9]{24}")
                || !deviceHash(deviceId).equals(response.getString("device_hash"))
                || !keyId.equals(response.getString("key_id"))
                || !publicSpki.equals(response.opt("public_key_spki"))
                || !keyId.equals(DeviceProof.hash(DeviceProof.publicKey(publicSpki))))
            throw new IOException("recovery_invalid_response");
        positive(response, "number"); positive(response, "session_no");
        // Returns a separate object parsed from the reply's text, so later edits to either object
        // do not affect the other.
        return new JSONObject(response.toString());
    }

    public static DeviceProof.Challenge challenge(JSONObject response, String purpose,
            String deviceId, String keyId, String pendingHash) throws Exception {
        // Only four keys are allowed. Faults inside the payload come from DeviceProof.parse as
        // device_recovery_invalid_proof, not recovery_invalid_response.
        fields(response, "schema", "protocol", "alg", "payload_b64");
        if (!DeviceProof.ALG.equals(response.opt("alg"))
                || !(response.opt("payload_b64") instanceof String))
            throw new IOException("recovery_invalid_response");
        return DeviceProof.parse(response.getString("payload_b64"), purpose,
                deviceHash(deviceId), keyId, pendingHash);
    }

    /**
     * Accepts only an HTTP-style status of 409 with the purpose device_fresh_install_permitted.
     * The body's own status must also be 409 and have exactly eight keys. Returns the milliseconds
     * left until the permit expires.
     */
    public static long freshPermit(String purpose, int status, JSONObject response,
            JSONObject signed, long nowMillis) throws Exception {
        if (!"device_fresh_install_permitted".equals(purpose) || status != 409
                || response == null || response.length() != 8
                || !"igo_keystore_v1".equals(response.opt("protocol"))
                || !Boolean.TRUE.equals(response.opt("fresh_install_permitted"))
                || positive(response, "status") != 409)
            throw new IOException("recovery_invalid_permit");
        HashSet<String> names = new HashSet<>(Arrays.asList("status", "protocol",
                "fresh_install_permitted", "request_id", "session_no", "binding_id",
                "device_hash", "expires_at_utc"));
        for (@SuppressWarnings("unchecked") Iterator<String> i =
                response.keys(); i.hasNext();)
            if (!names.contains(i.next())) throw new IOException("recovery_invalid_permit");
        for (String field : Arrays.asList("request_id", "session_no",
                "binding_id", "device_hash")) {
            // equals is type-sensitive, so an Integer 7 in signed does not match a Long 7 in
            // response. signed.get throws JSONException if a field is missing there.
            if (!signed.get(field).equals(response.opt(field)))
                throw new IOException("recovery_invalid_permit");
        }
        Object value = response.opt("expires_at_utc");
        if (!(value instanceof String)) throw new IOException("recovery_invalid_permit");
        long expires = Instant.parse((String) value).toEpochMilli();
        // The permit must still be valid and expire within about five minutes
        if (expires <= nowMillis || expires - nowMillis > 305_000)
            throw new IOException("recovery_invalid_permit");
        return expires - nowMillis;
    }

    public static String code(String raw) throws IOException {
        // Upper-cases the code and removes whitespace and hyphens, so "ab12-cd34 ef56" becomes
        // AB12CD34EF56. A null code becomes "" and fails the 12-character rule.
        String clean = raw == null ? "" : raw.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        if (!clean.matches("[A-Z0-9]{12}")) throw new IOException("recovery_invalid_code");
        return clean;
    }

    /**
     * Gives the same lowercase 64-character hex as DeviceProof.hash(String).
     */
    public static String digest(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Uses the same id rule and the same prefix as DeviceProof.deviceHash, so both produce equal
     * hashes; only the error code differs.
     */
    public static String deviceHash(String deviceId) throws Exception {
        if (deviceId == null || !deviceId.matches("[A-Za-z0-9_-]{16,128}"))
            throw new IOException("recovery_device_unavailable");
        return digest("danlexplus|" + deviceId);
    }

    /**
     * Only Integer or Long values count, so 3.0 or "3" is rejected. The value must lie in
     * 1..Integer.MAX_VALUE, which makes the int cast lossless.
     */
    private static int positive(JSONObject response, String name) throws Exception {
        Object value = response.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw new IOException("recovery_invalid_response");
        long number = ((Number) value).longValue();
        if (number < 1 || number > Integer.MAX_VALUE)
            throw new IOException("recovery_invalid_response");
        return (int) number;
    }

    /**
     * The count matches and every key is in names, so the keys equal names exactly when names
     * holds no duplicates. Because schema and protocol are checked afterwards, every list passed
     * in must include them.
     */
    private static void fields(JSONObject response, String... names) throws Exception {
        if (response == null || response.length() != names.length)
            throw new IOException("recovery_invalid_response");
        HashSet<String> expected = new HashSet<>(Arrays.asList(names));
        for (@SuppressWarnings("unchecked") Iterator<String> i = response.keys();
                i.hasNext();) {
            if (!expected.contains(i.next())) throw new IOException("recovery_invalid_response");
        }
        if (positive(response, "schema") != 1 || !DeviceProof.PROTOCOL.equals(response.opt("protocol")))
            throw new IOException("recovery_invalid_response");
    }

    public static Result validate(JSONObject response, String expectedToken,
            String deviceId) throws Exception {
        // validate does its own key check instead of calling fields. It first requires schema 1,
        // the protocol, recovered true, status completed and a 64-hex expectedToken.
        if (response == null || !DeviceProof.PROTOCOL.equals(response.opt("protocol"))
                || positive(response, "schema") != 1
                || !Boolean.TRUE.equals(response.opt("recovered"))
                || !"completed".equals(response.opt("status"))
                || expectedToken == null || !expectedToken.matches("[a-f0-9]{64}"))
            throw new IOException("recovery_invalid_response");
        // Keys outside these 14 are rejected. Every one except kit_version is demanded by a check
        // below, so kit_version is the only optional key.
        HashSet<String> fields = new HashSet<>(Arrays.asList("schema", "recovered", "status",
                "request_id", "number", "session_no", "session_token", "device_hash",
                "activated_at_utc", "first_activated_at_utc", "completed_at_utc",
                "session_expires_at_utc", "kit_version", "protocol"));
        for (@SuppressWarnings("unchecked") Iterator<String> i = response.keys();
                i.hasNext();) {
            if (!fields.contains(i.next())) throw new IOException("recovery_invalid_response");
        }
        for (String name : Arrays.asList("activated_at_utc", "first_activated_at_utc",
                "completed_at_utc", "session_expires_at_utc")) {
            if (!response.has(name)) throw new IOException("recovery_invalid_response");
            Object value = response.opt(name);
            // Each timestamp key must be present, but JSON null is allowed and skips the format
            // check.
            if (value == JSONObject.NULL) continue;
            if (!(value instanceof String) || !((String) value).matches(
                    "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"))
                throw new IOException("recovery_invalid_response");
            try {
                if (!Instant.parse((String) value).toString().equals(value))
                    throw new IOException("recovery_invalid_response");
            } catch (RuntimeException ignored) {
                throw new IOException("recovery_invalid_response");
            }
        }
        // If kit_version is present, it must be a string of at most 256 characters; a JSON null
        // value fails because it is not a String.
        if (response.has("kit_version") && !(response.opt("kit_version") instanceof String)
                || response.opt("kit_version") instanceof String
                        && ((String) response.opt("kit_version")).length() > 256)
            throw new IOException("recovery_invalid_response");
        Object requestId = response.opt("request_id");
        Object token = response.opt("session_token");
        Object hash = response.opt("device_hash");
        if (!(requestId instanceof String) || !((String) requestId).matches("[a-f0-9]{24}")
                || !(token instanceof String)
                || !MessageDigest.isEqual(expectedToken.getBytes(StandardCharsets.US_ASCII),
                        ((String) token).getBytes(StandardCharsets.UTF_8))
                || !(hash instanceof String) || !deviceHash(deviceId).equals(hash))
            throw new IOException("recovery_invalid_response");
        // number and session_no are checked last, and a missing key makes positive throw.
        return new Result((String) requestId, positive(response, "number"),
                positive(response, "session_no"));
    }

    private DeviceRecoveryContract() {}
}
