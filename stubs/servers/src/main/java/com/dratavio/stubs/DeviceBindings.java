/*
 * Stands in for the install API's device binding methods on plus.example (device-bind-authorize,
 * device-bind-challenge, device-bind-finish, device-recover-challenge, device-recover-finish,
 * device-rekey). A completed session can be bound to a P-256 key the navigation app holds: the
 * server issues a DRATAVIO-IGO-KEYSTORE-V1 challenge text, checks the ECDSA signature over it with
 * the key, and keeps the binding. A bound session can later be recovered under a new session key
 * the same way (the key's SHA-256 must be the pending_key_hash the challenge named), and a binding
 * can move once to a new key (device-rekey); the old binding id is then used up. Called by PlusApi
 * under its lock.
 */
package com.dratavio.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class DeviceBindings {
    private static final String PROTOCOL = "igo_keystore_v1";
    private static final String ZERO = "0".repeat(64);

    private static final class Binding {
        final PlusApi.Session session;
        final String id, keyId, spki, deviceHash;
        boolean used;

        Binding(PlusApi.Session session, String id, String keyId, String spki, String deviceHash) {
            this.session = session;
            this.id = id;
            this.keyId = keyId;
            this.spki = spki;
            this.deviceHash = deviceHash;
        }
    }

    private static final class Challenge {
        final String purpose, bindingId, keyId, spki, pendingHash;
        final PlusApi.Session session;
        final byte[] payload;
        final Instant expires;

        Challenge(String purpose, PlusApi.Session session, String bindingId, String keyId, String spki,
                String pendingHash, byte[] payload, Instant expires) {
            this.purpose = purpose;
            this.session = session;
            this.bindingId = bindingId;
            this.keyId = keyId;
            this.spki = spki;
            this.pendingHash = pendingHash;
            this.payload = payload;
            this.expires = expires;
        }
    }

    private final PlusApi api;
    private final Map<String, Binding> bindings = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    DeviceBindings(PlusApi api) {
        this.api = api;
    }

    JSONObject call(String method, JSONObject a) throws Exception {
        String deviceHash = hash("danlexplus|" + a.optString("device_id"));
        if (!a.optString("device_id").matches("[A-Za-z0-9_-]{16,128}") || !deviceHash.equals(a.optString("device_hash"))) {
            throw new StubServers.Refusal(400, "bad_device", "device_id and device_hash do not match.");
        }
        switch (method) {
            case "device-bind-authorize": case "device-bind-challenge": case "device-bind-finish": {
                PlusApi.Session s = api.session(a.optString("request_id"), a.optString("session_token"));
                if (!s.completed) throw new StubServers.Refusal(409, "session_not_completed", "Only a completed session can be bound.");
                if (method.equals("device-bind-authorize")) {
                    return reply(s, deviceHash).put("allowed", true).put("status", "completed");
                }
                String spki = key(a);
                if (method.equals("device-bind-challenge")) {
                    return challenge("bind", s, hex(32), keyId(spki), spki, ZERO, deviceHash);
                }
                Challenge c = answered(a, "bind", s);
                return bound(new Binding(s, c.bindingId, c.keyId, c.spki, deviceHash));
            }
            case "device-recover-challenge": case "device-recover-finish": {
                Binding b = binding(a, deviceHash);
                if (!b.session.request.id.equals(a.optString("request_id")) || b.session.number != a.optInt("session_no")) {
                    throw new StubServers.Refusal(403, "device_recovery_denied", "The binding belongs to another session.");
                }
                if (method.equals("device-recover-challenge")) {
                    String pending = a.optString("pending_key_hash");
                    if (!pending.matches("[a-f0-9]{64}") || pending.equals(ZERO)) throw new StubServers.Refusal(400, "bad_pending_key", "pending_key_hash is invalid.");
                    return challenge("recover", b.session, b.id, b.keyId, b.spki, pending, deviceHash);
                }
                Challenge c = answered(a, "recover", b.session);
                String key = a.optString("session_key");
                if (!key.matches("[a-f0-9]{64}") || !hash(key).equals(c.pendingHash)) {
                    throw new StubServers.Refusal(403, "device_recovery_denied", "The session key is not the one the challenge named.");
                }
                b.session.token = key;
                return reply(b.session, deviceHash).put("recovered", true).put("status", "completed").put("session_token", key)
                        .put("activated_at_utc", utc(b.session.activated)).put("first_activated_at_utc", utc(b.session.activated))
                        .put("completed_at_utc", utc(b.session.completedAt)).put("session_expires_at_utc", JSONObject.NULL)
                        .put("kit_version", api.kitVersion);
            }
            default: {
                Binding b = binding(a, deviceHash);
                if (a.optBoolean("check_only")) return new JSONObject().put("rekey_available", true);
                String spki = key(a);
                b.used = true;
                return bound(new Binding(b.session, hex(32), keyId(spki), spki, deviceHash));
            }
        }
    }

    /** The fields every reply about a session shares. */
    private static JSONObject reply(PlusApi.Session s, String deviceHash) {
        return new JSONObject().put("schema", 1).put("protocol", PROTOCOL).put("request_id", s.request.id)
                .put("number", s.request.number).put("session_no", s.number).put("device_hash", deviceHash);
    }

    private JSONObject bound(Binding b) {
        bindings.put(b.id, b);
        return reply(b.session, b.deviceHash).put("binding_id", b.id).put("key_id", b.keyId).put("public_key_spki", b.spki);
    }

    private Binding binding(JSONObject a, String deviceHash) throws StubServers.Refusal {
        Binding b = bindings.get(a.optString("binding_id"));
        if (b == null || !b.deviceHash.equals(deviceHash)) throw new StubServers.Refusal(403, "device_recovery_denied", "No such binding for this device.");
        if (b.used) throw new StubServers.Refusal(403, "device_rekey_used", "The binding has moved to another key.");
        return b;
    }

    /** The sent public_key_spki: base64 of a P-256 SubjectPublicKeyInfo. */
    private static String key(JSONObject a) throws Exception {
        String spki = a.optString("public_key_spki");
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spki)));
            if (key.getEncoded().length == 91) return spki;
        } catch (Exception ignored) {
            // Reported below.
        }
        throw new StubServers.Refusal(400, "bad_key", "public_key_spki is not a P-256 key.");
    }

    private JSONObject challenge(String purpose, PlusApi.Session s, String bindingId, String keyId, String spki,
            String pending, String deviceHash) throws Exception {
        String id = hex(32);
        Instant expires = Instant.now().plus(5, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        String text = "DRATAVIO-IGO-KEYSTORE-V1\ndomain=navshare.example\npurpose=" + purpose + "\nrequest_id=" + s.request.id
                + "\nsession_no=" + s.number + "\ndevice_hash=" + deviceHash + "\nkey_id=" + keyId + "\nbinding_id=" + bindingId
                + "\nchallenge_id=" + id + "\nnonce=" + hex(32) + "\nsource_session_hash=" + hash(s.token)
                + "\nscope_hash=" + hash("scope|" + s.request.id + "|" + s.number) + "\npending_key_hash=" + pending
                + "\nexpires_at_utc=" + expires + "\n";
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
        challenges.put(id, new Challenge(purpose, s, bindingId, keyId, spki, pending, payload, expires));
        return new JSONObject().put("schema", 1).put("protocol", PROTOCOL).put("alg", "ECDSA_P256_SHA256_DER")
                .put("payload_b64", Base64.getEncoder().encodeToString(payload));
    }

    /** The challenge named by challenge_id, used once, with a valid signature by its key. */
    private Challenge answered(JSONObject a, String purpose, PlusApi.Session s) throws Exception {
        Challenge c = challenges.remove(a.optString("challenge_id"));
        if (c == null || !c.purpose.equals(purpose) || c.session != s || Instant.now().isAfter(c.expires)) {
            throw new StubServers.Refusal(409, "device_recovery_superseded", "No such open challenge.");
        }
        boolean valid;
        try {
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(c.spki))));
            check.update(c.payload);
            valid = check.verify(Base64.getDecoder().decode(a.optString("signature_b64")));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) throw new StubServers.Refusal(403, "device_recovery_denied", "The signature does not verify.");
        return c;
    }

    /** key_id: SHA-256 of the key's DER bytes. */
    private static String keyId(String spki) {
        return ServedFile.hex(ServedFile.sha().digest(Base64.getDecoder().decode(spki)));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return ServedFile.hex(b);
    }

    private static String hash(String value) {
        return ServedFile.hex(ServedFile.sha().digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String utc(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
