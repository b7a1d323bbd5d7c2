/*
 * Runs a device recovery that writes a new session key into the host app's session preferences,
 * reaching that store, its lock, its auth and its encryption key through reflection. prepare
 * creates or reuses a random 64-hex key, encrypts it and saves it in its own preferences together
 * with digests of the live session and flow state. check and restored later compare those digests,
 * so any change in between blocks the recovery. restored writes the result into the live session
 * with a finalize marker, and reconcile checks that marker against the store's auth, marks the
 * flow COMPLETE and clears both the recovery preferences and the marker. Every step that touches
 * the store holds the store's LOCK, and most steps first re-check terms acceptance, idleness and
 * RecoveryIgo readiness.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.dratavio.share.core.DeviceRecoveryContract;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class DeviceRecoveryStore {
    /**
     * Own preferences file holding encrypted_key, baseline, device_hash, binding_id and
     * blocked_reason between prepare and reconcile.
     */
    private static final String PREFS_NAME = "dratavio_device_recovery";
    static final String FINALIZE = "recovery_finalize_scope";
    static final String FLOW = "recovery_finalize_flow";
    /**
     * Session keys whose values feed the liveScope digest and that rollback restores when the
     * restore commit fails. FINALIZE and FLOW are included, so a leftover finalize marker also
     * changes the baseline.
     */
    private static final String[] LIVE_KEYS = {"request_id", "number", "session_no", "encrypted_session_key", "active", "completed", FINALIZE, FLOW};
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Carries the error code string that error() hands back to callers.
     */
    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Snapshot from prepare that check, superseded and restored compare against current state. key
     * is the plain 64-hex key, encrypted is its stored form, baseline and flow are digests, and
     * request is null unless the live session had a valid request_id and session_no.
     */
    static final class Pending {
        final String key;
        final String encrypted;
        final String baseline;
        final String flow;
        final String device;
        final String deviceHash;
        final String request;

        Pending(String key, String encrypted, String baseline, String flow, String device, String deviceHash, String request) {
            this.key = key;
            this.encrypted = encrypted;
            this.baseline = baseline;
            this.flow = flow;
            this.device = device;
            this.deviceHash = deviceHash;
            this.request = request;
        }
    }

    private DeviceRecoveryStore() {
    }

    /**
     * Loads and initializes the class with the app's own class loader.
     */
    private static Class<?> loadClass(Context context, String name) throws Exception {
        return Class.forName(name, true, context.getClassLoader());
    }

    /**
     * getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
     * setAccessible allows private methods to be invoked.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... params) throws Exception {
        Method method = type.getDeclaredMethod(name, params);
        method.setAccessible(true);
        return method;
    }

    private static Field findField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // The session store lives in the host app and is reached through reflection.
    private static Object sessionLock(Context context) throws Exception {
        // Every synchronized block here locks this static LOCK object, so these steps run one at a
        // time with each other and with any code that locks the same object.
        Class<?> type = loadClass(context, "com.dratavio.plus.SessionStore");
        return findField(type, "LOCK").get(null);
    }

    private static Object openSessionStore(Context context) throws Exception {
        Class<?> type = loadClass(context, "com.dratavio.plus.SessionStore");
        // A new store instance is built on each call, so every step reads the current preferences
        // rather than a cached copy.
        Constructor<?> constructor = type.getDeclaredConstructor(Context.class, boolean.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context, false);
    }

    private static SharedPreferences livePrefs(Object store) throws Exception {
        // Reads the store's SharedPreferences from its field p.
        return (SharedPreferences) findField(store.getClass(), "p").get(store);
    }

    static boolean terms(Context context) {
        try {
            Class<?> type = loadClass(context, "com.dratavio.plus.ui.TermsAcceptanceStore");
            // Any reflection failure, or any result other than Boolean.TRUE, counts as not
            // accepted.
            return Boolean.TRUE.equals(type.getMethod("isAccepted", Context.class).invoke(null, context));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reports busy when the service says it is running or when this app owns any open
     * PackageInstaller session.
     */
    private static boolean workerActive(Context context) throws Exception {
        Class<?> service = loadClass(context, "com.dratavio.plus.DemoWorkService");
        if (Boolean.TRUE.equals(findMethod(service, "isRunning").invoke(null))) {
            return true;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        return !installer.getMySessions().isEmpty();
    }

    static void idle(Context context) throws Exception {
        if (workerActive(context)) throw new Failure("recovery_installation_busy");
    }

    /**
     * Missing or wrongly typed values read as "" here and as 0 below, so callers can pattern-match
     * without null checks. For example, a Long stored under session_no reads as 0.
     */
    private static String stringValue(Map<String, ?> values, String name) {
        Object value = values.get(name);
        return value instanceof String ? (String) value : "";
    }

    private static int intValue(Map<String, ?> values, String name) {
        Object value = values.get(name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Cheap local checks come first: request_id must be 24 lowercase hex characters, session_no at
     * least 1, and encrypted_session_key non-empty. Only then is the store's auth() asked for a
     * matching request_id and a 64-hex session_token. Any exception, including a null auth, yields
     * false.
     */
    private static boolean isAuthorized(Object store, Map<String, ?> values) throws Exception {
        if (!stringValue(values, "request_id").matches("[a-f0-9]{24}")
                || intValue(values, "session_no") < 1
                || stringValue(values, "encrypted_session_key").isEmpty()) return false;
        try {
            Method method = findMethod(store.getClass(), "auth");
            JSONObject auth = (JSONObject) method.invoke(store);
            return stringValue(values, "request_id").equals(auth.optString("request_id"))
                    && auth.optString("session_token").matches("[a-f0-9]{64}");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Absent keys are put as JSON null, so a missing value and an empty string give different
     * digests. check and restoredCompleted rebuild this digest the same way and compare it with
     * Pending.baseline.
     */
    private static String liveScope(Map<String, ?> values) throws Exception {
        JSONObject scoped = new JSONObject();
        for (String key : LIVE_KEYS) {
            Object value = values.get(key);
            scoped.put(key, value == null ? JSONObject.NULL : value);
        }
        return DeviceRecoveryContract.digest(scoped.toString());
    }

    /**
     * Digests only the phase and error entries of the flow preferences, with absent entries
     * recorded as null.
     */
    private static String flowScope(Context context) throws Exception {
        Map<String, ?> values = context.getSharedPreferences("flow", 0).getAll();
        return DeviceRecoveryContract.digest(new JSONObject()
                .put("phase", values.containsKey("phase") ? values.get("phase") : JSONObject.NULL)
                .put("error", values.containsKey("error") ? values.get("error") : JSONObject.NULL)
                .toString());
    }

    /**
     * encrypt passes true and decrypt passes false for the store's create flag.
     */
    private static javax.crypto.SecretKey encryptionKey(Object store, boolean create) throws Exception {
        Method method = findMethod(store.getClass(), "encryptionKey", boolean.class);
        return (javax.crypto.SecretKey) method.invoke(store, create);
    }

    // Stored as "base64(iv):base64(ciphertext)".
    private static String encrypt(Object store, String value) throws Exception {
        // No IV is supplied, so the cipher generates one. getIV reads it back so it can be stored
        // in front of the ciphertext, which already ends in the 16-byte GCM tag.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, encryptionKey(store, true));
        return android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP) + ":"
                + android.util.Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
    }

    private static String decrypt(Object store, String value) throws Exception {
        // A limit of -1 keeps trailing empty parts, so "a:" yields two parts and "a:b:c" yields
        // three and is rejected.
        String[] parts = value.split(":", -1);
        if (parts.length != 2) throw new Failure("recovery_key_unavailable");
        byte[] iv = android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP);
        byte[] encrypted = android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP);
        // Expects the 12-byte IV that GCM generates and at least the 16-byte tag, which matches
        // the 128-bit tag length used below.
        if (iv.length != 12 || encrypted.length < 16) throw new Failure("recovery_key_unavailable");
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, encryptionKey(store, false), new GCMParameterSpec(128, iv));
        String key = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        // The plaintext must have the 64 lowercase hex format that prepare generates. Anything
        // else reports the same unavailable code.
        if (!key.matches("[a-f0-9]{64}")) throw new Failure("recovery_key_unavailable");
        return key;
    }

    /**
     * Gate checks run before the store is touched. An already authorized live session ends with
     * recovery_already_available rather than a second recovery.
     */
    static Pending prepare(Context context, String bindingId) throws Exception {
        synchronized (sessionLock(context)) {
            if (!terms(context)) throw new Failure("recovery_terms_required");
            idle(context);
            compatible(context);
            Object store = openSessionStore(context);
            Map<String, ?> current = livePrefs(store).getAll();
            if (isAuthorized(store, current)) throw new Failure("recovery_already_available");
            // The device id and both digests are captured now and bound to the key, so later steps
            // can detect a change.
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceHash = DeviceRecoveryContract.deviceHash(device);
            String baseline = liveScope(current);
            String flow = flowScope(context);
            String key;
            String encrypted;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            String saved = prefs.getString("encrypted_key", "");
            if (!saved.isEmpty()) {
                // Once a reason is saved, the old key is never reused, and the reason itself is
                // thrown as the code.
                if (!prefs.getString("blocked_reason", "").isEmpty()) throw new Failure(prefs.getString("blocked_reason", "recovery_scope_changed"));
                // A change in binding, device or live session baseline blocks this key for good.
                // The reason is committed before throwing, so later calls fail at the check above.
                if (!bindingId.equals(prefs.getString("binding_id", ""))
                        || !deviceHash.equals(prefs.getString("device_hash", ""))
                        || !baseline.equals(prefs.getString("baseline", ""))) {
                    if (!prefs.edit().putString("blocked_reason", "recovery_scope_changed").commit()) throw new Failure("recovery_save_failed");
                    throw new Failure("recovery_scope_changed");
                }
                encrypted = saved;
                // Decrypting proves the saved key is still readable with the store's key before it
                // is handed out again.
                key = decrypt(store, encrypted);
                if (!prefs.edit().putString("encrypted_key", encrypted).putString("baseline", baseline)
                        .putString("device_hash", deviceHash).putString("binding_id", bindingId).commit()) throw new Failure("recovery_save_failed");
            } else {
                // Thirty-two random bytes become 64 lowercase hex characters. For example, byte -1
                // becomes 255 through the 0xFF mask and is written as "ff". This is the format
                // decrypt insists on.
                byte[] secret = new byte[32];
                new java.security.SecureRandom().nextBytes(secret);
                StringBuilder builder = new StringBuilder();
                for (byte value : secret) builder.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xFF));
                key = builder.toString();
                encrypted = encrypt(store, key);
                if (!prefs.edit().putString("encrypted_key", encrypted).putString("baseline", baseline)
                        .putString("device_hash", deviceHash).putString("binding_id", bindingId).commit()) throw new Failure("recovery_save_failed");
            }
            // The current request id is passed on only when it looks valid; otherwise request is
            // null.
            String request = intValue(current, "session_no") > 0
                    && stringValue(current, "request_id").matches("[a-f0-9]{24}")
                    ? stringValue(current, "request_id") : null;
            return new Pending(key, encrypted, baseline, flow, device, deviceHash, request);
        }
    }

    /**
     * Returns null instead of throwing when terms are missing or when the session is active, not
     * completed, or not authorized. A busy worker still throws.
     */
    static JSONObject completedAuth(Context context) throws Exception {
        synchronized (sessionLock(context)) {
            if (!terms(context)) return null;
            idle(context);
            Object store = openSessionStore(context);
            Map<String, ?> current = livePrefs(store).getAll();
            if (Boolean.TRUE.equals(current.get("active"))
                    || !Boolean.TRUE.equals(current.get("completed")) || !isAuthorized(store, current)) return null;
            Method method = findMethod(store.getClass(), "auth");
            // Copying through toString means the put calls below change only this copy, not the
            // object auth() returned.
            JSONObject auth = new JSONObject(((JSONObject) method.invoke(store)).toString());
            // Adds session_no and number from the live preferences, each 0 if absent.
            return auth.put("session_no", intValue(current, "session_no")).put("number", intValue(current, "number"));
        }
    }

    /**
     * True when no session is active and none is authorized. Unlike the other steps, it skips the
     * terms, idle and compatibility checks.
     */
    static boolean missing(Context context) throws Exception {
        synchronized (sessionLock(context)) {
            Object store = openSessionStore(context);
            Map<String, ?> current = livePrefs(store).getAll();
            return !Boolean.TRUE.equals(current.get("active")) && !isAuthorized(store, current);
        }
    }

    static void compatible(Context context) throws Exception {
        if (RecoveryIgo.check(context) != RecoveryIgo.Result.READY) throw new Failure("recovery_igo_required");
    }

    /**
     * Blocks only when the saved state still belongs to this binding and to this Pending's
     * encrypted key; otherwise it does nothing. It throws only when the commit fails.
     */
    static void superseded(Context context, String bindingId, Pending pending) throws Exception {
        synchronized (sessionLock(context)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            if (bindingId.equals(prefs.getString("binding_id", ""))
                    && pending.encrypted.equals(prefs.getString("encrypted_key", ""))
                    && !prefs.edit().putString("blocked_reason", "recovery_superseded").commit()) {
                throw new Failure("recovery_save_failed");
            }
        }
    }

    /**
     * Refuses while any live session is active or authorized. It returns false, leaving the
     * preferences untouched, unless they are blocked as scope_changed or superseded for this same
     * binding.
     */
    static boolean restartIfFinal(Context context, String bindingId) throws Exception {
        synchronized (sessionLock(context)) {
            if (!terms(context)) throw new Failure("recovery_terms_required");
            idle(context); compatible(context);
            Object store = openSessionStore(context);
            Map<String, ?> live = livePrefs(store).getAll();
            if (Boolean.TRUE.equals(live.get("active")) || isAuthorized(store, live)) throw new Failure("recovery_already_available");
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            String reason = prefs.getString("blocked_reason", "");
            if (!("recovery_scope_changed".equals(reason) || "recovery_superseded".equals(reason))
                    || !bindingId.equals(prefs.getString("binding_id", ""))) return false;
            Map<String, ?> old = prefs.getAll();
            // If clearing fails, every old key is written back before reporting the failure.
            if (!prefs.edit().clear().commit()) { rollback(prefs, old, old.keySet().toArray(new String[0])); throw new Failure("recovery_save_failed"); }
            return true;
        }
    }

    static void check(Context context, Pending pending) throws Exception {
        synchronized (sessionLock(context)) {
            if (!terms(context)) throw new Failure("recovery_terms_required");
            idle(context);
            compatible(context);
            Object store = openSessionStore(context);
            // Recomputes both digests from the current state. A difference means the session or
            // flow moved on since prepare.
            if (!pending.baseline.equals(liveScope(livePrefs(store).getAll()))
                    || !pending.flow.equals(flowScope(context))) {
                scopeChanged(context, pending);
                throw new Failure("recovery_scope_changed");
            }
        }
    }

    /**
     * Writes the blocked reason only while the saved key is this Pending's own, so a stale Pending
     * cannot block a newer key.
     */
    private static void scopeChanged(Context context, Pending pending) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (pending.encrypted.equals(prefs.getString("encrypted_key", ""))
                && !prefs.edit().putString("blocked_reason", "recovery_scope_changed").commit()) {
            throw new Failure("recovery_save_failed");
        }
    }

    /**
     * reconcile returns false only when no finalize marker exists, which right after a successful
     * write means the marker was lost.
     */
    static void restored(Context context, Pending pending, DeviceRecoveryContract.Result result) throws Exception {
        restoredCompleted(context, pending, result);
        if (!reconcile(context)) throw new Failure("recovery_save_failed");
    }

    /**
     * Each key is restored by its old type. Keys absent from old are removed, which undoes keys
     * the failed edit may have added. The commit result is not checked.
     */
    private static void rollback(SharedPreferences prefs, Map<String, ?> old, String[] keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            Object value = old.get(key);
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else editor.remove(key);
        }
        editor.commit();
    }

    private static void restoredCompleted(Context context, Pending pending, DeviceRecoveryContract.Result result) throws Exception {
        synchronized (sessionLock(context)) {
            if (!terms(context)) throw new Failure("recovery_terms_required");
            idle(context);
            compatible(context);
            SharedPreferences prefs = livePrefs(openSessionStore(context));
            Map<String, ?> old = prefs.getAll();
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Besides the two digests, the device id must still hash to the value bound in
            // prepare.
            if (!pending.baseline.equals(liveScope(old)) || !pending.flow.equals(flowScope(context))
                    || !pending.deviceHash.equals(DeviceRecoveryContract.deviceHash(device))) {
                scopeChanged(context, pending);
                throw new Failure("recovery_scope_changed");
            }
            // For request id R, session 3 and key K the marker is "R:3:" followed by digest(K).
            // reconcile builds the same string from auth's request_id, the live session_no and the
            // digest of auth's session_token. The two match only when that token digests like K.
            String finalizeScope = result.requestId + ":" + result.sessionNo
                    + ":" + DeviceRecoveryContract.digest(pending.key);
            // Writes every LIVE_KEYS entry in one commit. active false and completed true are
            // exactly what completedAuth and reconcile later require.
            if (!prefs.edit()
                    .putString("request_id", result.requestId)
                    .putInt("number", result.number)
                    .putInt("session_no", result.sessionNo)
                    .putString("encrypted_session_key", pending.encrypted)
                    .putBoolean("active", false)
                    .putBoolean("completed", true)
                    .putString(FINALIZE, finalizeScope)
                    .putString(FLOW, pending.flow)
                    .commit()) {
                rollback(prefs, old, LIVE_KEYS);
                throw new Failure("recovery_save_failed");
            }
        }
    }

    /**
     * Returns false, and checks nothing else, when there is no finalize marker to act on.
     */
    static boolean reconcile(Context context) throws Exception {
        synchronized (sessionLock(context)) {
            Object store = openSessionStore(context);
            SharedPreferences prefs = livePrefs(store);
            Map<String, ?> live = prefs.getAll();
            String scope = stringValue(live, FINALIZE);
            if (scope.isEmpty()) return false;
            if (!terms(context)) throw new Failure("recovery_terms_required");
            idle(context);
            // A marker that no longer sits on a completed, inactive and authorized session is
            // treated as a scope change.
            if (Boolean.TRUE.equals(live.get("active"))
                    || !Boolean.TRUE.equals(live.get("completed"))
                    || !isAuthorized(store, live)) throw new Failure("recovery_scope_changed");
            JSONObject auth = (JSONObject) findMethod(store.getClass(), "auth").invoke(store);
            String authScope = auth.getString("request_id") + ":" + intValue(live, "session_no")
                    + ":" + DeviceRecoveryContract.digest(auth.getString("session_token"));
            if (!scope.equals(authScope)) throw new Failure("recovery_scope_changed");
            SharedPreferences flow = context.getSharedPreferences("flow", 0);
            Map<String, ?> oldFlow = flow.getAll();
            // The flow must be unchanged since prepare. The only exception is a flow that is
            // already COMPLETE with no error, which is the state a retried reconcile finds after
            // the flow write succeeded.
            if ((!"COMPLETE".equals(oldFlow.get("phase")) || oldFlow.containsKey("error"))
                    && !stringValue(live, FLOW).equals(flowScope(context))) {
                throw new Failure("recovery_scope_changed");
            }
            if (!flow.edit().putString("phase", "COMPLETE").remove("error").commit()) {
                rollback(flow, oldFlow, new String[]{"phase", "error"});
                throw new Failure("recovery_save_failed");
            }
            // Clearing the recovery preferences comes before removing the marker. If this commit
            // fails, the marker stays, and the next reconcile passes the flow check and tries
            // again.
            if (!context.getSharedPreferences(PREFS_NAME, 0).edit().clear().commit()) {
                throw new Failure("recovery_save_failed");
            }
            // The marker is removed last, so any earlier failure leaves it in place to retry.
            if (!prefs.edit().remove(FINALIZE).remove(FLOW).commit()) {
                rollback(prefs, live, new String[]{FINALIZE, FLOW});
                throw new Failure("recovery_save_failed");
            }
            return true;
        }
    }

    // Unwraps reflective invocation errors and maps them to a recovery error code.
    static String error(Throwable throwable) {
        Throwable current = throwable;
        // Unwraps at most 8 nested invocation layers and stops early on a null or self-referencing
        // target.
        for (int index = 0; index < 8 && current instanceof java.lang.reflect.InvocationTargetException; index++) {
            Throwable target = ((java.lang.reflect.InvocationTargetException) current).getTargetException();
            if (target == null || target == current) break;
            current = target;
        }
        if (current instanceof Failure) return ((Failure) current).code;
        // Other exception types pass through a code field declared on their own class only when it
        // has the form recovery_ followed by 1 to 50 lowercase letters or underscores. Everything
        // else becomes recovery_unavailable.
        try {
            Field field = current.getClass().getDeclaredField("code");
            field.setAccessible(true);
            Object value = field.get(current);
            if (value instanceof String && ((String) value).matches("recovery_[a-z_]{1,50}")) {
                return (String) value;
            }
        } catch (Exception ignored) {
        }
        return "recovery_unavailable";
    }
}
