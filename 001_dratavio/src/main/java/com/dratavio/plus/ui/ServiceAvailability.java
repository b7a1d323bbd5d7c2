/*
 * Gates download, checkout and purchase actions on a backend availability switch, and shows a
 * styled, localized dialog when the switch is off or the check fails. Public entry points pass an
 * owner and an action name to afterInstallationCheck. It probes on a background thread, then on
 * the UI thread it reflectively calls the owner's continuation method only if the probe succeeded.
 * Failures are classified by walking the cause chain for DisabledException or any declared code
 * field holding a disabled code. A shared weak set stops one owner from running two probes at
 * once.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ServiceAvailability {
    private ServiceAvailability() {}

    /**
     * Owners with a probe in flight. Adds and removes happen under this set's lock, and weak keys
     * keep an owner dropped elsewhere from staying reachable through it. Membership follows the
     * owner's equals and hashCode.
     */
    private static final Set<Object> CHECKING =
        Collections.newSetFromMap(new WeakHashMap<>());

    /** Signals that downloads or file updates are switched off by the backend. */
    public static final class DisabledException extends IOException {
        /**
         * Always one of the codes that isDisabledCode accepts, so disabledFailure and
         * disabledMessage recognise this exception through its code field as well as its type.
         */
        public final String code;
        /**
         * Uses the localized default text. The code is "maps_disabled" for file updates and
         * "downloads_disabled" otherwise.
         */
        public DisabledException(String language, boolean files) {
            super(message(language, files));
            this.code = files ? "maps_disabled" : "downloads_disabled";
        }

        /**
         * Prefers the backend-supplied message and falls back to the localized text when that is
         * null or empty. The code is "downloads_off" whatever files is.
         */
        public DisabledException(String language, boolean files, String message) {
            super(message == null || message.isEmpty()
                ? message(language, files) : message);
            code = "downloads_off";
        }
    }

    public static boolean isDisabled(JSONObject payload) {
        return ServiceAvailabilityPolicy.isDisabled(payload);
    }

    public static boolean isDisabledCode(String code) {
        return ServiceAvailabilityPolicy.isDisabledCode(code);
    }

    public static String message(String lang, boolean files) {
        return ServiceAvailabilityPolicy.message(lang, files);
    }

    public static boolean needsLegacyCheck(String action) {
        return ServiceAvailabilityPolicy.needsLegacyCheck(action);
    }

    /**
     * Validation runs first, so a non-Boolean downloads_enabled fails as a plain IOException
     * instead of being read as enabled. A Boolean false throws DisabledException carrying the
     * top-level message, if there is one.
     */
    public static void requireEnabled(JSONObject payload, String lang, boolean files)
            throws IOException {
        ServiceAvailabilityPolicy.validateFlag(payload);
        if (isDisabled(payload)) throw new DisabledException(lang, files, payload.optString("message", ""));
    }

    public static void requireCodeEnabled(String code, String lang, boolean files)
            throws DisabledException {
        if (isDisabledCode(code)) throw new DisabledException(lang, files);
    }

    /** True when any error in the cause chain is (or is marked with) the disabled code. */
    public static boolean disabledFailure(Throwable failure) {
        // Follows at most eight links of the cause chain, so a long or cyclic chain cannot loop
        // forever. An exception thrown by a reflectively invoked method arrives wrapped, and its
        // real cause is found one link down.
        for (int depth = 0; failure != null && depth < 8; depth += 1,
                failure = failure.getCause()) {
            if (failure instanceof DisabledException) return true;
            try {
                // getDeclaredField sees only fields declared on the concrete class, not inherited
                // ones. A missing field or any reflection error is ignored and the walk moves to
                // the cause. String.valueOf turns a null value into text that matches no code.
                Field code = failure.getClass().getDeclaredField("code");
                code.setAccessible(true);
                if (isDisabledCode(String.valueOf(code.get(failure)))) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Show the kill-switch message when [failure] carries the disabled code; report whether it was.
     */
    public static boolean showIfDisabled(Activity a, Throwable failure, boolean files) {
        // Returns false without touching the UI, so the caller can show its own error instead. The
        // dialog is posted to the UI thread, so this may be called from a worker.
        if (!disabledFailure(failure)) return false;
        String msg = disabledMessage(failure, ContactUi.language(a), files);
        a.runOnUiThread(() -> showMessage(a, msg));
        return true;
    }

    /**
     * Like showIfDisabled but returns the message instead of showing it.
     */
    public static String disabledMessage(Throwable failure, String lang, boolean files) {
        // Returns the first non-empty message on a link that is disabled by type or code. For
        // example, a wrapper with no message whose cause is a DisabledException built from backend
        // text X yields X. A disabled link with an empty message is skipped, and the localized
        // default is used if no link qualifies.
        for (int depth = 0; failure != null && depth < 8;
                depth += 1, failure = failure.getCause()) {
            boolean disabled = failure instanceof DisabledException;
            try {
                Field code = failure.getClass().getDeclaredField("code");
                code.setAccessible(true);
                disabled |= isDisabledCode(String.valueOf(code.get(failure)));
            } catch (Exception ignored) {}
            String msg = failure.getMessage();
            if (disabled && msg != null && !msg.isEmpty()) {
                return msg;
            }
        }
        return message(lang, files);
    }

    public static void requireResponseCodeEnabled(
        JSONObject payload, String lang, boolean files
    ) throws DisabledException {
        // Reads only the top-level code, not one inside a data envelope, and throws whatever the
        // HTTP status was.
        if (isDisabledCode(payload.optString("code"))) {
            throw new DisabledException(lang, files, payload.optString("message", ""));
        }
    }

    public static void showUnavailable(Activity a, boolean files) {
        // Always shows the generic localized text, never a backend message.
        a.runOnUiThread(() -> showMessage(a, message(ContactUi.language(a), files)));
    }

    private static void showMessage(Activity a, String text) {
        // Skips a closing activity so no dialog is attached to a window that is going away.
        if (a.isFinishing() || a.isDestroyed()) return;
        // Sizes are given in dp and scaled by density. At density 2.0, the 24 dp padding becomes
        // 48 px and the 48 dp button minimum becomes 96 px.
        float d = a.getResources().getDisplayMetrics().density;
        TextView body = new TextView(a);
        body.setText(text);
        body.setTextSize(20);
        body.setTextColor(Color.rgb(24, 59, 90));
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(0, 1.15f);
        int pad = Math.round(24 * d);
        body.setPadding(pad, pad, pad, pad);
        body.setBackgroundColor(Color.rgb(234, 243, 251));
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setView(body)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        // Button and window styling waits for the show callback because getButton may return null
        // before the dialog is shown.
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setMinHeight(Math.round(48 * d));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.rgb(24, 59, 90));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(234, 243, 251));
            background.setCornerRadius(20 * d);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(background);
            }
        });
        DialogStyle.show(dialog);
    }

    /** Direct availability probe against the requirements endpoint. */
    public static JSONObject checkInstallation(
        String lang, String appKey
    ) throws Exception {
        return checkInstallation(
            lang,
            appKey,
            url -> (HttpURLConnection) url.openConnection()
        );
    }

    /**
     * Package-visible so a ConnectionFactory can supply a substitute connection. The connection is
     * disconnected in finally whatever is thrown.
     */
    static JSONObject checkInstallation(
        String lang,
        String appKey,
        ConnectionFactory connections
    ) throws Exception {
        HttpURLConnection http = connections.open(
            new URL("https://backend.example/wp-json/plus/v1/requirements")
        );
        try {
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx status counts as a failure and any body it has
            // is read from the error stream.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setRequestProperty("Cache-Control", "no-cache, no-store");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Accept-Language", lang == null ? "en" : lang);
            if (appKey != null && !appKey.isEmpty()) http.setRequestProperty("X-DrataVio-Plus-Key", appKey);
            int status = http.getResponseCode();
            // Error bodies are still read, because a non-2xx response may carry a disabled code.
            InputStream stream = status >= 200 && status < 300
                ? http.getInputStream() : http.getErrorStream();
            if (stream == null) throw new IOException("Empty availability response");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before writing, so at most 2,097,152 bytes are ever
                    // buffered. A body of exactly that size passes, and one byte more fails.
                    if (raw.size() + read > 2 * 1024 * 1024) {
                        throw new IOException("Availability response too large");
                    }
                    raw.write(buffer, 0, read);
                }
            }
            JSONObject payload = new JSONObject(
                new String(raw.toByteArray(), StandardCharsets.UTF_8)
            );
            // Order matters here. A disabled code is reported as DisabledException before the
            // status check, so a 503 body with code downloads_off shows the switch-off text
            // instead of a generic failure. The checks below run only for 2xx.
            requireResponseCodeEnabled(payload, lang, false);
            if (status < 200 || status >= 300) {
                throw new IOException("Availability HTTP " + status);
            }
            requireEnabled(payload, lang, false);
            // available must be a real JSON Boolean. A missing value or a string such as "true" is
            // rejected instead of being coerced.
            if (!(payload.opt("available") instanceof Boolean)) {
                throw new IOException("Invalid availability response");
            }
            if (!payload.getBoolean("available")) {
                throw new DisabledException(lang, false, payload.optString("message", ""));
            }
            // Space data is recorded only when a context is available, and the payload is returned
            // either way.
            if (TermsAcceptanceStore.context() != null) {
                InstallationSpaceBudget.observe(TermsAcceptanceStore.context(), payload);
            }
            return payload;
        } finally { http.disconnect(); }
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /** Runs the availability probe, then the activity's runServiceAvailable continuation. */
    public static void startInstallation(Activity activity) {
        // The activity is both owner and host, so repeated starts from the same activity merge
        // while a probe runs.
        afterInstallationCheck(
            activity,
            activity,
            "runServiceAvailable",
            new Class[0],
            new Object[0]
        );
    }

    /** Best-effort read of the activity's view generation. */
    private static int generation(Activity activity) {
        // A missing or inaccessible field yields -1 on both reads, so the later comparison passes
        // for activities that lack it.
        try {
            java.lang.reflect.Field field =
                activity.getClass().getDeclaredField("viewGeneration");
            field.setAccessible(true);
            return field.getInt(activity);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Gate the purchase entry point on the same probe. */
    public static void purchaseCode(Object owner, Activity activity) {
        afterInstallationCheck(
            owner,
            activity,
            "purchaseCodeAvailable",
            new Class[0],
            new Object[0]
        );
    }

    public static void reserveInstallation(
        Object owner, Activity activity, boolean paid
    ) {
        // Bypasses the probe and CHECKING entirely. Any failure from the reflected
        // reserveNumberAccepted call arrives wrapped and is classified through showIfDisabled.
        ConsentController.requirePurchase(activity, "install", () -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                java.lang.reflect.Method method = owner.getClass()
                    .getDeclaredMethod("reserveNumberAccepted", boolean.class);
                method.setAccessible(true);
                method.invoke(owner, paid);
            } catch (Exception failure) {
                if (!showIfDisabled(activity, failure, false)) {
                    showMessage(activity, ServiceAvailabilityPolicy
                        .checkFailed(ContactUi.language(activity)));
                }
            }
        });
    }

    /** Gate the checkout click on the kill-switch probe. */
    public static void openCheckout(
        Object owner, Activity activity, String productId, long tokens
    ) {
        // The parameter types must match the continuation's signature exactly, including the
        // primitive long, or getDeclaredMethod fails and the check-failed message is shown.
        afterInstallationCheck(
            owner,
            activity,
            "openCheckoutAvailable",
            new Class[] {String.class, long.class},
            new Object[] {productId, tokens}
        );
    }

    private static void afterInstallationCheck(
        Object owner,
        Activity activity,
        String action,
        Class<?>[] parameterTypes,
        Object[] arguments
    ) {
        // A second request for an owner whose probe is still running returns silently instead of
        // starting another thread.
        synchronized (CHECKING) {
            if (!CHECKING.add(owner)) return;
        }
        // Language and generation are captured on the calling thread, so the result can be matched
        // against the activity's state at request time.
        String language = ContactUi.language(activity);
        int generation = generation(activity);
        new Thread(() -> {
            Exception failure = null;
            try {
                // Only the start path goes through the backend client's requirements call. Every
                // other action reads the owner's appKey field and runs the direct HTTP probe, so
                // those owners must declare that field.
                if ("runServiceAvailable".equals(action)) {
                    Class<?> worker = Class.forName("com.dratavio.plus.DemoWorkService");
                    java.lang.reflect.Method backend =
                        worker.getDeclaredMethod("backend", Context.class);
                    backend.setAccessible(true);
                    Object client = backend.invoke(null, activity);
                    java.lang.reflect.Method call = client.getClass().getDeclaredMethod(
                        "call", String.class, JSONObject.class);
                    call.setAccessible(true);
                    JSONObject payload = (JSONObject) call.invoke(
                        client, "requirements", new JSONObject());
                    requireEnabled(payload, language, false);
                } else {
                    Field key = owner.getClass().getDeclaredField("appKey");
                    key.setAccessible(true);
                    // The returned payload is unused here; success means no exception was thrown.
                    checkInstallation(language, (String) key.get(owner));
                }
            } catch (Exception ex) {
                failure = ex;
            }
            Exception result = failure;
            activity.runOnUiThread(() -> {
                // The owner is released before the staleness check, so a discarded result still
                // lets the next request start.
                synchronized (CHECKING) { CHECKING.remove(owner); }
                // A result for a finishing activity, or for one whose viewGeneration changed, is
                // dropped without any dialog or continuation.
                if (activity.isFinishing() || activity.isDestroyed()
                        || generation != generation(activity)) return;
                if (result != null) {
                    if (!showIfDisabled(activity, result, false)) {
                        showMessage(activity, ServiceAvailabilityPolicy.checkFailed(language));
                    }
                    return;
                }
                try {
                    // getDeclaredMethod finds only methods declared on the owner's own class.
                    // Exceptions from the continuation arrive wrapped and are classified the same
                    // way as probe failures.
                    java.lang.reflect.Method continuation =
                        owner.getClass().getDeclaredMethod(action, parameterTypes);
                    continuation.setAccessible(true);
                    continuation.invoke(owner, arguments);
                } catch (Exception failed) {
                    if (!showIfDisabled(activity, failed, false)) {
                        showMessage(activity, ServiceAvailabilityPolicy.checkFailed(language));
                    }
                }
            });
        }, "dratavio-availability").start();
    }
}
