/*
 * Records on the device that the user accepted the terms at VERSION, stored as a version string
 * plus a UTC timestamp in private shared preferences, and copies that record into outgoing JSON
 * bodies. Every preference access goes through prefs, which also caches the application context.
 * Because of that, decorate, which takes no context, adds nothing until attach or another
 * context-taking method has run once.
 */
package com.dratavio.plus.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-local consent record.
 */
public final class TermsAcceptanceStore {
    public static final String VERSION = "0.9.1";

    private static volatile Context appContext;

    private TermsAcceptanceStore() {}

    public static void attach(Context context) {
        if (context != null) appContext = context.getApplicationContext();
    }

    public static Context context() { return appContext; }

    private static SharedPreferences prefs(Context context) {
        attach(context);
        return context.getSharedPreferences("dratavio_terms_acceptance", Context.MODE_PRIVATE);
    }

    public static synchronized void accept(Context context) {
        // Locale.ROOT keeps the digits ASCII, so the stored value matches the digit pattern that
        // isAccepted checks.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // commit writes synchronously and reports failure, and the failure is turned into an
        // exception so the caller learns the acceptance was not saved.
        boolean written = prefs(context).edit()
                .putString("terms_version", VERSION)
                .putString("terms_accepted_at", format.format(new Date()))
                .commit();
        if (!written) throw new IllegalStateException("terms_state_write");
    }

    /**
     * Acceptance counts only when the stored version equals the current VERSION and the timestamp
     * has the expected shape. A record saved under another VERSION, or a missing one (both default
     * to ""), reads as not accepted.
     */
    public static boolean isAccepted(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString("terms_accepted_at", "");
        return VERSION.equals(prefs.getString("terms_version", ""))
                && value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");
    }

    public static String acceptedAt(Context context) {
        return isAccepted(context) ? prefs(context).getString("terms_accepted_at", "") : "";
    }

    /**
     * A null body or no valid acceptance leaves the body unchanged.
     */
    public static void addTo(Context context, JSONObject body) throws JSONException {
        if (body == null || !isAccepted(context)) return;
        body.put("terms_version", VERSION).put("terms_accepted_at", acceptedAt(context));
    }

    /**
     * Only the request, reserve and activate actions carry the record. It uses the cached context,
     * and when that is null addTo returns without changes.
     */
    public static void decorate(String action, JSONObject body) throws JSONException {
        if ("request".equals(action) || "reserve".equals(action) || "activate".equals(action)) {
            addTo(appContext, body);
        }
    }
}
