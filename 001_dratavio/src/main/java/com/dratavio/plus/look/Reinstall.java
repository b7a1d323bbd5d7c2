/*
 * Runs a re-entry flow on the main activity. buy reserves a request number through a backend
 * client on a background thread, then opens a checkout page. enterCode backs up the live, flow and
 * purchase preference files, swaps fresh copies in and tells the activity to proceed. Every
 * collaborator is reached by reflection on names, and a lookup that fails is swallowed or treated
 * as a refusal. The recovery file holds any pending request and a mode of entering while a swap is
 * in progress. tick, fed the activity's phase, later either makes the swap permanent once a
 * session has started or cancels it by restoring the backups.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dratavio.plus.Texts;
import com.dratavio.plus.ui.DialogStyle;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static only. State is kept in preference files and in the static fields below, which every
 * activity instance in the process shares.
 */
public final class Reinstall {
    private static final String PREFS = "dratavio_reinstall";
    /**
     * Backups of the live, flow and purchase files, taken by begin before those files are
     * overwritten. restore copies them back, and restore or done empties them.
     */
    private static final String OLD_LIVE_PREFS = "dratavio_reinstall_live";
    private static final String OLD_FLOW_PREFS = "dratavio_reinstall_flow";
    private static final String OLD_PURCHASE_PREFS = "dratavio_reinstall_purchase";
    /**
     * Hold the state of the re-entered run. begin copies these over the live and purchase files,
     * and cancel saves those files back here before restoring the backups, so a later re-entry
     * resumes from them.
     */
    private static final String NEW_LIVE_PREFS = "dratavio_reinstall_new_live";
    private static final String NEW_PURCHASE_PREFS = "dratavio_reinstall_new_purchase";
    private static final String LIVE_PREFS = "live_v061";
    private static final String FLOW_PREFS = "flow";
    private static final String PURCHASE_PREFS = "purchase_ui_v1";
    private static final String MAIN_ACTIVITY = "com.dratavio.plus.MainActivity";
    /**
     * A request id must be 16 to 128 letters, digits, underscores or hyphens. Both stored ids and
     * server-returned ids are checked against this.
     */
    private static final String REQUEST_ID_PATTERN = "[A-Za-z0-9_-]{16,128}";
    private static final long HOUR = 60L * 60L * 1000L;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so reservations run one at a time off the caller's thread. It is never
     * shut down.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set while a reservation is in flight and cleared by the posted result or by the setup
     * failure path. buy, reserve, enterCode and begin all return early while it is set.
     */
    private static volatile boolean working;
    /**
     * entered, left and startedAt let tick decide when an unstarted re-entry may be cancelled.
     * entered is set when begin hands off. left is set when tick later sees a phase other than
     * START. startedAt is the elapsed-realtime moment of the handoff.
     */
    private static boolean entered;
    private static boolean left;
    private static long startedAt;

    private Reinstall() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Initialises the class on load and uses the app's own class loader, so app classes can be
     * found by name.
     */
    private static Class<?> loadClass(Context context, String name) throws Exception {
        return Class.forName(name, true, context.getClassLoader());
    }

    /**
     * Looks only at methods declared on type itself, not inherited ones, and lifts access checks
     * so private methods can be called. An exception thrown by the target arrives wrapped in
     * InvocationTargetException.
     */
    private static Object invokeMethod(Object target, Class<?> type, String name,
                                       Class<?>[] params, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Field findField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Peels off at most eight layers of InvocationTargetException to reach the exception the
     * reflected call actually threw. Other wrapper types are left as they are.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable value = error;
        for (int i = 0; i < 8 && value instanceof InvocationTargetException
                && value.getCause() != null; i++) {
            value = value.getCause();
        }
        return value;
    }

    /**
     * Falls back to English when Texts cannot supply a language.
     */
    private static String language(Context context) {
        try {
            return Texts.language(context);
        } catch (Throwable ignored) {
            return "en";
        }
    }

    /**
     * Gets the text for key in the current language from PurchaseTexts.get. Any failure in loading
     * or calling returns the given English fallback.
     */
    private static String words(Activity activity, String key, String fallback) {
        try {
            String language = language(activity);
            Class<?> type = loadClass(activity, "com.dratavio.plus.ui.PurchaseTexts");
            return (String) invokeMethod(null, type, "get",
                    new Class[]{String.class, String.class}, language, key);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reads a boolean field declared on the activity's class. If the field is missing or
     * unreadable the answer is true, which makes usable refuse rather than proceed.
     */
    private static boolean flag(Activity activity, String name) {
        try {
            return findField(activity.getClass(), name).getBoolean(activity);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Same fail-to-true rule as flag: a missing service class or isRunning method counts as
     * running.
     */
    private static boolean worker(Activity activity) {
        try {
            Class<?> type = loadClass(activity, "com.dratavio.plus.DemoWorkService");
            return Boolean.TRUE.equals(invokeMethod(null, type, "isRunning", new Class<?>[0]));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * demo is called on the activity's own class. A failure counts as demo mode and blocks the
     * flow.
     */
    private static boolean demo(Activity activity) {
        try {
            return Boolean.TRUE.equals(invokeMethod(activity, activity.getClass(),
                    "demo", new Class<?>[0]));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * All preference swaps synchronise on the static LOCK object of SessionStore, so they are
     * serialised with any other code holding it. A failure to get it propagates to the caller.
     */
    private static Object lock(Context context) throws Exception {
        Class<?> type = loadClass(context, "com.dratavio.plus.SessionStore");
        return findField(type, "LOCK").get(null);
    }

    /**
     * Shows a plain OK dialog only while the activity is alive. Any failure is swallowed.
     */
    private static void message(Activity activity, String text) {
        try {
            if (alive(activity)) {
                DialogStyle.show(new AlertDialog.Builder(activity)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes each value with the editor method matching its boxed type. Values of any other type,
     * including null, are skipped. Set members are stored as strings via String.valueOf.
     */
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            Set<String> values = new HashSet<>();
            for (Object item : (Set<?>) value) values.add(String.valueOf(item));
            editor.putStringSet(key, values);
        }
    }

    /**
     * Replaces the whole content of to with from. It reports success only if the commit succeeded
     * and a re-read of to equals the source map, so a skipped value type makes the copy count as
     * failed. Example: copying {a=1, b=true} into a file holding {c=x} leaves exactly {a=1,
     * b=true}.
     */
    private static boolean copy(SharedPreferences from, SharedPreferences to) {
        Map<String, ?> values = from.getAll();
        SharedPreferences.Editor editor = to.edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            putValue(editor, entry.getKey(), entry.getValue());
        }
        return editor.commit() && values.equals(to.getAll());
    }

    /**
     * Returns true at once for a file that is already empty. Otherwise it clears the file
     * synchronously and returns the commit result.
     */
    private static boolean empty(SharedPreferences preferences) {
        return preferences.getAll().isEmpty() || preferences.edit().clear().commit();
    }

    /**
     * The flow is active while the recovery file holds mode entering. begin sets it, and restore
     * or done removes it. Any failure reads as inactive.
     */
    public static boolean active(Context context) {
        try {
            return context != null && "entering".equals(prefs(context).getString("mode", ""));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every check must pass: the activity is alive and is exactly MainActivity, not a subclass; no
     * swap is in progress; it is not in demo mode; HomeChoice reports installed; and neither busy,
     * serviceRequested nor the work service is set. Checks that cannot be performed count against
     * proceeding.
     */
    private static boolean usable(Activity activity) {
        return alive(activity) && MAIN_ACTIVITY.equals(activity.getClass().getName())
                && !active(activity) && !demo(activity) && HomeChoice.installed(activity)
                && !flag(activity, "busy") && !flag(activity, "serviceRequested")
                && !worker(activity);
    }

    /**
     * Builds a snapshot of the stored request from the recovery file, or null when there is none
     * to resume.
     */
    private static PendingRequest pending(Context context) {
        SharedPreferences preferences = prefs(context);
        String id = preferences.getString("request_id", "");
        int number = preferences.getInt("number", 0);
        long expires = preferences.getLong("expires", 0L);
        // A zero or negative number, or a malformed id, means nothing is pending. An expires of 0
        // skips the age check below.
        if (number <= 0 || !id.matches(REQUEST_ID_PATTERN)) return null;
        // Requests within ten minutes of their expiry count as expired.
        if (expires > 0L && System.currentTimeMillis() > expires - 10L * 60L * 1000L) return null;
        PendingRequest request = new PendingRequest();
        request.id = id;
        request.number = number;
        request.opened = preferences.getBoolean("checkout", false);
        return request;
    }

    /**
     * Entry point for buying. A pending request goes straight to checkout. Otherwise
     * ConsentController.requirePurchase is asked with the tag install, and reserve runs only from
     * the callback passed to it. Any failure shows the generic number error.
     */
    public static void buy(Activity activity) {
        try {
            if (working || !usable(activity)) return;
            PendingRequest request = pending(activity);
            if (request != null) {
                checkout(activity, request);
                return;
            }
            invokeMethod(null, loadClass(activity, "com.dratavio.plus.ui.ConsentController"),
                    "requirePurchase", new Class<?>[]{Activity.class, String.class, Runnable.class},
                    activity, "install", new Runnable() {
                        @Override
                        public void run() {
                            reserve(activity);
                        }
                    });
        } catch (Throwable ignored) {
            message(activity, words(activity, "bridge_problem",
                    "Could not obtain a number. Check your internet and try again."));
        }
    }

    /**
     * Sixteen random bytes as 32 lowercase hex digits, the exact shape reserve and cancel test a
     * stored key against. Masking with 0xff keeps negative bytes to two digits.
     */
    private static String randomKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Parses the server's UTC yyyy-MM-dd HH:mm:ss timestamp and keeps it only if it lies in the
     * future. An empty, unparseable or past value gives now plus 24 hours.
     */
    private static long expiry(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long parsed = format.parse(value).getTime();
            if (parsed > System.currentTimeMillis()) return parsed;
        } catch (Throwable ignored) {}
        return System.currentTimeMillis() + 24L * HOUR;
    }

    /**
     * Sets working before any other step, so repeated calls return early until the posted result
     * clears it.
     */
    private static void reserve(Activity activity) {
        if (working || !usable(activity)) return;
        working = true;
        AlertDialog wait = null;
        try {
            SharedPreferences preferences = prefs(activity);
            // A stored number whose request is no longer pending, because it expired or is
            // malformed, is wiped with its reserve key so a fresh key and request follow.
            if (pending(activity) == null && preferences.getInt("number", 0) > 0) {
                if (!preferences.edit().remove("request_id").remove("number")
                        .remove("expires").remove("checkout")
                        .remove("reserve_key").commit()) throw new IOException("save");
            }
            // The reserve key is kept across retries and sent as client_request_key, so repeated
            // attempts for one reservation carry the same key. It is replaced only when missing or
            // malformed.
            String key = preferences.getString("reserve_key", "");
            if (!key.matches("[a-f0-9]{32}")) {
                key = randomKey();
                if (!preferences.edit().putString("reserve_key", key).commit()) {
                    throw new IOException("save");
                }
            }
            final String requestKey = key;
            final String languageCode = language(activity);
            // JSONObject.put mutates and returns the same object, so the payload is the activity's
            // device JSON with language and key added.
            JSONObject device = (JSONObject) invokeMethod(activity, activity.getClass(),
                    "device", new Class<?>[0]);
            final JSONObject payload = device.put("lang", languageCode)
                    .put("client_request_key", requestKey);
            // The request id already in the live file is remembered so that a reply handing back
            // that same id is rejected.
            final String oldRequestId = activity.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE)
                    .getString("request_id", "");
            // A non-cancelable wait dialog. It is dismissed either by the posted result or by the
            // failure path below.
            wait = DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(words(activity, "requesting", "Creating a request number…"))
                    .setCancelable(false));
            final AlertDialog waitDialog = wait;
            IO.execute(new Runnable() {
                @Override
                public void run() {
                    PendingRequest result = null;
                    Throwable error = null;
                    try {
                        // The BridgeClient is built from APP_KEY and the language code, and its
                        // reserve call runs here on the worker thread, not on the caller's thread.
                        Class<?> info = loadClass(activity, "com.dratavio.plus.WordPressBackend");
                        String appKey = (String) findField(info, "APP_KEY").get(null);
                        Class<?> bridgeType = loadClass(activity, "com.dratavio.plus.ui.BridgeClient");
                        Constructor<?> constructor = bridgeType.getDeclaredConstructor(
                                String.class, String.class);
                        constructor.setAccessible(true);
                        Object bridge = constructor.newInstance(appKey, languageCode);
                        JSONObject response = (JSONObject) invokeMethod(bridge, bridgeType,
                                "reserve", new Class<?>[]{JSONObject.class}, payload);
                        String id = response.optString("request_id", "");
                        long number = response.optLong("number", 0L);
                        // Accepts only a well-formed id that differs from the previous one, with a
                        // number in 1..2147483647. That is the int range, because the number is
                        // stored with putInt; for example, 3000000000 is rejected.
                        if (!id.matches(REQUEST_ID_PATTERN) || number < 1L
                                || number > 2147483647L || id.equals(oldRequestId)) {
                            throw new IOException("invalid_identity");
                        }
                        // checkout starts false for a new request, so the request is not yet
                        // treated as opened.
                        if (!preferences.edit().putString("request_id", id)
                                .putInt("number", (int) number)
                                .putLong("expires", expiry(response.optString("expires_at_utc", "")))
                                .putBoolean("checkout", false).commit()) {
                            throw new IOException("save");
                        }
                        // Recording the purchase with ConsentController is best effort; a failure
                        // does not undo the saved request.
                        try {
                            invokeMethod(null, loadClass(activity,
                                    "com.dratavio.plus.ui.ConsentController"), "markPurchase",
                                    new Class<?>[]{Context.class, String.class, String.class},
                                    activity, "install", id);
                        } catch (Throwable ignored) {}
                        // Re-reading through pending applies the same validity and expiry rules.
                        // An expiry within ten minutes yields null and takes the failure branch.
                        result = pending(activity);
                    } catch (Throwable failure) {
                        error = unwrap(failure);
                    }
                    final PendingRequest finalResult = result;
                    final Throwable finalError = error;
                    // Results go back to the main thread. working is cleared there first, so a
                    // retry is possible even when the activity has gone.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            working = false;
                            try {
                                waitDialog.dismiss();
                            } catch (Throwable ignored) {}
                            if (!alive(activity)) return;
                            if (finalResult != null) {
                                checkout(activity, finalResult);
                            } else {
                                reserveFailed(activity, finalError);
                            }
                        }
                    });
                }
            });
            // Returning here leaves working set; only the posted runnable clears it.
            return;
        } catch (Throwable ignored) {}
        // Reached only when a step before the background task is queued throws.
        working = false;
        if (wait != null) {
            try {
                wait.dismiss();
            } catch (Throwable ignored) {}
        }
        message(activity, words(activity, "bridge_problem",
                "Could not obtain a number. Check your internet and try again."));
    }

    /**
     * For these two codes the reserve key is dropped, so the next attempt generates a new one.
     * code is read from a field named code declared on the unwrapped exception's class; exceptions
     * without it skip this step.
     */
    private static void reserveFailed(Activity activity, Throwable error) {
        try {
            Object code = error == null ? null
                    : findField(error.getClass(), "code").get(error);
            if ("reservation_unavailable".equals(code) || "request_not_pending".equals(code)) {
                prefs(activity).edit().remove("reserve_key").commit();
            }
        } catch (Throwable ignored) {}
        // ServiceAvailability gets the first chance to show its own dialog. Only when it returns
        // anything but TRUE, or fails, is the generic message shown.
        try {
            if (error != null && Boolean.TRUE.equals(invokeMethod(null,
                    loadClass(activity, "com.dratavio.plus.ui.ServiceAvailability"),
                    "showIfDisabled",
                    new Class<?>[]{Activity.class, Throwable.class, boolean.class},
                    activity, error, false))) return;
        } catch (Throwable ignored) {}
        message(activity, words(activity, "bridge_problem",
                "Could not obtain a number. Check your internet and try again."));
    }

    /**
     * Builds the checkout URL from the language and request number through PurchasePolicy, refuses
     * any URL it does not allow, and opens the URL with a browsable VIEW intent.
     */
    private static void checkout(Activity activity, PendingRequest request) {
        try {
            Class<?> policy = loadClass(activity, "com.dratavio.plus.ui.PurchasePolicy");
            String url = (String) invokeMethod(null, policy, "checkoutUrl",
                    new Class<?>[]{String.class, long.class}, language(activity), (long) request.number);
            if (!Boolean.TRUE.equals(invokeMethod(null, policy, "isAllowedCheckoutUrl",
                    new Class<?>[]{String.class}, url))) {
                throw new IllegalArgumentException("CHECKOUT_URL_REJECTED");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The request is marked as opened before launching, so a later begin carries it into
            // the new run as the checkout request.
            prefs(activity).edit().putBoolean("checkout", true).commit();
            try {
                // PageTransitions.start is preferred, and startActivity is used only when that
                // class or method is absent. Any other failure from start goes to the outer catch.
                invokeMethod(null, loadClass(activity, "com.dratavio.share.plus.PageTransitions"),
                        "start", new Class<?>[]{Context.class, Intent.class}, activity, intent);
            } catch (NoSuchMethodException | ClassNotFoundException ignored) {
                activity.startActivity(intent);
            }
        } catch (Throwable error) {
            Throwable cause = unwrap(error);
            // When no app can handle the link and the request had not been opened before, the
            // opened mark is rolled back. A request opened earlier keeps its mark.
            if (cause instanceof ActivityNotFoundException && !request.opened) {
                prefs(activity).edit().putBoolean("checkout", false).commit();
            }
            message(activity, words(activity, "browser_error",
                    "The payment page could not be opened. Try again or contact support."));
        }
    }

    /**
     * When HomeChoice.label is null, re-entry begins at once. Otherwise the user must first
     * confirm through the HomeChoice question dialog.
     */
    public static void enterCode(final Activity activity) {
        try {
            if (working || !usable(activity)) return;
            if (HomeChoice.label == null) {
                begin(activity);
                return;
            }
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(HomeChoice.question(activity))
                    .setPositiveButton(HomeChoice.yes(activity),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    begin(activity);
                                }
                            })
                    .setNegativeButton(HomeChoice.no(activity), null));
        } catch (Throwable ignored) {}
    }

    /**
     * Swaps the activity's state for a fresh run, and only when the current run is not active and
     * is completed. Backups are made and verified first, then mode is set to entering, then the
     * NEW files overwrite live and purchase and flow is cleared. Any failure after mode is set
     * restores the backups.
     */
    private static void begin(Activity activity) {
        try {
            if (working || !usable(activity)) return;
            SharedPreferences liveOld = activity.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences flowOld = activity.getSharedPreferences(FLOW_PREFS, Context.MODE_PRIVATE);
            SharedPreferences purchaseOld = activity.getSharedPreferences(PURCHASE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences recovery = prefs(activity);
            // The whole swap holds the shared lock, so other code holding it never sees a
            // half-written set of files.
            synchronized (lock(activity)) {
                if (liveOld.getBoolean("active", false)) return;
                boolean completed = liveOld.getBoolean("completed", false)
                        || "COMPLETE".equals(flowOld.getString("phase", ""));
                if (!completed) return;
                // If a backup fails, nothing has been changed yet, so returning is enough.
                if (!copy(liveOld, activity.getSharedPreferences(OLD_LIVE_PREFS, Context.MODE_PRIVATE))
                        || !copy(flowOld, activity.getSharedPreferences(OLD_FLOW_PREFS, Context.MODE_PRIVATE))
                        || !copy(purchaseOld, activity.getSharedPreferences(OLD_PURCHASE_PREFS, Context.MODE_PRIVATE))) return;
                // From here on active reports true. If a later step throws, the catch at the end
                // runs cancel; if the process stops, tick can.
                if (!recovery.edit().putString("mode", "entering").commit()) return;
                SharedPreferences liveNew = activity.getSharedPreferences(NEW_LIVE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences purchaseNew = activity.getSharedPreferences(NEW_PURCHASE_PREFS, Context.MODE_PRIVATE);
                // On the first re-entry the NEW files are empty, so live and purchase start empty.
                // After a cancel they hold what the earlier re-entry had.
                boolean clean = copy(liveNew, liveOld) && copy(purchaseNew, purchaseOld)
                        && flowOld.edit().clear().commit();
                PendingRequest pending = pending(activity);
                // A pending reservation is carried into the new run. Its id and number go into the
                // live file, and the purchase file is told a reserve was already attempted with
                // the stored key and, when checkout was opened, for which request.
                if (clean && pending != null) {
                    clean = liveOld.edit().putString("request_id", pending.id)
                            .putInt("number", pending.number).commit();
                    SharedPreferences.Editor purchase = purchaseOld.edit()
                            .putBoolean("code_only", false)
                            .putBoolean("bridge_reserve_attempted", true)
                            .putString("bridge_reserve_key", recovery.getString("reserve_key", ""));
                    if (pending.opened) {
                        purchase.putString("checkout_request", pending.id);
                    } else {
                        purchase.remove("checkout_request");
                    }
                    clean = clean && purchase.commit();
                } else if (clean) {
                    clean = liveOld.edit().remove("request_id").remove("number").commit()
                            && purchaseOld.edit().clear().putBoolean("code_only", true).commit();
                }
                if (!clean) {
                    restore(activity);
                    return;
                }
            }
            // These run outside the lock. entered and startedAt give tick its 30-second grace
            // before an unstarted run may be cancelled.
            entered = true;
            left = false;
            startedAt = SystemClock.elapsedRealtime();
            HomeChoice.confirm();
            // Clears the activity's requirements, preflight result, blocking error and code text,
            // so earlier check results are not reused by proceed.
            forget(activity);
            invokeMethod(activity, activity.getClass(), "proceed", new Class<?>[0]);
        } catch (Throwable ignored) {
            try {
                if (active(activity)) cancel(activity);
            } catch (Throwable ignoredCancel) {}
        }
    }

    private static void forget(Activity activity) {
        try {
            findField(activity.getClass(), "requirements").set(activity, null);
            findField(activity.getClass(), "preflightPassed").setBoolean(activity, false);
            findField(activity.getClass(), "blockingError").set(activity, "");
            findField(activity.getClass(), "codeText").set(activity, "");
        } catch (Throwable ignored) {}
    }

    /**
     * Returns false without touching anything when the live backup is empty. Otherwise it copies
     * all three backups back, removes mode, then empties the backups. mode is removed only after
     * every copy succeeds, so a partial restore stays active and can be retried.
     */
    private static boolean restore(Context context) {
        SharedPreferences liveBackup = context.getSharedPreferences(OLD_LIVE_PREFS, Context.MODE_PRIVATE);
        if (!liveBackup.getBoolean("completed", false) && liveBackup.getAll().isEmpty()) return false;
        if (!copy(liveBackup, context.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE))
                || !copy(context.getSharedPreferences(OLD_FLOW_PREFS, Context.MODE_PRIVATE),
                context.getSharedPreferences(FLOW_PREFS, Context.MODE_PRIVATE))
                || !copy(context.getSharedPreferences(OLD_PURCHASE_PREFS, Context.MODE_PRIVATE),
                context.getSharedPreferences(PURCHASE_PREFS, Context.MODE_PRIVATE))) return false;
        if (!prefs(context).edit().remove("mode").commit()) return false;
        empty(context.getSharedPreferences(OLD_LIVE_PREFS, Context.MODE_PRIVATE));
        empty(context.getSharedPreferences(OLD_FLOW_PREFS, Context.MODE_PRIVATE));
        empty(context.getSharedPreferences(OLD_PURCHASE_PREFS, Context.MODE_PRIVATE));
        return true;
    }

    /**
     * A run counts as started once the live file shows active, completed or a positive session_no.
     */
    private static boolean started(SharedPreferences preferences) {
        return preferences.getBoolean("active", false)
                || preferences.getBoolean("completed", false)
                || preferences.getInt("session_no", 0) > 0;
    }

    /**
     * Undoes an unstarted re-entry. If the new run has already started, done makes the swap
     * permanent instead.
     */
    private static void cancel(Activity activity) throws Exception {
        synchronized (lock(activity)) {
            SharedPreferences liveOld = activity.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences purchaseOld = activity.getSharedPreferences(PURCHASE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences recovery = prefs(activity);
            if (!active(activity)) return;
            if (started(liveOld)) {
                done(activity);
                return;
            }
            // The current live and purchase files are saved into the NEW files first, so a later
            // begin resumes this run's state, including any request it reserved.
            if (!copy(liveOld, activity.getSharedPreferences(NEW_LIVE_PREFS, Context.MODE_PRIVATE))
                    || !copy(purchaseOld, activity.getSharedPreferences(NEW_PURCHASE_PREFS, Context.MODE_PRIVATE))) return;
            String id = liveOld.getString("request_id", "");
            int number = liveOld.getInt("number", 0);
            // A valid request found in the live file is written back to the recovery file so that
            // buy can resume it after the restore.
            if (number > 0 && id.matches(REQUEST_ID_PATTERN)) {
                SharedPreferences.Editor recover = recovery.edit();
                if (!id.equals(recovery.getString("request_id", ""))) {
                    // The stored expiry belongs to another request; give this one a fixed window.
                    recover.putLong("expires", System.currentTimeMillis() + 47L * HOUR);
                }
                // checkout is true only when the purchase file names this same id as its checkout
                // request.
                recover.putString("request_id", id)
                        .putInt("number", number)
                        .putBoolean("checkout", id.equals(purchaseOld.getString("checkout_request", "")));
                // The bridge reserve key is kept only when it has the 32-hex-digit shape that
                // randomKey produces.
                String attempt = purchaseOld.getString("bridge_reserve_key", "");
                if (attempt.matches("[a-f0-9]{32}")) {
                    recover.putString("reserve_key", attempt);
                }
                if (!recover.commit()) return;
            }
            if (!restore(activity)) return;
        }
        // After a successful restore, the in-memory markers are reset and the activity is asked to
        // render on the main thread if it is still alive.
        entered = false;
        left = false;
        forget(activity);
        final Activity screen = activity;
        UI.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alive(screen)) invokeMethod(screen, screen.getClass(), "render", new Class<?>[0]);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Makes the re-entry permanent. It clears the whole recovery file, including mode and any
     * pending request, and empties every backup and NEW file.
     */
    private static void done(Context context) {
        prefs(context).edit().clear().commit();
        String[] names = new String[]{OLD_LIVE_PREFS, OLD_FLOW_PREFS, OLD_PURCHASE_PREFS,
                NEW_LIVE_PREFS, NEW_PURCHASE_PREFS};
        for (String name : names) empty(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        entered = false;
        left = false;
    }

    /**
     * A started run ends the swap through done, rechecked under the lock. A START phase on an
     * unstarted run cancels it only when the activity is not busy, the work service is not
     * running, and either begin did not hand off in this process, the screen has left since, or
     * more than 30 seconds have passed. For example, START seen 10 seconds after the handoff, with
     * no other phase in between, is left alone.
     */
    static void tick(final Activity activity, String phase) {
        try {
            if (activity == null || !MAIN_ACTIVITY.equals(activity.getClass().getName())
                    || !active(activity)) return;
            if (started(activity.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE))) {
                synchronized (lock(activity)) {
                    if (started(activity.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE))) done(activity);
                }
            } else if ("START".equalsIgnoreCase(phase)) {
                if (!flag(activity, "busy") && !worker(activity)
                        && (!entered || left || SystemClock.elapsedRealtime() - startedAt > 30000L)) {
                    cancel(activity);
                }
            } else if (entered) {
                left = true;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Snapshot of the recovery file's request; opened mirrors its checkout flag.
     */
    private static final class PendingRequest {
        String id;
        int number;
        boolean opened;
    }
}
