/*
 * Ties this install's session to a key held by the navigation app, so the session can be brought
 * back after the app data is lost. The binding (DeviceRecoveryContract.binding) is kept as a file
 * in shared storage, where it outlives a reinstall. resume runs one background pass per entry
 * screen: it finishes an interrupted restore, then either binds a completed session that has no
 * binding yet (device-bind-authorize, enrolment of an iGO key, device-bind-challenge signed by
 * iGO, device-bind-finish), or, with a binding, lets DeviceRekey move it onto a new iGO key and,
 * when the local session is missing, recovers it (device-recover-challenge signed by iGO,
 * device-recover-finish) through DeviceRecoveryStore. Server calls go to the install API through
 * WordPressBackend and key operations to iGO's recovery provider, both reached by name.
 * decorate shows the pass's outcome on the home column with DeviceRecoveryText.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.share.core.DeviceProof;
import com.dratavio.share.core.DeviceRecoveryContract;
import com.dratavio.share.core.Exchange;
import com.dratavio.share.core.Store;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class DeviceRecovery {
    private static final String TAG = "DrataVioRecovery";
    private static final Uri PROVIDER = Uri.parse("content://jp.pioneer.mbg.avicsync.recovery");
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * DeviceRecoveryText key of the last pass; empty shows nothing.
     */
    private static volatile String status = "";
    private static volatile long lastPass;

    private DeviceRecovery() {}

    static void resume(Activity activity) {
        // Entry passes come in pairs and on every home screen; one pass a minute is enough.
        long now = SystemClock.elapsedRealtime();
        if (lastPass != 0 && now - lastPass < 60000L || !RUNNING.compareAndSet(false, true)) return;
        lastPass = now;
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                status = pass(context);
            } catch (Throwable e) {
                Log.i(TAG, "pass: " + e);
                status = outcome(e);
            } finally {
                RUNNING.set(false);
            }
        }, "DrataVio-Recovery").start();
    }

    static void decorate(Activity activity, LinearLayout homeColumn) {
        View existing = homeColumn.findViewWithTag("dratavio-recovery-status");
        String message = RUNNING.get() && !status.isEmpty() ? DeviceRecoveryText.get(activity, "checking")
                : DeviceRecoveryText.get(activity, status);
        if (message.isEmpty()) {
            if (existing != null) homeColumn.removeView(existing);
            return;
        }
        TextView text = existing instanceof TextView ? (TextView) existing : new TextView(activity);
        text.setText(message);
        if (existing == null) {
            text.setTag("dratavio-recovery-status");
            text.setGravity(Gravity.CENTER);
            text.setTextSize(14);
            text.setTextColor(0xFF173A57);
            int pad = Math.round(8 * activity.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            homeColumn.addView(text, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private static String pass(Context context) throws Exception {
        DeviceRecoveryStore.reconcile(context);
        if (!Environment.isExternalStorageManager() || !DeviceRecoveryStore.terms(context)) return "";
        JSONObject binding = readFile(context);
        if (binding == null) return bind(context);
        if (RecoveryIgo.check(context) != RecoveryIgo.Result.READY) return "igo";
        Bundle key = proofCall(context, "status", extras(context));
        if (DeviceRekey.tryOnce(context, binding, key)) {
            binding = readFile(context);
            key = proofCall(context, "status", extras(context));
        }
        if (!DeviceRecoveryStore.missing(context)) return "";
        if (!key.getBoolean("present") || !binding.getString("key_id").equals(key.getString("key_id"))) return "key";
        return recover(context, binding);
    }

    /**
     * Binds a completed, authorized session that has no binding file yet; a failure is retried on
     * a later pass.
     */
    private static String bind(Context context) throws Exception {
        JSONObject auth = DeviceRecoveryStore.completedAuth(context);
        if (auth == null || RecoveryIgo.check(context) != RecoveryIgo.Result.READY) return "";
        try {
            String device = device(context);
            JSONObject request = base(context).put("request_id", auth.getString("request_id"))
                    .put("session_token", auth.getString("session_token"));
            DeviceRecoveryContract.authorized(call(context, "device-bind-authorize", request), request, device);
            Bundle enroll = extras(context);
            enroll.putBoolean("authorized_completed", true);
            enroll.putString("request_id", auth.getString("request_id"));
            enroll.putInt("session_no", auth.getInt("session_no"));
            Bundle key = proofCall(context, "enroll", enroll);
            if (!key.getBoolean("present")) return "key";
            String spki = key.getString("public_key_spki");
            String keyId = DeviceProof.hash(DeviceProof.publicKey(spki));
            if (!keyId.equals(key.getString("key_id"))) return "key";
            request.put("key_id", keyId).put("public_key_spki", spki);
            DeviceProof.Challenge challenge = DeviceRecoveryContract.challenge(
                    call(context, "device-bind-challenge", request), "bind", device, keyId, DeviceProof.ZERO);
            request.put("challenge_id", challenge.id).put("signature_b64", sign(context, challenge));
            writeFile(context, DeviceRecoveryContract.binding(
                    call(context, "device-bind-finish", request), device, keyId, spki));
            return "";
        } catch (Exception e) {
            Log.i(TAG, "bind: " + e);
            return "bind_retry";
        }
    }

    /**
     * Restores the session of the binding under a fresh session key; DeviceRecoveryStore checks
     * that nothing local changed between prepare and the write.
     */
    private static String recover(Context context, JSONObject binding) throws Exception {
        String device = device(context);
        DeviceRecoveryStore.Pending pending = DeviceRecoveryStore.prepare(context, binding.getString("binding_id"));
        String pendingHash = DeviceRecoveryContract.digest(pending.key);
        JSONObject request = base(context).put("binding_id", binding.getString("binding_id"))
                .put("request_id", binding.getString("request_id")).put("session_no", binding.getInt("session_no"))
                .put("pending_key_hash", pendingHash);
        DeviceProof.Challenge challenge;
        try {
            challenge = DeviceRecoveryContract.challenge(call(context, "device-recover-challenge", request),
                    "recover", device, binding.getString("key_id"), pendingHash);
        } catch (Exception e) {
            DeviceRecoveryStore.superseded(context, binding.getString("binding_id"), pending);
            throw e;
        }
        request.put("challenge_id", challenge.id).put("signature_b64", sign(context, challenge))
                .put("session_key", pending.key);
        DeviceRecoveryStore.check(context, pending);
        DeviceRecoveryContract.Result result = DeviceRecoveryContract.validate(
                call(context, "device-recover-finish", request), pending.key, device);
        DeviceRecoveryStore.restored(context, pending, result);
        Log.i(TAG, "session recovered");
        return "";
    }

    private static String sign(Context context, DeviceProof.Challenge challenge) throws Exception {
        Bundle extras = extras(context);
        extras.putString("payload_b64", java.util.Base64.getEncoder().encodeToString(challenge.bytes));
        Bundle signed = proofCall(context, "sign", extras);
        String signature = signed.getString("signature_b64");
        if (signature == null || signature.isEmpty()) throw new IOException("device_recovery_invalid_proof");
        return signature;
    }

    /**
     * Refusals by the server count as denied; a missing compatible iGO has its own text; anything
     * else can be retried.
     */
    private static String outcome(Throwable error) {
        if ("recovery_igo_required".equals(DeviceRecoveryStore.error(error))) return "igo";
        try {
            Throwable t = error;
            if ("com.dratavio.plus.WordPressBackend$ApiError".equals(t.getClass().getName())) {
                java.lang.reflect.Field field = t.getClass().getDeclaredField("status");
                field.setAccessible(true);
                if (field.getInt(t) == 403) return "denied";
            }
        } catch (Exception ignored) {
        }
        return "retry";
    }

    static JSONObject call(Context context, String method, JSONObject body) throws Exception {
        ClassLoader loader = context.getClassLoader();
        String language = (String) Class.forName("com.dratavio.plus.Texts", true, loader)
                .getDeclaredMethod("language", Context.class).invoke(null, context);
        Class<?> type = Class.forName("com.dratavio.plus.WordPressBackend", true, loader);
        Constructor<?> constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Method call = type.getDeclaredMethod("call", String.class, JSONObject.class);
        call.setAccessible(true);
        try {
            return (JSONObject) call.invoke(constructor.newInstance(language), method, body);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    static JSONObject base(Context context) throws Exception {
        String device = device(context);
        return new JSONObject().put("device_id", device).put("device_hash", DeviceRecoveryContract.deviceHash(device))
                .put("protocol", DeviceProof.PROTOCOL);
    }

    static String device(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static Bundle extras(Context context) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("protocol", DeviceProof.PROTOCOL);
        extras.putString("device_hash", DeviceRecoveryContract.deviceHash(device(context)));
        return extras;
    }

    static Bundle proofCall(Context context, String op, Bundle extras) throws Exception {
        DeviceRecoveryStore.compatible(context);
        Bundle reply = context.getContentResolver().call(PROVIDER, op, null, extras);
        if (reply == null) throw new IOException("recovery_igo_unavailable");
        return reply;
    }

    static void unchangedFile(Context context, JSONObject expected) throws Exception {
        JSONObject current = readFile(context);
        if (current == null || !current.toString().equals(expected.toString()))
            throw new DeviceRecoveryStore.Failure("recovery_scope_changed");
    }

    static void writeFile(Context context, JSONObject binding) throws Exception {
        Store.atomic(file().toPath(), binding.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject readFile(Context context) throws Exception {
        File file = file();
        return file.isFile() ? new JSONObject(Exchange.text(Exchange.read(file.toPath()))) : null;
    }

    private static File file() {
        return new File(ActivationHistory.sharedFile().getParentFile(), "binding.json");
    }
}
