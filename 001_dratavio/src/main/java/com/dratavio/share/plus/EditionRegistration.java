/*
 * Registers the device's Firebase messaging token with the backend, bound to the app's current
 * session. auth builds the identity (request_id and session_token) only after terms are accepted
 * and when the live session matches the stored request id and a positive session number. resume
 * fetches a token at most once a minute, and tokenChanged stores new tokens and bumps a generation
 * so an older fetch result is discarded. Both hand off to queue, which runs on one daemon worker,
 * skips re-registering the same binding within 24 hours and records success only if session and
 * token are unchanged after the call; finished clears the in-flight flag on every path.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class EditionRegistration {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long REGISTRATION_TTL_MS = 24L * 60L * 60L * 1000L;
    /**
     * One thread runs registrations one at a time in submission order; the daemon flag keeps it
     * from holding the process open.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DrataVio-Push-Registration");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True from the start of a resume fetch until finished runs; blocks overlapping resume calls.
     */
    private static boolean requesting;
    /**
     * Incremented by every accepted tokenChanged call, so a fetch started earlier can tell its
     * result is stale.
     */
    private static long tokenGeneration;
    /**
     * Starts 60 s in the past, so the first resume is never throttled: elapsedRealtime minus
     * -60000 is always at least 60000.
     */
    private static long lastAttempt = -60000L;

    private EditionRegistration() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dratavio_push", Context.MODE_PRIVATE);
    }

    /**
     * Returns null on any mismatch or exception. session_no must be stored as a positive Integer,
     * so a Long, String or missing value rejects. Only the two fields are copied into the result,
     * so nothing else from the session is sent.
     */
    static JSONObject auth(Context context) {
        if (!OverlayPermissionStep.termsAccepted(context)) {
            return null;
        }
        try {
            ClassLoader loader = context.getClassLoader();
            Method m = Class.forName("com.dratavio.plus.traffic.IgoServer", true, loader)
                .getDeclaredMethod("session", Context.class);
            m.setAccessible(true);
            JSONObject current = (JSONObject) m.invoke(null, context);
            if (current == null || current.optString("request_id").isEmpty()
                    || current.optString("session_token").isEmpty()) {
                return null;
            }
            Class<?> storeClass = Class.forName("com.dratavio.plus.SessionStore", true, loader);
            Constructor<?> c = storeClass.getDeclaredConstructor(Context.class, boolean.class);
            c.setAccessible(true);
            Object store = c.newInstance(context, false);
            Field f = storeClass.getDeclaredField("p");
            f.setAccessible(true);
            Map<String, ?> storedValues = ((SharedPreferences) f.get(store)).getAll();
            Object numericSession = storedValues.get("session_no");
            if (!(numericSession instanceof Integer) || (Integer) numericSession <= 0
                    || !current.optString("request_id").equals(storedValues.get("request_id"))) {
                return null;
            }
            return new JSONObject()
                    .put("request_id", current.getString("request_id"))
                    .put("session_token", current.getString("session_token"));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void resume(Context context) {
        Context application = context.getApplicationContext();
        JSONObject identity = auth(application);
        if (identity == null) {
            return;
        }
        long generation;
        // The throttle check, the flag and the generation snapshot happen under one lock so two
        // concurrent resumes cannot both start a fetch.
        synchronized (EditionRegistration.class) {
            long now = SystemClock.elapsedRealtime();
            if (requesting || now - lastAttempt < 60_000L) {
                return;
            }
            requesting = true;
            lastAttempt = now;
            generation = tokenGeneration;
        }
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    finished();
                    return;
                }
                synchronized (EditionRegistration.class) {
                    // A tokenChanged call since the fetch began means a newer token is already
                    // stored, so this result is dropped rather than overwriting it.
                    if (generation != tokenGeneration) {
                        finished();
                        return;
                    }
                    // Written under the lock so a concurrent tokenChanged cannot slip in between
                    // the generation check and this write.
                    prefs(application).edit().putString("token", task.getResult()).apply();
                }
                queue(application, task.getResult());
            });
        } catch (RuntimeException ignored) {
            // Clears the in-flight flag when getInstance or getToken throws; lastAttempt stays
            // set, so the next try waits out the 60 s.
            finished();
        }
    }

    public static void tokenChanged(Context context, String token) {
        // Tokens outside 20 to 4096 characters are ignored entirely, including the generation
        // bump.
        if (token == null || token.length() < 20 || token.length() > 4096) {
            return;
        }
        Context application = context.getApplicationContext();
        // Not throttled and not blocked by requesting; only the generation and stored token are
        // updated under the lock.
        synchronized (EditionRegistration.class) {
            ++tokenGeneration;
            prefs(application).edit().putString("token", token).apply();
        }
        if (auth(application) != null) {
            queue(application, token);
        }
    }

    private static void queue(Context context, String token) {
        // The job rereads identity and stored token when it runs, so a job for a token that has
        // since been replaced returns without calling the backend.
        WORK.execute(() -> {
            try {
                JSONObject identity = auth(context);
                if (identity == null || !token.equals(prefs(context).getString("token", ""))) {
                    return;
                }
                String authBinding = binding(identity, token);
                long registeredAt = prefs(context).getLong("registered_at", 0L);
                long nowMs = System.currentTimeMillis();
                // Skips only when the same session and token were registered less than 24 h ago;
                // nowMs >= registeredAt forces a new registration if the clock moved back, e.g.
                // registered at 1,000,000 and now 999,000.
                if (authBinding.equals(prefs(context).getString("registered_binding", ""))
                        && registeredAt > 0L && nowMs >= registeredAt
                        && nowMs - registeredAt < REGISTRATION_TTL_MS) {
                    return;
                }
                // Built from a copy of identity and sent as request_id, session_token, fcm_token
                // and app_version_code.
                JSONObject payload = new JSONObject(identity.toString())
                    .put("fcm_token", token)
                    .put("app_version_code", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
                // The backend object is obtained by name at run time and asked to perform
                // "push-register".
                Method backendMethod = Class.forName("com.dratavio.plus.DemoWorkService", true, context.getClassLoader())
                    .getDeclaredMethod("backend", Context.class);
                backendMethod.setAccessible(true);
                Object backend = backendMethod.invoke(null, context);
                Method call = backend.getClass().getDeclaredMethod("call", String.class, JSONObject.class);
                call.setAccessible(true);
                JSONObject response = (JSONObject) call.invoke(backend, "push-register", payload);
                // Identity and token are read again after the call; success is stored only if both
                // still match the binding just sent, otherwise the next queue run tries again.
                JSONObject currentIdentity = auth(context);
                if (response != null && response.optBoolean("registered")
                        && currentIdentity != null && authBinding.equals(binding(currentIdentity, token))
                        && token.equals(prefs(context).getString("token", ""))) {
                    prefs(context).edit()
                        .putString("registered_binding", authBinding)
                        .putLong("registered_at", System.currentTimeMillis())
                        .putString("status", "registered")
                        .apply();
                }
            } catch (Exception ignored) {
                // Leaves registered_binding and registered_at from the last success untouched.
                prefs(context).edit().putString("status", "retry_on_resume").apply();
            } finally {
                // Every job clears requesting, including jobs started by tokenChanged.
                finished();
            }
        });
    }

    /**
     * SHA-256 hex of "request_id|session_token|token"; any change in the three values gives a new
     * binding and forces registration, and only the hash is kept in preferences.
     */
    private static String binding(JSONObject identity, String token) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (identity.getString("request_id") + "|"
                        + identity.getString("session_token") + "|" + token)
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) {
            key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return key.toString();
    }

    private static synchronized void finished() {
        requesting = false;
    }
}
