/*
 * Records when every step of the activity flow's plan was first completed, and reports whether
 * that was in the last 14 days. completed reads the flow's preferences by reflection and stores a
 * timestamp in its own preferences; recent reads it back.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.json.JSONArray;

final class FreshInstall {
    private static final String PREFS = "dratavio_fresh_install";
    private static final String PLAN = "plan";
    private static final String AT = "completed_at";
    private static final long QUIET_MS = 14L * 24L * 60L * 60L * 1000L;

    private FreshInstall() {}

    /** Reads the activity flow's preferences through reflection. */
    private static android.content.SharedPreferences flow(Activity activity)
            throws Exception {
        // getDeclaredField searches only the activity's own class, so a flow field declared on a
        // superclass is not found and the call throws.
        Field field = activity.getClass().getDeclaredField("flow");
        field.setAccessible(true);
        Object flow = field.get(activity);
        field = flow.getClass().getDeclaredField("p");
        field.setAccessible(true);
        return (android.content.SharedPreferences) field.get(flow);
    }

    static void completed(Activity activity) {
        // Missing fields or malformed JSON are swallowed, leaving stored state as it was.
        try {
            android.content.SharedPreferences p = flow(activity);
            String plan = p.getString(PLAN, "[]");
            int total = new JSONArray(plan).length();
            int done = new JSONArray(p.getString("done_ids", "[]")).length();
            // Stores nothing unless the plan is non-empty and done_ids has at least as many
            // entries.
            if (total <= 0 || done < total) return;

            SharedPreferences self =
                    activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // The key ties the timestamp to this plan's text and length: the same plan keeps its
            // first time, a changed one restarts it.
            String key = Integer.toHexString(plan.hashCode()) + ":" + total;
            if (key.equals(self.getString(PLAN, null)) &&
                    self.getLong(AT, 0L) > 0L) return;
            self.edit().putString(PLAN, key)
                    .putLong(AT, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    static boolean recent(Activity activity) {
        SharedPreferences self =
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long at = self.getLong(AT, 0L);
        long now = System.currentTimeMillis();
        // A timestamp in the future, e.g. after the clock moved back, counts as not recent.
        return at > 0L && now >= at && now - at < QUIET_MS;
    }
}
