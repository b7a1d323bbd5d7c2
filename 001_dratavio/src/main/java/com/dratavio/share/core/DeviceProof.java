/*
 * Checks the pieces of a device key protocol: SHA-256 hex hashes, an encoded EC public key, and a
 * signed challenge payload. parse decodes a base64 ASCII text made of a header line, thirteen
 * key=value lines in FIELDS order and a trailing empty line. It checks each value's format and
 * that it matches the values the caller expects, then wraps the result in Challenge along with the
 * raw bytes. Every rejection throws the same IOException from invalid, so callers cannot tell
 * which check failed.
 */
package com.dratavio.share.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

public final class DeviceProof {
    public static final String PROTOCOL = "igo_keystore_v1";
    public static final String ALG = "ECDSA_P256_SHA256_DER";
    public static final String ZERO = "0000000000000000000000000000000000000000000000000000000000000000";
    /**
     * The array order is the required line order: FIELDS[i] must open payload line i+1, and its
     * value lands in v[i].
     */
    private static final String[] FIELDS = {"domain", "purpose", "request_id", "session_no", "device_hash",
            "key_id", "binding_id", "challenge_id", "nonce", "source_session_hash",
            "scope_hash", "pending_key_hash", "expires_at_utc"};
    public static final class Challenge {
        public final byte[] bytes;
        public final String purpose, requestId, deviceHash, keyId, bindingId, id;
        public final String sourceSessionHash, scopeHash, pendingHash, expires;
        public final int sessionNo;
        /**
         * v[0] (domain) and v[8] (nonce) are checked by parse but not kept. parseInt cannot fail
         * here, because parse has already limited v[3] to a positive int.
         */
        private Challenge(byte[] bytes, String[] v) {
            this.bytes = bytes; purpose = v[1]; requestId = v[2]; sessionNo = Integer.parseInt(v[3]);
            deviceHash = v[4]; keyId = v[5]; bindingId = v[6]; id = v[7];
            sourceSessionHash = v[9]; scopeHash = v[10]; pendingHash = v[11]; expires = v[12];
        }
    }
    private static IOException invalid() { return new IOException("device_recovery_invalid_proof"); }
    /**
     * Produces lowercase hex, always 64 characters. The & 0xff turns a negative byte such as -1
     * into ff rather than a sign-extended value.
     */
    public static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    public static String hash(String value) throws Exception {
        return hash(value.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * The id must be 16 to 128 letters, digits, underscores or hyphens, and gets a fixed prefix
     * before hashing. DeviceRecoveryContract.deviceHash computes the same value but throws a
     * different message.
     */
    public static String deviceHash(String deviceId) throws Exception {
        if (deviceId == null || !deviceId.matches("[A-Za-z0-9_-]{16,128}")) throw invalid();
        return hash("danlexplus|" + deviceId);
    }
    public static byte[] publicKey(String encoded) throws Exception {
        // The length is capped before decoding. Malformed base64 makes decode throw
        // IllegalArgumentException, which propagates as is rather than as invalid().
        if (encoded == null || encoded.length() > 512) throw invalid();
        byte[] der = Base64.getDecoder().decode(encoded);
        // Re-encoding must reproduce the input, so only canonical padded base64 passes. The 91
        // bytes are the 27-byte header checked below plus 64 further bytes.
        if (der.length != 91 || !Base64.getEncoder().encodeToString(der).equals(encoded))
            throw invalid();
        // Fixed SubjectPublicKeyInfo header of an uncompressed P-256 key
        String prefix = "3059301306072a8648ce3d020106082a8648ce3d03010703420004";
        // Byte i is compared with hex digits 2i and 2i+1 of prefix, so only that exact header is
        // accepted.
        for (int i = 0; i < 27; i++)
            if ((der[i] & 255) != Integer.parseInt(prefix.substring(i * 2, i * 2 + 2), 16))
                throw invalid();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(der));
        // The parsed key must encode back to exactly the input bytes, which rejects any other DER
        // form of the same key.
        if (!(key instanceof ECPublicKey) || !Arrays.equals(der, key.getEncoded()))
            throw invalid();
        AlgorithmParameters expected = AlgorithmParameters.getInstance("EC");
        expected.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = expected.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ((ECPublicKey) key).getParams();
        // The curve, generator, order and cofactor must all equal the named secp256r1 parameters
        // taken from the platform.
        if (!spec.getCurve().equals(actual.getCurve()) || !spec.getGenerator().equals(actual.getGenerator())
                || !spec.getOrder().equals(actual.getOrder()) || spec.getCofactor() != actual.getCofactor())
            throw invalid();
        // Returns the DER bytes themselves; DeviceRecoveryContract hashes them to compare with a
        // key id.
        return der;
    }
    public static Challenge parse(String encoded, String purpose, String deviceHash,
            String keyId, String pendingHash) throws Exception {
        // The caps of 4096 characters and 2048 bytes bound the work done before any splitting.
        if (encoded == null || encoded.length() > 4096) throw invalid();
        byte[] bytes = Base64.getDecoder().decode(encoded);
        if (bytes.length > 2048 || !Base64.getEncoder().encodeToString(bytes).equals(encoded))
            throw invalid();
        // Bytes are signed in Java, so any byte of 0x80 or above is negative and also fails b <
        // 32. For example 0xC3 is -61. Together with DEL this leaves only printable ASCII and
        // newline.
        for (byte b : bytes) if (b < 32 && b != '\n' || b == 127) throw invalid();
        // Splitting with -1 keeps trailing empty strings, so 15 pieces means a header, 13 fields
        // and exactly one final newline. "...Z\n\n" would give 16 pieces and fail.
        String[] lines = new String(bytes, StandardCharsets.US_ASCII).split("\n", -1);
        if (lines.length != 15 || !"DRATAVIO-IGO-KEYSTORE-V1".equals(lines[0]) || !lines[14].isEmpty())
            throw invalid();
        String[] v = new String[FIELDS.length];
        for (int i = 0; i < v.length; i++) {
            String prefix = FIELDS[i] + "=";
            // Only the prefix is checked, so a value may itself contain '='.
            if (!lines[i + 1].startsWith(prefix)) throw invalid();
            v[i] = lines[i + 1].substring(prefix.length());
        }
        // purpose must be bind or recover and equal the payload's own purpose. request_id must be
        // 24 hex digits, and session_no must be 1 to 10 digits with no leading zero.
        if (!"navshare.example".equals(v[0]) || !("bind".equals(purpose) || "recover".equals(purpose))
                || !purpose.equals(v[1]) || !v[2].matches("[a-f0-9]{24}")
                || !v[3].matches("[1-9][0-9]{0,9}")) throw invalid();
        // The regex still lets through, for example, 9999999999, which is above 2147483647 and
        // would make Challenge's parseInt throw.
        if (Long.parseLong(v[3]) > Integer.MAX_VALUE) throw invalid();
        // Indices 4 to 11, device_hash through pending_key_hash, must each be 64 lowercase hex
        // digits.
        for (int i = 4; i <= 11; i++) if (!v[i].matches("[a-f0-9]{64}")) throw invalid();
        if (!deviceHash.equals(v[4]) || !keyId.equals(v[5]) || !pendingHash.equals(v[11])) throw invalid();
        // v[11] must already equal pendingHash, so these two lines fix the payload's
        // pending_key_hash as well: equal to ZERO for bind, anything else for recover.
        if ("bind".equals(purpose) && !ZERO.equals(pendingHash)) throw invalid();
        if ("recover".equals(purpose) && ZERO.equals(pendingHash)) throw invalid();
        // Requires second precision with a Z suffix. The Instant round trip rejects impossible
        // dates such as month 13 (parse throws) and any text Instant would print differently. The
        // time is not compared with the clock here.
        if (!v[12].matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")
                || !Instant.parse(v[12]).toString().equals(v[12])) throw invalid();
        return new Challenge(bytes, v);
    }
    private DeviceProof() {}
}
