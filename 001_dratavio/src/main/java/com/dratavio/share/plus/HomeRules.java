/*
 * Decides from saved preferences whether the flow is complete, and uses that answer to tidy a home
 * card and to show, hide and refresh a map update button. `completed` reads the session
 * preferences and the "flow" phase through reflection, and `palette`, `freshQuiet`, `mapButton`
 * and `maps` all depend on it. `maps` finds the per-activity state in the controller's static
 * STATES map and throttles checks per activity with `Probe` records. It runs each availability
 * check on one background thread and posts the result back to the main looper. The result is
 * written into the state only if the state's generation has not changed in the meantime. Every
 * application type is loaded through the activity's classloader, and most reflection failures are
 * swallowed.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.look.HomeChoice;
import com.dratavio.share.core.FolderActions;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Home and map rules delegated through the application classloader. */
public final class HomeRules {
    /**
     * Weak keys let an activity's probe disappear once the activity is collected; probe fields are
     * written both in `maps` and in the runnable that `maps` posts to the main looper.
     */
    private static final Map<Activity, Probe> probes = new WeakHashMap<>();
    /**
     * Records buttons that have already been styled, so `style` runs once per button instance even
     * though `palette` may run many times.
     */
    private static final Map<Button, Boolean> primary = new WeakHashMap<>();
    private static final String MAP = "com.dratavio.plus.ui.MapUpdateEntryController";
    private static final String GUIDE = "dratavio.visual.start_guide";

    /**
     * `checking` is true from scheduling until the result is posted back. `generation` is the last
     * state generation seen. `checkedAt` is the elapsedRealtime of the last start or finish, with
     * 0 meaning no check has run yet for this generation.
     */
    private static final class Probe {
        boolean checking;
        long generation = -1L;
        long checkedAt;
    }

    /**
     * Holder class, so the handler and executor are created on first use. The single-thread
     * executor runs checks from all activities one at a time.
     */
    private static final class Jobs {
        static final Handler UI = new Handler(Looper.getMainLooper());
        static final ExecutorService IO = Executors.newSingleThreadExecutor();
    }

    private HomeRules() {}

    /**
     * Looks up a declared method on exactly this class, so inherited methods are not found and
     * lookup throws; it is made accessible so private members can be invoked.
     */
    private static Method method(Class<?> type, String name, Class<?>... types)
            throws Exception {
        Method out = type.getDeclaredMethod(name, types);
        out.setAccessible(true);
        return out;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field out = type.getDeclaredField(name);
        out.setAccessible(true);
        return out;
    }

    /**
     * Loads and initializes the class through the activity's classloader, which can see the
     * application's own types.
     */
    private static Class<?> type(Activity activity, String name) throws Exception {
        return Class.forName(name, true, activity.getClassLoader());
    }

    /**
     * Any reflection or cast failure counts as not completed, so callers fall back to their
     * incomplete-flow behaviour.
     */
    public static boolean completed(Activity activity) {
        try {
            Object session = method(activity.getClass(), "session").invoke(activity);
            SharedPreferences saved = (SharedPreferences) field(session.getClass(), "p").get(session);
            String phase = activity.getSharedPreferences("flow", 0).getString("phase", "NEW");
            return completeState(saved.getBoolean("active", false),
                    saved.getBoolean("completed", false), phase);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * `&&` binds tighter than `||`. Examples: active=true gives false; phase " complete "
     * normalizes to "COMPLETE" and gives true; stored=true with phase "" or "NEW" gives true;
     * stored=true with "START" gives false; a null phase is treated as "NEW".
     */
    static boolean completeState(boolean active, boolean stored, String phase) {
        String state = phase == null ? "NEW" : phase.trim().toUpperCase(Locale.ROOT);
        if (active) return false;
        return "COMPLETE".equals(state) || stored && (state.isEmpty() || "NEW".equals(state));
    }

    /**
     * Returns false for a completed flow. Otherwise it defers to `FreshInstall.recent`, and if
     * that call cannot be made it returns true.
     */
    public static boolean freshQuiet(Activity activity) {
        if (completed(activity)) return false;
        try {
            return (Boolean) method(type(activity, "com.dratavio.plus.ui.FreshInstall"),
                    "recent", Activity.class).invoke(null, activity);
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Returns false and leaves the card untouched when the flow is incomplete. Otherwise it
     * returns true even if a later step fails, because the catch falls through to the final
     * return.
     */
    public static boolean palette(Activity activity, LinearLayout card) {
        if (!completed(activity)) return false;
        try {
            String resume = (String) method(activity.getClass(),
                    "t", String.class).invoke(activity, "resume");
            String active = (String) method(activity.getClass(),
                    "t", String.class).invoke(activity, "active_saved");
            for (int index = 0; index < card.getChildCount(); index++) {
                View child = card.getChildAt(index);
                // `contentEquals` compares characters, so styled CharSequence text still matches
                // the localized strings from `t("resume")` and `t("active_saved")`; views tagged
                // for the intro are hidden as well.
                if (child instanceof TextView && (resume.contentEquals(((TextView) child).getText())
                        || active.contentEquals(((TextView) child).getText())
                        || "dratavio.visual.intro".equals(child.getTag()))
                        && child.getVisibility() != View.GONE)
                    child.setVisibility(View.GONE);
            }
            View view = card.findViewWithTag(GUIDE);
            // With no guide button tagged `GUIDE`, the card counts as handled after the hiding
            // pass.
            if (!(view instanceof Button)) return true;

            Button button = (Button) view;
            if (!primary.containsKey(button)) {
                method(type(activity, "com.dratavio.plus.ui.DratavioVisualPolicy"),
                        "style", Button.class, Activity.class, boolean.class)
                        .invoke(null, button, activity, true);
                primary.put(button, Boolean.TRUE);
            }
            // Looked up with `getMethod`, so `attach` must be public. It receives the pulse target
            // derived from the guide button by `HomeChoice`, plus one-element timing and count
            // arrays.
            type(activity, "com.dratavio.plus.ui.ActionPulse")
                    .getMethod("attach", Object.class, boolean.class, Button[].class,
                            long[].class, int[].class)
                    .invoke(null, activity, true, new Button[]{HomeChoice.pulseTarget(button)},
                            new long[]{4_000L}, new int[]{2});
        } catch (Exception exception) {
        }
        return true;
    }

    /**
     * Reads `mapButton`, `buttonMode` and `availability` from the state and touches visibility
     * only when it differs from the computed value; a null button ends the call.
     */
    public static void mapButton(Activity activity, Object state) {
        try {
            Button mapButton = (Button) field(state.getClass(), "mapButton").get(state);
            if (mapButton == null) return;
            int buttonMode = field(state.getClass(), "buttonMode").getInt(state);
            int availability = field(state.getClass(), "availability").getInt(state);
            int visibility = mapVisible(completed(activity), buttonMode, availability)
                    ? View.VISIBLE : View.GONE;
            if (mapButton.getVisibility() != visibility) mapButton.setVisibility(visibility);
        } catch (Exception exception) {
        }
    }

    public static void maps(Activity activity, LinearLayout buttons, String phase) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Runs only for a completed flow in phase START or COMPLETE; any other phase returns
        // without touching the button.
        if (!("START".equals(phase) || "COMPLETE".equals(phase)) || !completed(activity)) return;
        try {
            Class<?> controller = type(activity, MAP);
            Object states = field(controller, "STATES").get(null);
            Object state;
            // Reads the shared STATES map while holding the map's own monitor.
            synchronized (states) {
                state = ((Map<?, ?>) states).get(activity);
            }
            if (state == null) return;

            mapButton(activity, state);
            // A non-blank remembered session token means no availability check is scheduled here,
            // although the button visibility above is still refreshed.
            String remembered = activity.getSharedPreferences("dratavio_map_update", 0)
                    .getString("session_token", "").trim();
            if (!remembered.isEmpty()) return;
            // `&&` short-circuits, so `canInspectStorage` is invoked only after the terms are
            // accepted.
            boolean storageApproved = (Boolean) type(activity, "com.dratavio.plus.ui.TermsAcceptanceStore")
                    .getMethod("isAccepted", Context.class)
                    .invoke(null, activity)
                    && (Boolean) method(controller, "canInspectStorage", Activity.class)
                    .invoke(null, activity);
            if (!storageApproved) return;

            int availability = field(state.getClass(), "availability").getInt(state);
            Probe probe = probes.computeIfAbsent(activity, ignored -> new Probe());
            long generation = field(state.getClass(), "generation").getLong(state);
            // A new generation resets `checkedAt` to 0 so the next check runs at once. While a
            // check is in flight the old generation is kept until that check posts back.
            if (probe.generation != generation && !probe.checking) {
                probe.generation = generation;
                probe.checkedAt = 0L;
            }

            // A check needs window focus, and neither this probe nor the state may already be
            // checking.
            boolean active = activity.hasWindowFocus() && !probe.checking
                    && !field(state.getClass(), "checking").getBoolean(state);
            long now = SystemClock.elapsedRealtime();
            // Example: with availability 4 and the last check 45 s ago, 45 000 < 60 000, so the
            // method returns; at 61 s a check starts. Any other availability waits 30 minutes.
            long interval = availability == 0 || availability == 4 ? 60_000L : 30 * 60_000L;
            if (!active || probe.checkedAt != 0L && now - probe.checkedAt < interval) return;

            // Set before submitting, so calls made before the job runs stop at the `active` test.
            probe.checking = true;
            probe.checkedAt = now;
            Jobs.IO.execute(() -> {
                String version = null;
                int result = 0;
                try {
                    // A null local version yields result 4 without calling the controller. An
                    // exception leaves result 0 and may leave `version` already set.
                    version = localVersion(activity);
                    if (version != null) {
                        result = (Integer) method(controller, "checkAvailability",
                                String.class, String.class, String.class).invoke(null, version,
                                ShareText.language(activity),
                                (String) method(controller, "applicationKey").invoke(null));
                    } else {
                        result = 4;
                    }
                } catch (Exception exception) {
                    // A failed check reports availability 0.
                }
                // Copied into effectively final locals so the posted lambda can capture them.
                int update = result;
                String found = version;
                Jobs.UI.post(() -> {
                    // Cleared on every outcome, including a finishing activity, so the throttle
                    // restarts from this moment.
                    probe.checking = false;
                    probe.checkedAt = SystemClock.elapsedRealtime();
                    if (activity.isFinishing() || activity.isDestroyed() || !completed(activity))
                        return;
                    try {
                        // The result is dropped if the state moved to a new generation or began
                        // its own check while this one ran.
                        if (field(state.getClass(), "generation").getLong(state) == generation
                                && !field(state.getClass(), "checking").getBoolean(state)) {
                            field(state.getClass(), "localVersion").set(state, found);
                            field(state.getClass(), "availability").setInt(state, update);
                            field(state.getClass(), "checkedAt").setLong(state,
                                    System.currentTimeMillis());
                            field(state.getClass(), "versionScanned").setBoolean(state, found != null);
                            mapButton(activity, state);
                        }
                    } catch (Exception ignored) {
                    }
                });
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Uses the user-selected map directory when one exists. Otherwise it resolves a legacy root
     * from the standard storage root and returns null when `FolderActions.resolve` gives null.
     */
    private static String localVersion(Activity activity) throws Exception {
        Class<?> selection = type(activity, "com.dratavio.plus.ui.MapStorageSelection");
        File mapsRoot;
        if ((Boolean) selection.getMethod("hasSelection", Context.class)
                .invoke(null, activity)) {
            mapsRoot = (File) selection.getMethod("mapDirectory", Context.class)
                    .invoke(null, activity);
        } else {
            File standardRoot = (File) method(type(activity, "com.dratavio.plus.StorageAccess"),
                    "root").invoke(null);
            Path legacyRoot = FolderActions.resolve(standardRoot.toPath());
            if (legacyRoot == null) return null;
            mapsRoot = (File) type(activity, "com.dratavio.plus.maps.MapStoragePaths")
                    .getMethod("maps", File.class).invoke(null, legacyRoot.toFile());
        }
        Class<?> reader = type(activity, "com.dratavio.plus.maps.MapReleaseVersion");
        String version = (String) reader.getMethod("fromMapDirectory", File.class)
                .invoke(null, mapsRoot);
        // A version read from the directory wins; otherwise saved markers keyed by path are used,
        // e.g. root /x/maps reads "current_maps:/x/maps" and "map_inventory:/x/maps".
        if (version != null) return version;
        SharedPreferences marker = activity.getSharedPreferences("dratavio_map_version", 0);
        String key = ":" + mapsRoot.getAbsolutePath();
        return (String) reader.getMethod("savedVersionForInventory",
                File.class, String.class, String.class).invoke(null,
                mapsRoot, marker.getString("current_maps" + key, null),
                marker.getString("map_inventory" + key, null));
    }

    /** Delegates the map visibility policy to HomeChoice. */
    static boolean mapVisible(boolean completed, int buttonMode, int availability) {
        return HomeChoice.mapVisible(completed, buttonMode, availability);
    }
}
