/*
 * Decides when the main activity should show the overlay permission page, keeping one State per
 * activity in a WeakHashMap so entries do not keep activities alive. beforeProceed can defer a
 * proceed by launching the page. resumed and focused post a later check that either finishes a
 * deferred proceed or offers the page. result consumes the matching activity result, and destroyed
 * drops the state. Eligibility is read by reflection from the main activity's fields, preferences
 * and services, and any failure there counts as not eligible. A decline marks the state skipped,
 * so the page is not offered again to that activity instance.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Offers the optional overlay permission page to the main activity while it is idle.
 */
public final class OverlayPermissionStep {
    static final int REQUEST = 17648;
    static final String CONTINUE = "dratavio.overlay.continue";
    private static final Map<Activity, State> states = new WeakHashMap<>();

    private OverlayPermissionStep() { }

    private static final class State {
        /**
         * inFlight is true between a launch and its result, pendingContinue marks a deferred
         * proceed to finish, posted collapses repeated checks into one queued task, skipped
         * stops further offers, and deferred records whether the open page holds back a proceed.
         */
        boolean inFlight, pendingContinue, posted, skipped, deferred;
    }

    private static State state(Activity activity) {
        State state = states.get(activity);
        // State is created on first use and lives until destroyed removes it or the activity is
        // collected.
        if (state == null) { state = new State(); states.put(activity, state); }
        return state;
    }

    public static boolean granted(Context context) {
        try {
            // Any runtime failure of the system check is treated as not granted.
            return Settings.canDrawOverlays(context);
        } catch (RuntimeException e) { return false; }
    }

    static boolean termsAccepted(Context context) {
        try {
            // The terms store is loaded by name, and any failure, including a missing class or
            // method, counts as not accepted.
            Class<?> store = Class.forName("com.dratavio.plus.ui.TermsAcceptanceStore",
                    true, context.getClassLoader());
            return (boolean) store.getMethod("isAccepted", Context.class).invoke(null, context);
        } catch (Exception e) { return false; }
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // setAccessible lets these helpers reach private members of the main activity and its
        // session.
        field.setAccessible(true);
        return field;
    }

    private static java.lang.reflect.Method method(Class<?> type, String name, Class<?>... arguments)
            throws Exception {
        java.lang.reflect.Method method = type.getDeclaredMethod(name, arguments);
        method.setAccessible(true);
        return method;
    }

    static boolean idleState(String navigation, String stage, boolean running, boolean busy,
                             boolean demoRunning, boolean installerSessions) {
        // Idle needs no active flag, a START, COMPLETE or PERMISSION screen, and a NEW, COMPLETE,
        // PAUSED or ERROR stage; navigation COMPLETE with stage ERROR passes, while busy set to
        // true fails.
        if (running || busy || demoRunning || installerSessions) return false;
        if (!"START".equals(navigation) && !"COMPLETE".equals(navigation)
                && !"PERMISSION".equals(navigation)) return false;
        return "NEW".equals(stage) || "COMPLETE".equals(stage) || "PAUSED".equals(stage)
                || "ERROR".equals(stage);
    }

    /** Reads the main activity's state by reflection; true only when it is visible and idle. */
    private static boolean safe(Activity activity) {
        // Only a live instance of the class named here with accepted terms is considered; any
        // other activity is never offered the page.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || !"com.dratavio.plus.MainActivity".equals(activity.getClass().getName())
                || !termsAccepted(activity)) return false;
        try {
            Class<?> main = activity.getClass();
            if (!field(main, "visible").getBoolean(activity)
                    || field(main, "closing").getBoolean(activity)
                    || field(main, "serviceRequested").getBoolean(activity)) return false;

            Object navigation = field(main, "navigation").get(activity);
            // A null navigation or session throws, and the catch below turns that into false.
            String current = String.valueOf(navigation.getClass().getMethod("current").invoke(navigation));
            Object session = method(main, "session").invoke(activity);
            android.content.SharedPreferences preferences =
                    (android.content.SharedPreferences) field(session.getClass(), "p").get(session);
            boolean running = preferences.getBoolean("active", false);
            boolean busy = field(main, "busy").getBoolean(activity);
            Object demo = Class.forName("com.dratavio.plus.DemoWorkService", true,
                    activity.getClassLoader()).getMethod("isRunning").invoke(null);
            boolean installerSessions = !activity.getPackageManager().getPackageInstaller().getMySessions().isEmpty();
            String stage = activity.getSharedPreferences("flow", Activity.MODE_PRIVATE)
                    .getString("phase", "NEW");
            android.content.SharedPreferences mapUpdate = activity.getSharedPreferences("dratavio_map_update",
                    Activity.MODE_PRIVATE);
            String mapSession = mapUpdate.getString("session_token", "");
            // A non-blank map update session token also blocks the page, whatever the other checks
            // say.
            if (!mapSession.trim().isEmpty()) return false;
            return idleState(current, stage, running, busy, (Boolean) demo, installerSessions);
        } catch (Exception ignored) { return false; }
    }

    /** Returns true when the overlay page was launched and proceed was deferred. */
    public static boolean beforeProceed(Activity activity) {
        State state = state(activity);
        // Clearing pendingContinue stops an older deferred proceed from firing after this new one;
        // an open page still reports true so the caller keeps waiting.
        state.pendingContinue = false;
        if (state.inFlight) return true;
        if (state.skipped || granted(activity) || !safe(activity)) return false;
        return launch(activity, state, true);
    }

    /** Once the window has focus, continues a deferred proceed or offers the overlay page. */
    public static void resumed(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        State state = state(activity);
        if (state.posted) return;
        state.posted = true;
        // The check runs after the current frame, once the window state has settled, and posted
        // makes repeated resume and focus calls queue it only once.
        activity.getWindow().getDecorView().post(() -> {
            state.posted = false;
            // A state that no longer matches the map means destroyed ran meanwhile, so a stale
            // task does nothing.
            if (states.get(activity) != state || state.inFlight || activity.isFinishing()
                    || activity.isDestroyed() || !activity.hasWindowFocus()) return;
            if (state.pendingContinue) {
                // If the activity is not idle yet, pendingContinue is kept and the next focus
                // retries.
                if (!safe(activity)) return;
                state.pendingContinue = false;
                // proceedAccepted is invoked whether or not the optional permission was granted.
                try { method(activity.getClass(), "proceedAccepted").invoke(activity); }
                catch (Exception ignored) { }
                return;
            }
            if (!state.skipped && !granted(activity) && safe(activity)) launch(activity, state, false);
        });
    }

    public static void focused(Activity activity, boolean hasFocus) { if (hasFocus) resumed(activity); }

    private static boolean launch(Activity activity, State state, boolean continueFlow) {
        // A second launch while one is open reports success without starting another page.
        if (state.inFlight) return true;
        state.inFlight = true;
        state.deferred = continueFlow;
        try {
            activity.startActivityForResult(new Intent(activity, OverlayPermissionActivity.class)
                    .putExtra(CONTINUE, continueFlow), REQUEST);
            return true;
        } catch (RuntimeException e) {
            // If the page cannot be started it is marked skipped and never retried, and
            // beforeProceed returns false so the caller goes on.
            state.inFlight = false; state.skipped = true; return false;
        }
    }

    public static void result(Activity activity, int request, int result, Intent data) {
        if (request != REQUEST) return;
        State state = state(activity);
        state.inFlight = false;
        // The step is skipped unless the result is OK and the permission really holds; RESULT_OK
        // with the permission revoked still counts as skipped.
        state.skipped = !(result == Activity.RESULT_OK && granted(activity));
        // A deferred proceed is scheduled when the flag passed to launch or the returned CONTINUE
        // extra is true, whether the page was accepted or declined.
        state.pendingContinue = state.deferred
                || (data != null && data.getBooleanExtra(CONTINUE, false));
        state.deferred = false;
    }

    public static void destroyed(Activity activity) { states.remove(activity); }
}
