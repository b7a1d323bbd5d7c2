/*
 * Asks the install API which edition the navigation app should run. EditionProvider reaches it by
 * name: poll, on the main thread, sends the live session to the "session" method on a daemon
 * thread (running is true meanwhile), stores the answer's "set" (full or stock) and "set_changed"
 * revision as igo_set and igo_srv_changed, lets IgoSet hand a changed mode over, and then calls
 * EditionProvider.checkFinished. An unforced poll within a minute of the last answer asks nothing.
 * EditionRegistration reaches session by name for the push registration.
 */
package com.dratavio.plus.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dratavio.plus.Texts;
import com.dratavio.share.plus.EditionProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

final class IgoServer {
    /** A poll is waiting for the server. */
    static volatile boolean running;
    /** elapsedRealtime of the last answer; 0 before the first. */
    private static long answered;

    private IgoServer() {}

    static void poll(Context context, boolean forced) {
        Context app = context.getApplicationContext();
        JSONObject auth = session(app);
        if (auth == null || !forced && answered != 0
                && SystemClock.elapsedRealtime() - answered < 60_000L) {
            EditionProvider.checkFinished(app);
            return;
        }
        running = true;
        Thread thread = new Thread(() -> {
            try {
                Class<?> type = Class.forName("com.dratavio.plus.WordPressBackend", true, app.getClassLoader());
                Constructor<?> constructor = type.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);
                Method call = type.getDeclaredMethod("call", String.class, JSONObject.class);
                call.setAccessible(true);
                JSONObject reply = (JSONObject) call.invoke(
                        constructor.newInstance(Texts.language(app)), "session", auth);
                answered = SystemClock.elapsedRealtime();
                String mode = reply.optString("set", "");
                String changed = reply.optString("set_changed", "");
                if (("full".equals(mode) || "stock".equals(mode)) && !changed.isEmpty()) {
                    TrafficConfig.prefs(app).edit().putString("igo_set", mode)
                            .putString("igo_srv_changed", changed).commit();
                    IgoSet.resendIfNeeded(app);
                }
            } catch (Exception ignored) {
                // A failed call leaves the stored edition as it was.
            } finally {
                running = false;
                EditionProvider.checkFinished(app);
            }
        }, "DrataVio-Edition-Poll");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The live session's {request_id, session_token}, or null. Only an activated or completed
     * session counts, since SessionStore.auth would mint a new token for any other.
     */
    static JSONObject session(Context context) {
        try {
            Class<?> type = Class.forName("com.dratavio.plus.SessionStore", true, context.getClassLoader());
            Constructor<?> constructor = type.getDeclaredConstructor(Context.class, boolean.class);
            constructor.setAccessible(true);
            Object live = constructor.newInstance(context, false);
            Field field = type.getDeclaredField("p");
            field.setAccessible(true);
            SharedPreferences prefs = (SharedPreferences) field.get(live);
            if (!prefs.getBoolean("active", false) && !prefs.getBoolean("completed", false)) return null;
            Method auth = type.getDeclaredMethod("auth");
            auth.setAccessible(true);
            return (JSONObject) auth.invoke(live);
        } catch (Exception ignored) {
            return null;
        }
    }
}
