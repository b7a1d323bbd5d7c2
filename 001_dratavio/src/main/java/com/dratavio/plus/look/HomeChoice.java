/*
 * Drives the host activity's start screen around two actions: installing a software kit and
 * updating files. It reads state from other classes by reflection. It finds the installed files
 * version on one background thread and caches the results in static volatile fields, which
 * arrange, order, mapVisible, pulse and the dialogs all read. arrange is the main entry on each
 * render: it runs the helper ticks and the scan, decides whether the file-update button and a hint
 * line show, then reorders the buttons with order and place and sizes them with even. Reinstalling
 * is gated by confirm, which counts for two minutes, and the consent helpers hide views under a
 * consent card until uncoverAll restores them.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.Texts;
import com.dratavio.plus.traffic.PkgUpdater;
import com.dratavio.plus.ui.DialogStyle;
import com.dratavio.plus.ui.MapUpdateEntryController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only static members, so every field is shared by all activities in the process: a version
 * scanned for one activity is what the next activity sees until the next scan.
 */
public final class HomeChoice {

    /**
     * Preferences file holding "label" and "at", written by updated and read by hint, plus
     * "current_label" and "current_at", written by rememberCurrent and read by loadCurrent.
     */
    private static final String PREFS = "dratavio_home_choice";
    /**
     * Tags used with findViewWithTag to find views in the actions layout; the map tag marks the
     * file-update button that arrange shows or hides, order moves, and pulseOrder and pulseTarget
     * pick.
     */
    private static final String TAG_MAP = "dratavio.map.update";
    private static final String TAG_GUIDE = "dratavio.visual.start_guide";
    private static final String TAG_PRIVACY = "dratavio.consent.privacy";

    private HomeChoice() { }

    /**
     * Picks one of the four strings by language code. If Texts.language throws, or returns a code
     * other than ru, uk or pl (for example "de" or null), the English argument is returned.
     */
    static String tr(Context context, String ru, String uk, String pl, String en) {
        String lang = "en";
        try {
            lang = Texts.language(context);
        } catch (Throwable ignored) {
        }
        return "ru".equals(lang) ? ru
                : "uk".equals(lang) ? uk
                : "pl".equals(lang) ? pl : en;
    }

    /**
     * Label of the kit button; startLabel substitutes it for the normal start label whenever the
     * session is not active.
     */
    public static String kitText(Context context) {
        return tr(context,
                "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043A\u0430 \u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442\u0430 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C",
                "\u0412\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442\u0443 \u043F\u0440\u043E\u0433\u0440\u0430\u043C",
                "Instalacja pakietu oprogramowania",
                "Install the software package");
    }

    public static String updateText(Activity activity) {
        return tr(activity,
                "\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u0444\u0430\u0439\u043B\u043E\u0432",
                "\u041E\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u0444\u0430\u0439\u043B\u0456\u0432",
                "Aktualizacja plik\u00F3w",
                "File update");
    }

    public static String payUpdateText(Activity activity) {
        return tr(activity,
                "\u041E\u0431\u043D\u043E\u0432\u0438\u0442\u044C \u0444\u0430\u0439\u043B\u044B",
                "\u041E\u043D\u043E\u0432\u0438\u0442\u0438 \u0444\u0430\u0439\u043B\u0438",
                "Zaktualizuj pliki",
                "Update the files");
    }

    static String yes(Context context) {
        return tr(context, "\u0414\u0430", "\u0422\u0430\u043A", "Tak", "Yes");
    }

    static String no(Context context) {
        return tr(context, "\u041D\u0435\u0442", "\u041D\u0456", "Nie", "No");
    }

    /**
     * Set by confirm together with confirmedAt; allowedNow treats it as valid only for 120000 ms
     * after that.
     */
    static boolean confirmed;
    /**
     * Becomes true only when the Demo class cannot be found, so trial stops repeating the
     * Class.forName lookup on every arrange.
     */
    private static boolean noTrial;
    /**
     * scanning keeps a second job from being queued while one is pending; scanned together with
     * scannedAt limits scans to one per SCAN_MS.
     */
    private static volatile boolean scanned;
    private static volatile boolean scanning;
    /**
     * Set by rescan; a job that finishes while it is set queues a new scan.
     */
    private static volatile boolean again;
    /**
     * Version found by the last scan or set by updated, null when none was found; it is written on
     * the IO thread and read on the main thread, which is why it is volatile.
     */
    static volatile String label;
    /**
     * Whether folderNow saw a content folder during the last scan.
     */
    static volatile boolean hasFolder;
    /**
     * When trialLabel is non-null it replaces the scanned version. When trialCurrent is non-null
     * it decides currentKnown and filesCurrent outright, and trialNewer forces the map button
     * visible and makes it the pulse target.
     */
    static volatile String trialLabel;
    static volatile Boolean trialCurrent;
    static volatile boolean trialNewer;
    /**
     * elapsedRealtime of the last finished scan, so wall-clock changes do not affect throttling.
     */
    private static volatile long scannedAt;
    /**
     * Version last remembered as up to date and the wall-clock time it was saved; curLoaded makes
     * loadCurrent read these from preferences only once per process.
     */
    private static volatile String curLabel;
    private static volatile long curAt;
    private static volatile boolean curLoaded;
    /**
     * elapsedRealtime at which confirm ran.
     */
    private static volatile long confirmedAt;

    /**
     * 20000 ms, the minimum gap between two scans.
     */
    private static final long SCAN_MS = 20000L;
    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, so a remembered up-to-date version counts for seven
     * days in currentKnown.
     */
    private static final long CURRENT_MS = 604800000L;
    /**
     * UI posts redraws back to the main thread; IO has a single thread, so scan jobs run one at a
     * time in the order they were queued.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Weak maps keyed by views, so entries disappear once a view is collected. WHITE marks start
     * buttons already styled, HINT_SP holds the sp size last applied to a hint, SIZED holds the
     * pixel size even pinned on a button, and ICONED marks open buttons already given an icon.
     */
    private static final Map<Button, Boolean> WHITE = new WeakHashMap<>();
    private static final Map<TextView, Integer> HINT_SP = new WeakHashMap<>();
    private static final Map<Button, Float> SIZED = new WeakHashMap<>();
    /**
     * Name passed to screen(); mapVisible applies different rules when it equals "COMPLETE" in any
     * case.
     */
    private static volatile String screenNow = "";
    private static final Map<Button, Boolean> ICONED = new WeakHashMap<>();
    /**
     * Marked by consentCard for a purchase card and read once, then cleared, by privacyShown.
     */
    private static final Map<Activity, Boolean> PRIVACY_SHOWN = new WeakHashMap<>();
    /**
     * COVERED maps each view cover made invisible to the alpha it had before; BRANDS maps each
     * foreground drawable that brand suppressed to the view that draws it. uncoverAll undoes and
     * clears both.
     */
    private static final Map<View, Float> COVERED = new WeakHashMap<>();
    private static final Map<Drawable, View> BRANDS = new WeakHashMap<>();
    /**
     * Reference to CodeScreen's OWNED map, looked up by own on first use and reused after that.
     */
    private static Map<Object, Object> ownedMap;
    /**
     * Dark text colour for the hint line and the privacy note; completion also compares button
     * text colours against it to tell whether a button has already been styled.
     */
    private static final int INK = 0xFF17365D;

    // Invokes a declared method reflectively, bypassing access checks.
    private static Object call(Object owner, Class<?> on, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = on.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Calls the activity's no-argument session() and reads the SharedPreferences held in the
     * returned object's field p; any failed step throws.
     */
    private static SharedPreferences session(Activity activity) throws Exception {
        Object controller = call(activity, activity.getClass(), "session", new Class<?>[0]);
        Field field = controller.getClass().getDeclaredField("p");
        field.setAccessible(true);
        return (SharedPreferences) field.get(controller);
    }

    /**
     * Reads the "active" flag from the session preferences. If they cannot be reached, the result
     * is true, so the class then treats the session as active: startLabel keeps the original
     * label, twoWays is false and the kit-specific layout and pulse path are skipped.
     */
    static boolean sessionActive(Activity activity) {
        try {
            return session(activity).getBoolean("active", false);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Gets localized text through the activity's t(String); null when the method is absent or
     * throws, which startButton treats as having no start button.
     */
    private static String appText(Activity activity, String key) {
        try {
            return (String) call(activity, activity.getClass(), "t", new Class<?>[] { String.class }, key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the kit text only for a live activity whose session is not active. startButton
     * depends on this same rule, because it finds the start button by comparing the text shown on
     * it.
     */
    public static String startLabel(Activity activity, String label) {
        if (activity == null || label == null || sessionActive(activity)) {
            return label;
        }
        return kitText(activity);
    }

    // Looks up the installed files version off the UI thread and redraws when it changes.
    private static void scan(final Activity activity) {
        // Returns early while a job is pending or when the last scan is recent. For example,
        // scannedAt 100000 and now 115000 gives 15000, which is below 20000, so nothing runs.
        // rescan clears scanned to force a new scan.
        long now = SystemClock.elapsedRealtime();
        if (scanning || (scanned && now - scannedAt < SCAN_MS)) {
            return;
        }
        // Set on the calling thread before the job is queued, so a second call made before the job
        // starts also returns early.
        scanning = true;
        again = false;
        // Application context for the preference read in loadCurrent, so that read does not go
        // through the activity.
        final Context app = activity.getApplicationContext();
        IO.execute(new Runnable() {
            public void run() {
                String version = null;
                try {
                    // Precedence: the controller's current version, then HomeRules.localVersion
                    // (only when the folder exists), and trialLabel overrides both when it is set.
                    version = MapUpdateEntryController.currentVersion(activity);
                } catch (Throwable ignored) {
                }
                boolean folder = folderNow();
                if (version == null && folder) {
                    version = foundVersion(activity);
                }
                if (trialLabel != null) {
                    version = trialLabel;
                }
                // Loads the remembered up-to-date version on this background thread if it has not
                // been loaded yet.
                loadCurrent(app);
                // A change is a first scan, a different version (compared null-safely) or a
                // different folder presence; an unchanged result posts no redraw.
                boolean changed = !scanned
                        || !(version == null ? label == null : version.equals(label))
                        || folder != hasFolder;
                hasFolder = folder;
                label = version;
                // scanned and scannedAt are set before scanning is cleared, so a call made in
                // between already sees a fresh scan and is throttled.
                scanned = true;
                scannedAt = SystemClock.elapsedRealtime();
                scanning = false;
                if (again) {
                    rescan(activity);
                }
                if (changed) {
                    UI.post(new Runnable() {
                        public void run() {
                            // render runs on the main thread, because the job finishes on the IO
                            // thread.
                            redraw(activity);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads HomeRules by name through the activity's class loader and calls its static
     * localVersion(Activity). Non-String or blank results, and any failure, give null.
     */
    private static String foundVersion(Activity activity) {
        try {
            Class<?> rules = Class.forName("com.dratavio.share.plus.HomeRules", true, activity.getClassLoader());
            Object value = call(null, rules, "localVersion", new Class<?>[] { Activity.class }, activity);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                return (String) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Runs its body at most once per process. An empty saved string is treated as null, and
     * curLoaded is set even when reading fails, so a failure is not retried.
     */
    private static void loadCurrent(Context context) {
        if (curLoaded) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = prefs.getString("current_label", null);
            curAt = prefs.getLong("current_at", 0L);
            curLabel = saved == null || saved.isEmpty() ? null : saved;
        } catch (Throwable ignored) {
        }
        curLoaded = true;
    }

    /**
     * A null value clears the memory and the preferences, but only if something was remembered.
     * Repeating the same value within 3600000 ms skips the write. With curAt T, the same value at
     * T + 1800000 is ignored, while at T + 3700000 it is rewritten with the new time, which
     * restarts the seven-day window in currentKnown.
     */
    private static void rememberCurrent(Context context, String value) {
        try {
            long now = System.currentTimeMillis();
            if (value == null) {
                if (curLabel != null) {
                    curLabel = null;
                    curAt = 0L;
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .remove("current_label").remove("current_at").apply();
                }
                return;
            }
            // Math.abs also forces a rewrite when the wall clock has moved back by more than an
            // hour.
            if (value.equals(curLabel) && Math.abs(now - curAt) <= 3600000L) {
                return;
            }
            curLabel = value;
            curAt = now;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("current_label", value)
                    .putLong("current_at", now)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    // Before the first scan, falls back to the label remembered as current.
    private static String known() {
        // Once a scan has finished, the scanned label wins even when it is null, so a version that
        // has disappeared is not hidden behind the remembered one.
        return label != null || scanned ? label : curLabel;
    }

    static boolean currentKnown(boolean completed, int buttonMode, int availability) {
        // Rules in order: buttonMode 1 is never current; a set trialCurrent decides outright (and
        // still needs a label); availability 1 is never current; no known version is never
        // current; availability 2 is current.
        if (buttonMode == 1) {
            return false;
        }
        if (trialCurrent != null) {
            return trialCurrent && label != null;
        }
        if (availability == 1) {
            return false;
        }
        String known = known();
        if (known == null) {
            return false;
        }
        if (availability == 2) {
            return true;
        }
        // Only availability 0 and 4 fall through to the remembered check; any other value counts
        // as not current.
        if (availability != 0 && availability != 4) {
            return false;
        }
        // Needs a completed install, a known version equal to the remembered one, and a
        // non-negative age under seven days. With curAt three days ago the result is true; at
        // eight days, or with a clock set before curAt, it is false.
        long freshFor = System.currentTimeMillis() - curAt;
        return completed && known.equals(curLabel) && freshFor >= 0L && freshFor < CURRENT_MS;
    }

    /**
     * Reads the static STATES map of MapUpdateEntryController, keyed by activity, while holding
     * the map's lock. Returns {availability, buttonMode}, so callers use [0] and [1]; null when
     * there is no entry or any reflective step fails.
     */
    private static int[] entryState(Activity activity) {
        try {
            Class<?> entry = Class.forName("com.dratavio.plus.ui.MapUpdateEntryController", true, activity.getClassLoader());
            Field states = entry.getDeclaredField("STATES");
            states.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) states.get(null);
            Object state;
            synchronized (map) {
                state = map.get(activity);
            }
            if (state == null) {
                return null;
            }
            Field availability = state.getClass().getDeclaredField("availability");
            availability.setAccessible(true);
            Field buttonMode = state.getClass().getDeclaredField("buttonMode");
            buttonMode.setAccessible(true);
            return new int[] { availability.getInt(state), buttonMode.getInt(state) };
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Calls the public static HomeRules.completed(Activity). Only Boolean.TRUE counts; any failure
     * gives false.
     */
    private static boolean completedInApp(Activity activity) {
        try {
            Class<?> rules = Class.forName("com.dratavio.share.plus.HomeRules", true, activity.getClassLoader());
            Object value = rules.getMethod("completed", Activity.class).invoke(null, activity);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Replaces the given button with its visible map-tagged sibling when trialNewer is set, or
     * when the entry state has availability 1 and buttonMode other than 1; in every other case,
     * including failures, the given button is returned unchanged.
     */
    public static Button pulseTarget(Button button) {
        try {
            final View parent = button == null ? null : (View) button.getParent();
            View candidate = parent == null ? null : parent.findViewWithTag(TAG_MAP);
            if (!(candidate instanceof Button) || candidate.getVisibility() != View.VISIBLE) {
                return button;
            }
            if (trialNewer) {
                return (Button) candidate;
            }
            Context context = button.getContext();
            // Unwraps ContextWrapper layers until an Activity is found, because a view's context
            // may be a wrapper around the activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            int[] state = context instanceof Activity ? entryState((Activity) context) : null;
            if (state != null && state[1] != 1 && state[0] == 1) {
                return (Button) candidate;
            }
        } catch (Throwable ignored) {
        }
        return button;
    }

    static String currentLine(Context context, String version) {
        return tr(context,
                "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u044B \u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0435 \u0444\u0430\u0439\u043B\u044B " + version,
                "\u0412\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E \u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u0456 \u0444\u0430\u0439\u043B\u0438 " + version,
                "Zainstalowane pliki " + version + " s\u0105 aktualne",
                "The installed files " + version + " are up to date");
    }

    /**
     * Clears the throttle so the next scan runs right away; the scan starts only for an activity
     * that is neither finishing nor destroyed.
     */
    static void rescan(Activity activity) {
        again = true;
        scanned = false;
        scannedAt = 0L;
        try {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                scan(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls the activity's own render(); this is skipped once the activity is finishing or
     * destroyed, since a scan can finish after the user has left.
     */
    private static void redraw(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            call(activity, activity.getClass(), "render", new Class<?>[0]);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Saves the version (null stored as "") and the current wall time, then marks the scan fresh.
     * That suppresses rescans for SCAN_MS and lets hint show the updated-on line, because the
     * stored label now equals label.
     */
    public static void updated(Context context, String version) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("label", version == null ? "" : version)
                    .putLong("at", System.currentTimeMillis())
                    .apply();
            label = version;
            scanned = true;
            scannedAt = SystemClock.elapsedRealtime();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the files-updated message with today's date. The positive button calls
     * ShareActivity.openNavigation and then finishes the activity, cancelling finishes it, and any
     * failure while building the dialog also finishes it.
     */
    public static void updatedDialog(final Activity activity, String version) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (version == null) {
                // A null version becomes "" so the message and the stored label never contain the
                // text null.
                version = "";
            }
            updated(activity, version);
            AlertDialog dialog = DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(updatedLine(activity, version, System.currentTimeMillis()))
                    .setPositiveButton(tr(activity,
                            "\u041E\u0442\u043A\u0440\u044B\u0442\u044C iGO",
                            "\u0412\u0456\u0434\u043A\u0440\u0438\u0442\u0438 iGO",
                            "Otw\u00F3rz iGO",
                            "Open iGO"),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Class<?> share = Class.forName("com.dratavio.share.plus.ShareActivity", true,
                                        activity.getClassLoader());
                                call(null, share, "openNavigation", new Class<?>[] { Activity.class }, activity);
                            } catch (Throwable ignored) {
                            }
                            activity.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    }));
            // Restyles the positive button of the dialog returned by DialogStyle.show.
            mainAction(activity, dialog);
        } catch (Throwable ignored) {
            try {
                activity.finish();
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Turns the positive button into the one centred main action: white bold text without all
     * caps, at least 190 dp wide. Its bar is centred, and every child of the bar that is not a
     * Button is hidden, so spacers no longer push it aside; DialogStyle.apply then runs on the
     * dialog.
     */
    public static void mainAction(Context context, AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (action == null) {
                return;
            }
            action.setTextColor(0xFFFFFFFF);
            action.setAllCaps(false);
            action.setTypeface(null, Typeface.BOLD);
            // Both setters are called because TextView's setMinWidth and View's setMinimumWidth
            // set separate limits.
            action.setMinWidth(toPixels(context, 190));
            action.setMinimumWidth(toPixels(context, 190));
            if (action.getParent() instanceof LinearLayout) {
                LinearLayout bar = (LinearLayout) action.getParent();
                bar.setGravity(Gravity.CENTER);
                for (int i = 0; i < bar.getChildCount(); i++) {
                    View child = bar.getChildAt(i);
                    if (child != action && !(child instanceof Button)) {
                        child.setVisibility(View.GONE);
                    }
                }
            }
            DialogStyle.apply(dialog);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A new SimpleDateFormat on each call, because instances are not thread-safe; Locale.ROOT
     * keeps the digits and separators the same whatever the device locale.
     */
    static String date(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(millis));
    }

    public static String updatedLine(Context context, String version, long at) {
        String date = date(at);
        return tr(context,
                "\u0424\u0430\u0439\u043B\u044B " + version + " \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u044B " + date,
                "\u0424\u0430\u0439\u043B\u0438 " + version + " \u043E\u043D\u043E\u0432\u043B\u0435\u043D\u043E " + date,
                "Pliki " + version + " zaktualizowano " + date,
                "Files " + version + " updated on " + date);
    }

    /**
     * True when the dratavio_map_update preferences hold a non-blank session_token; hint and the
     * button-order checks use this as a sign that payment happened.
     */
    private static boolean paid(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("dratavio_map_update", Context.MODE_PRIVATE);
            String token = prefs.getString("session_token", null);
            return token != null && !token.trim().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Priority: a paid token gives the payment-received line; no label gives null (no hint). When
     * the label equals the one saved by updated and the time is positive, the line gives that
     * update date; otherwise it is the plain installed-files line.
     */
    static String hint(Activity activity) {
        if (paid(activity)) {
            return tr(activity,
                    "\u041E\u043F\u043B\u0430\u0442\u0430 \u043F\u043E\u043B\u0443\u0447\u0435\u043D\u0430. \u0424\u0430\u0439\u043B\u044B \u0435\u0449\u0451 \u043D\u0435 \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u044B.",
                    "\u041E\u043F\u043B\u0430\u0442\u0443 \u043E\u0442\u0440\u0438\u043C\u0430\u043D\u043E. \u0424\u0430\u0439\u043B\u0438 \u0449\u0435 \u043D\u0435 \u043E\u043D\u043E\u0432\u043B\u0435\u043D\u043E.",
                    "P\u0142atno\u015B\u0107 otrzymana. Pliki nie zosta\u0142y jeszcze zaktualizowane.",
                    "Payment received. The files are not updated yet.");
        }
        String version = label;
        if (version == null) {
            return null;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long at = prefs.getLong("at", 0L);
        if (at > 0L && version.equals(prefs.getString("label", ""))) {
            return updatedLine(activity, version, at);
        }
        return tr(activity,
                "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u044B \u0444\u0430\u0439\u043B\u044B " + version,
                "\u0412\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E \u0444\u0430\u0439\u043B\u0438 " + version,
                "Zainstalowane pliki: " + version,
                "Installed files: " + version);
    }

    /**
     * Finds the visible Button whose text equals the start label derived from t("resume"); null
     * when that text cannot be obtained or no button matches.
     */
    private static Button startButton(Activity activity, LinearLayout actions) {
        String state = appText(activity, "resume");
        if (state == null) {
            return null;
        }
        String label = startLabel(activity, state);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE
                    && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        return null;
    }

    /**
     * Low landscape means landscape with screenHeightDp under 480; order, even and the hint
     * padding all switch to more compact rules in that case.
     */
    private static boolean lowLandscape(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.screenHeightDp < 480;
    }

    /**
     * The case where both the start or kit button and the file-update button compete: there is a
     * start button and the session is not active.
     */
    private static boolean twoWays(Activity activity, Button start) {
        return start != null && !sessionActive(activity);
    }

    /**
     * Builds the wanted top-to-bottom sequence and lets place apply it. With the map button
     * leading, portrait gives paid, hint, apps, start; low landscape gives paid, apps, hint,
     * start; without apps they become paid, hint, start and paid, start, hint. Otherwise start
     * comes first, followed by paid, hint and apps when twoWays holds. The guide follows, and when
     * twoWays fails, paid, hint and apps go after the guide.
     */
    public static void order(Activity activity, LinearLayout actions) {
        try {
            Button start = startButton(activity, actions);
            View guide = actions.findViewWithTag(TAG_GUIDE);
            View paid = actions.findViewWithTag(TAG_MAP);
            View hint = actions.findViewWithTag(TAG_HINT);
            List<View> ordered = new ArrayList<View>();
            // The map button leads only in the two-way case, and only when there is something to
            // update: a known version, a found folder or a payment token.
            boolean map = twoWays(activity, start) && paid != null
                    && (known() != null || hasFolder || paid(activity));
            boolean landscape = lowLandscape(activity) && paid != null && paid.getVisibility() == View.VISIBLE;
            View apps = actions.findViewWithTag(TAG_APPS);
            // The apps view is dropped unless it is a visible direct child, because place gives up
            // on the whole reorder if any listed view has another parent.
            if (apps != null && (apps.getParent() != actions || apps.getVisibility() != View.VISIBLE)) {
                apps = null;
            }
            if (map) {
                ordered.add(paid);
                if (apps != null) {
                    if (hint != null && !landscape) {
                        ordered.add(hint);
                    }
                    ordered.add(apps);
                    if (hint != null && landscape) {
                        ordered.add(hint);
                    }
                    ordered.add(start);
                } else {
                    if (hint != null && !landscape) {
                        ordered.add(hint);
                    }
                    ordered.add(start);
                    if (hint != null && landscape) {
                        ordered.add(hint);
                    }
                }
            } else {
                if (start != null) {
                    ordered.add(start);
                }
                if (twoWays(activity, start)) {
                    if (paid != null) {
                        ordered.add(paid);
                    }
                    if (hint != null) {
                        ordered.add(hint);
                    }
                    if (apps != null) {
                        ordered.add(apps);
                    }
                }
            }
            if (guide != null) {
                ordered.add(guide);
            }
            if (!twoWays(activity, start) && paid != null) {
                ordered.add(paid);
                if (hint != null) {
                    ordered.add(hint);
                }
            }
            if (!twoWays(activity, start) && apps != null) {
                ordered.add(apps);
            }
            // Each view appears at most once in the list, since the map branch and the branches
            // after the guide require opposite values of twoWays.
            place(actions, ordered);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves the layout alone if any view is not a direct child, or if the views already sit in
     * the wanted order in one contiguous run. Otherwise it removes them all and reinserts them
     * starting at the smallest index they used to hold. Children [A, start, paid, hint] with order
     * [paid, hint, start] give firstIndex 1; after removal [A], insertion at 1 yields [A, paid,
     * hint, start].
     */
    private static void place(LinearLayout actions, List<View> ordered) {
        int firstIndex = Integer.MAX_VALUE;
        for (View child : ordered) {
            if (child.getParent() != actions) {
                return;
            }
            firstIndex = Math.min(firstIndex, actions.indexOfChild(child));
        }
        boolean already = true;
        for (int i = 0; i < ordered.size(); i++) {
            if (actions.indexOfChild(ordered.get(i)) != firstIndex + i) {
                already = false;
            }
        }
        // An empty list ends here, because the first loop leaves firstIndex at Integer.MAX_VALUE.
        if (already || ordered.isEmpty()) {
            return;
        }
        for (View child : ordered) {
            actions.removeView(child);
        }
        // Clamped because removing the views can leave fewer children than firstIndex.
        int at = Math.min(firstIndex, actions.getChildCount());
        for (int i = 0; i < ordered.size(); i++) {
            actions.addView(ordered.get(i), at + i);
        }
    }

    /**
     * Puts the map button first when it is second, the host is an activity without an active
     * session, and there is a version, a folder or a payment. The swap is done on a clone, so the
     * caller's array is left unchanged.
     */
    public static Button[] pulseOrder(Object host, Button[] buttons) {
        try {
            if (buttons != null && buttons.length >= 2 && TAG_MAP.equals(buttons[1].getTag())
                    && host instanceof Activity && !sessionActive((Activity) host)
                    && (label != null || hasFolder || paid((Activity) host))) {
                Button[] swapped = buttons.clone();
                swapped[0] = buttons[1];
                swapped[1] = buttons[0];
                return swapped;
            }
        } catch (Throwable ignored) {
        }
        return buttons;
    }

    /**
     * When the session is not active, the navigation folder and version are still unknown, and one
     * of the first two targets is the map button, ActionPulse is attached to those two with its
     * own fixed delays (4000 and 1500 ms) and two repeats each, ignoring the caller's values. In
     * every other case, or if that fails, PressFeedback.mainPulse gets the original arguments.
     */
    public static void pulse(Object host, boolean fullscreen, Button[] targets, long[] delays, int[] repeats) {
        try {
            if (targets != null && targets.length >= 2 && targets[0] != null && targets[1] != null
                    && host instanceof Activity && !sessionActive((Activity) host)
                    && !navigationWorks((Activity) host)
                    && (TAG_MAP.equals(targets[0].getTag()) || TAG_MAP.equals(targets[1].getTag()))) {
                Class<?> actionPulse = Class.forName("com.dratavio.plus.ui.ActionPulse", true,
                        ((Activity) host).getClassLoader());
                actionPulse.getMethod("attach", Object.class, boolean.class, Button[].class, long[].class, int[].class)
                        .invoke(null, host, fullscreen, new Button[] { targets[0], targets[1] },
                                new long[] { 4000L, 1500L }, new int[] { 2, 2 });
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Class.forName without a loader resolves through this class's own loader.
            Class<?> feedback = Class.forName("com.dratavio.share.plus.PressFeedback");
            Method pulse = feedback.getMethod("mainPulse", Object.class, boolean.class, Button[].class, long[].class,
                    int[].class);
            pulse.invoke(null, host, fullscreen, targets, delays, repeats);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static void own(Button button) throws Exception {
        if (ownedMap == null) {
            Class<?> screen = Class.forName("com.dratavio.plus.look.CodeScreen");
            Field field = screen.getDeclaredField("OWNED");
            field.setAccessible(true);
            ownedMap = (Map<Object, Object>) field.get(null);
        }
        if (!ownedMap.containsKey(button)) {
            ownedMap.put(button, Boolean.TRUE);
        }
    }

    /**
     * Scales dp by display density and rounds; 190 dp at density 2.75 is 522.5, which Math.round
     * makes 523.
     */
    private static int toPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Detects whether the AbsoluteSizeSpan that even pinned is still on the text, since another
     * setText elsewhere would have removed it.
     */
    private static boolean sized(Button button) {
        CharSequence text = button.getText();
        return text instanceof android.text.Spanned && ((android.text.Spanned) text).getSpans(0, text.length(), AbsoluteSizeSpan.class).length > 0;
    }

    /**
     * Gives the buttons in a row one shared width, margin, text size and height. It returns early
     * while the layout or any button is not yet measured (width zero), so a later arrange call
     * finishes the work.
     */
    private static void even(Activity activity, LinearLayout actions, List<Button> row) throws Exception {
        if (row.size() < 2) {
            return;
        }
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        boolean narrow = lowLandscape(activity);
        int inner = actions.getWidth() - actions.getPaddingLeft() - actions.getPaddingRight();
        if (inner <= 0) {
            return;
        }
        if (!narrow) {
            // Outside low landscape every button gets the same width, the inner width capped at
            // 440 dp, plus 4 dp top and bottom margins. LayoutParams are replaced only when a
            // value differs, which avoids a new layout pass on each call.
            int share = Math.min(inner, toPixels(activity, 440.0f));
            int ring = toPixels(activity, 4.0f);
            for (Button button : row) {
                own(button);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                if (params.width != share || params.height != LinearLayout.LayoutParams.WRAP_CONTENT
                        || params.gravity != Gravity.CENTER_HORIZONTAL
                        || params.topMargin != ring || params.bottomMargin != ring) {
                    // The params are copied before editing, so the object the button currently
                    // holds is not changed in place.
                    params = new LinearLayout.LayoutParams(params);
                    params.width = share;
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.topMargin = ring;
                    params.bottomMargin = ring;
                    button.setLayoutParams(params);
                }
            }
        }
        // Searches from 18 sp down to 14 sp (16 to 12 in low landscape) in 0.5 sp steps, in
        // pixels. With scaledDensity 3 the range is 54 down to 42 px in steps of 1.5 px.
        float max = sp * (narrow ? 16.0f : 18.0f);
        float min = sp * (narrow ? 12.0f : 14.0f);
        float best = max;
        for (Button button : row) {
            if (button.getWidth() <= 0) {
                return;
            }
            Drawable[] icons = button.getCompoundDrawables();
            // Room is the button width minus its padding, minus the left and right compound icons
            // and their padding.
            int room = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
            if (icons[0] != null) {
                room -= icons[0].getBounds().width() + button.getCompoundDrawablePadding();
            }
            if (icons[2] != null) {
                room -= icons[2].getBounds().width() + button.getCompoundDrawablePadding();
            }
            android.text.TextPaint paint = new android.text.TextPaint(button.getPaint());
            String text = button.getText().toString();
            float size = max;
            paint.setTextSize(size);
            // Leaves 2 px of slack; the loop stops at the minimum even when the text still does
            // not fit.
            while (size > min && paint.measureText(text) > room - 2) {
                size -= 0.5f * sp;
                paint.setTextSize(size);
            }
            // Keeps the smallest size any button needed, so every button in the row shares one
            // size.
            if (size < best) {
                best = size;
            }
        }
        int value = Math.round(best);
        for (Button button : row) {
            Float applied = SIZED.get(button);
            // Skips buttons that already carry this size (within 0.5 px) and still have the span,
            // so setText is not called on every pass.
            if (applied != null && Math.abs(applied - value) <= 0.5f && sized(button)) {
                continue;
            }
            // Rebuilding from toString drops any other spans, and the size span uses pixels (dip
            // false), because value is a rounded pixel size.
            android.text.SpannableString pinned = new android.text.SpannableString(button.getText().toString());
            pinned.setSpan(new AbsoluteSizeSpan(value, false), 0, pinned.length(), 0);
            button.setText(pinned);
            SIZED.put(button, (float) value);
        }
        // In low landscape, buttons already wrapped to more than one line lose their font padding
        // and vertical padding so two lines fit in the short screen.
        if (narrow) {
            for (Button button : row) {
                if (button.getLayout() == null || button.getLineCount() <= 1) {
                    continue;
                }
                if (button.getIncludeFontPadding()) {
                    button.setIncludeFontPadding(false);
                }
                if (button.getPaddingTop() != 0 || button.getPaddingBottom() != 0) {
                    button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
                }
            }
        }
        // Elsewhere every button gets the same minimum height, the larger of 56 dp and the tallest
        // text layout plus padding, so the row lines up.
        if (!narrow) {
            int height = toPixels(activity, 56.0f);
            for (Button button : row) {
                if (button.getLayout() != null) {
                    int natural = button.getLayout().getHeight() + button.getPaddingTop() + button.getPaddingBottom();
                    if (natural > height) {
                        height = natural;
                    }
                }
            }
            for (Button button : row) {
                if (button.getMinHeight() != height) {
                    button.setMinHeight(height);
                    button.setMinimumHeight(height);
                }
            }
        }
    }

    /**
     * Calls Demo.run(activity) on each arrange. A missing class disables this for good; any other
     * failure is ignored and retried next time.
     */
    private static void trial(Activity activity) {
        if (noTrial) {
            return;
        }
        try {
            Class<?> demo = Class.forName("com.dratavio.plus.look.Demo", true, activity.getClassLoader());
            call(null, demo, "run", new Class<?>[] { Activity.class }, activity);
        } catch (ClassNotFoundException missing) {
            noTrial = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * null is stored as "", so mapVisible's comparison never sees null.
     */
    public static void screen(String name) {
        screenNow = name == null ? "" : name;
    }

    /**
     * On the COMPLETE screen the map button shows when the install is not completed, buttonMode or
     * availability is 1, or trialNewer is set. On other screens it shows unless the files are
     * known to be current, and it also shows if that check throws.
     */
    public static boolean mapVisible(boolean completed, int buttonMode, int availability) {
        if ("COMPLETE".equalsIgnoreCase(screenNow)) {
            return !completed || buttonMode == 1 || availability == 1 || trialNewer;
        }
        try {
            return !currentKnown(completed, buttonMode, availability);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static final String TAG_OPEN = "dratavio.home.open_igo";

    /**
     * Uses the installed app's icon for the fixed package, mutated so that later setBounds calls
     * do not change a drawable shared elsewhere, and falls back to the bundled asset image.
     * Returns null if both fail; the asset stream is closed in every case.
     */
    private static Drawable igoIcon(Context context) {
        try {
            Drawable installed = context.getPackageManager().getApplicationIcon("jp.pioneer.mbg.avicsync");
            if (installed != null) {
                return installed.mutate();
            }
        } catch (Throwable ignored) {
        }
        try {
            InputStream stream = context.getAssets().open("guide-v1/assets/dratavio_share_igo.png");
            try {
                return Drawable.createFromStream(stream, null);
            } finally {
                stream.close();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Works only for the activity class named MainActivity and only when PkgUpdater.igo returns an
     * intent. It finds the guide and close buttons by their localized texts, creates the open
     * button once, places it directly above the guide (or the close button when there is no
     * guide), styles it as the main action and the others as secondary ones, and adds its icon
     * once. Returns true only when all of this succeeds.
     */
    public static boolean completion(final Activity activity, LinearLayout actions) {
        try {
            if (activity == null || actions == null
                    || !"com.dratavio.plus.MainActivity".equals(activity.getClass().getName())) {
                return false;
            }
            if (PkgUpdater.igo(activity) == null) {
                return false;
            }
            // String.valueOf turns a null from t into the text "null" instead of throwing.
            String guideText = String.valueOf(call(activity, activity.getClass(), "t",
                    new Class<?>[] { String.class }, "open_guide"));
            String closeText = String.valueOf(call(activity, activity.getClass(), "t",
                    new Class<?>[] { String.class }, "close"));
            Button guide = null;
            Button close = null;
            for (int i = 0; i < actions.getChildCount(); i++) {
                View child = actions.getChildAt(i);
                if (!(child instanceof Button)) {
                    continue;
                }
                CharSequence text = ((Button) child).getText();
                if (guideText.contentEquals(text)) {
                    guide = (Button) child;
                } else if (closeText.contentEquals(text)) {
                    close = (Button) child;
                }
            }
            // The close button is required because the open button is placed relative to it when
            // no guide exists.
            if (close == null) {
                return false;
            }
            Button open = actions.findViewWithTag(TAG_OPEN) instanceof Button
                    ? (Button) actions.findViewWithTag(TAG_OPEN) : null;
            // The button is created only when no view with the open tag exists yet; its tag makes
            // later calls reuse it instead of adding another.
            if (open == null) {
                Object created = call(activity, activity.getClass(), "button",
                        new Class<?>[] { String.class, boolean.class, boolean.class, Runnable.class },
                        PkgUpdater.openWord(activity), true, true, new Runnable() {
                            public void run() {
                                try {
                                    Intent igo = PkgUpdater.igo(activity);
                                    if (igo != null) {
                                        activity.startActivity(igo);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                if (!(created instanceof Button)) {
                    return false;
                }
                open = (Button) created;
                open.setTag(TAG_OPEN);
            }
            View lower = guide == null ? close : guide;
            // Moves the open button only when it is not already just above the lower button. The
            // lower button's index is read after removal, so it is not one too high when the open
            // button was above it, and the original LayoutParams are kept.
            if (actions.indexOfChild(open) != actions.indexOfChild(lower) - 1) {
                ViewGroup.LayoutParams params = open.getLayoutParams();
                actions.removeView(open);
                actions.addView(open, actions.indexOfChild(lower), params);
            }
            Class<?> policy = Class.forName("com.dratavio.plus.ui.DratavioVisualPolicy", true, activity.getClassLoader());
            // The text colour serves as a marker that style has already run (white for the main
            // action, INK for the others), so styling is not repeated on every call.
            if (open.getCurrentTextColor() != Color.WHITE) {
                call(null, policy, "style", new Class<?>[] { Button.class, Activity.class, boolean.class }, open, activity, true);
            }
            call(null, policy, "centeredAction", new Class<?>[] { Activity.class, LinearLayout.class, Button.class, int.class },
                    activity, actions, open, 56);
            if (guide != null) {
                if (guide.getCurrentTextColor() != INK) {
                    call(null, policy, "style", new Class<?>[] { Button.class, Activity.class, boolean.class }, guide, activity, false);
                }
                call(null, policy, "centeredAction", new Class<?>[] { Activity.class, LinearLayout.class, Button.class, int.class },
                        activity, actions, guide, 56);
            }
            if (close.getCurrentTextColor() != INK) {
                call(null, policy, "style", new Class<?>[] { Button.class, Activity.class, boolean.class }, close, activity, false);
            }
            call(null, policy, "centeredAction", new Class<?>[] { Activity.class, LinearLayout.class, Button.class, int.class },
                    activity, actions, close, 56);
            if (guide != null) {
                Class<?> uiIcons = Class.forName("com.dratavio.share.plus.UiIcons", true, activity.getClassLoader());
                call(null, uiIcons, "button", new Class<?>[] { Button.class, String.class }, guide, "instruction");
            }
            // The button is marked even when no icon could be loaded, so the icon lookup runs only
            // once per button.
            if (!ICONED.containsKey(open)) {
                Drawable icon = igoIcon(activity);
                if (icon != null) {
                    // A 32 dp square icon with 12 dp padding to the text.
                    int px = toPixels(activity, 32.0f);
                    icon.setBounds(0, 0, px, px);
                    icon(open, icon);
                    open.setCompoundDrawablePadding(toPixels(activity, 12.0f));
                }
                ICONED.put(open, Boolean.TRUE);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static final String TAG_HINT = "dratavio.home.files_hint";

    private static final String TAG_APPS = "dratavio.software.updates";

    /**
     * Runs on each render. The Reinstall and consent ticks run on every screen; off START, any
     * hint line is removed and nothing else happens. On START it starts the background scan, the
     * demo hook and the folder tick, adds the kit button when needed, styles the start button
     * once, decides whether the map button and its hint line show, then reorders the buttons and
     * evens their sizes.
     */
    public static void arrange(Activity activity, LinearLayout actions, String screen) {
        try {
            if (activity == null || actions == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Reinstall.tick(activity, screen);
            consentTick(activity);
            View hint = actions.findViewWithTag(TAG_HINT);
            if (!"START".equalsIgnoreCase(screen)) {
                if (hint != null) {
                    actions.removeView(hint);
                }
                return;
            }
            // The scan is asynchronous, so this pass uses cached values; a changed result triggers
            // render, which calls back in with new values.
            scan(activity);
            trial(activity);
            FolderBack.tick(activity, screen);
            kitOnInstalled(activity, actions);
            Button start = startButton(activity, actions);
            // The start button is styled and given its icon only once, tracked in WHITE.
            if (twoWays(activity, start) && !WHITE.containsKey(start)) {
                Class<?> policy = Class.forName("com.dratavio.plus.ui.DratavioVisualPolicy", true,
                        activity.getClassLoader());
                call(null, policy, "style", new Class<?>[] { Button.class, Activity.class, boolean.class },
                        start, activity, false);
                Class<?> uiIcons = Class.forName("com.dratavio.share.plus.UiIcons", true, activity.getClassLoader());
                call(null, uiIcons, "button", new Class<?>[] { Button.class, String.class }, start, "set");
                WHITE.put(start, Boolean.TRUE);
            }
            View paid = actions.findViewWithTag(TAG_MAP);
            loadCurrent(activity);
            // Entry state is only read when a map button exists; without one, state stays null and
            // no current-version bookkeeping happens.
            int[] state = paid == null ? null : entryState(activity);
            boolean completed = completedInApp(activity);
            // Only a real entry state, not a trial override, updates the remembered version:
            // availability 2 stores the known version with the current time, availability 1 clears
            // it, and other values leave it as it is.
            if (state != null && known() != null && trialCurrent == null) {
                if (state[0] == 2) {
                    rememberCurrent(activity, known());
                } else if (state[0] == 1) {
                    rememberCurrent(activity, null);
                }
            }
            boolean current = state != null && currentKnown(completed, state[1], state[0]);
            if (paid != null) {
                // Visibility changes only when entry state is known, so without it the button
                // keeps the visibility it already had.
                int shown = current ? View.GONE : View.VISIBLE;
                if (state != null && paid.getVisibility() != shown) {
                    paid.setVisibility(shown);
                }
            }
            // The up-to-date line takes priority; otherwise the hint appears only under a visible
            // map button, and a null line removes any existing hint view.
            String line = current ? currentLine(activity, known())
                    : (paid == null || paid.getVisibility() != View.VISIBLE ? null : hint(activity));
            if (line == null) {
                if (hint != null) {
                    actions.removeView(hint);
                }
            } else {
                TextView view = hint instanceof TextView ? (TextView) hint : null;
                // The hint view is created once, tagged so later passes find it, and added at the
                // end; order then moves it into place.
                if (view == null) {
                    view = new TextView(activity);
                    view.setTag(TAG_HINT);
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                    view.setIncludeFontPadding(false);
                    actions.addView(view, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (current) {
                    // A check mark and two spaces are prepended; the later spans colour that first
                    // character green and make it bold.
                    line = "\u2713  " + line;
                }
                int sizeSp;
                if (current) {
                    // Shrinks the up-to-date line from 16 sp toward 13 sp until it fits with 6 dp
                    // to spare, and 13 sp is used without measuring. With scaledDensity 3 and a
                    // fit of 900 px (limit 882), a width of 960 at 48 px and 900 at 45 px both
                    // fail, and 840 at 42 px fits, giving 14 sp.
                    int fit = actions.getWidth() - actions.getPaddingLeft() - actions.getPaddingRight();
                    if (fit <= 0) {
                        // Before the actions layout is measured, the screen width minus 40 dp
                        // stands in as the width to fit.
                        fit = activity.getResources().getDisplayMetrics().widthPixels - toPixels(activity, 40.0f);
                    }
                    float sp = activity.getResources().getDisplayMetrics().scaledDensity;
                    android.text.TextPaint paint = new android.text.TextPaint(view.getPaint());
                    sizeSp = 16;
                    for (; sizeSp > 13; sizeSp--) {
                        paint.setTextSize(sizeSp * sp);
                        if (paint.measureText(line) <= fit - toPixels(activity, 6.0f)) {
                            break;
                        }
                    }
                } else {
                    sizeSp = 14;
                }
                Integer applied = HINT_SP.get(view);
                // The spans are rebuilt only when the text or the size has changed; the size span
                // is set in pixels from sizeSp scaled by the device font scale, as it was measured.
                if (!line.contentEquals(view.getText()) || applied == null || applied != sizeSp) {
                    HINT_SP.put(view, sizeSp);
                    android.text.SpannableString styled = new android.text.SpannableString(line);
                    styled.setSpan(new AbsoluteSizeSpan(Math.round(sizeSp
                            * activity.getResources().getDisplayMetrics().scaledDensity), false), 0, styled.length(), 0);
                    styled.setSpan(new ForegroundColorSpan(INK), 0, styled.length(), 0);
                    if (current) {
                        styled.setSpan(new ForegroundColorSpan(0xFF1E8E3E), 0, 1, 0);
                        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
                    }
                    view.setText(styled);
                }
                // Only the up-to-date line gets vertical padding: 8 dp, or 2 dp in low landscape.
                int vertical = current ? toPixels(activity, lowLandscape(activity) ? 2.0f : 8.0f) : 0;
                if (view.getPaddingTop() != vertical || view.getPaddingBottom() != vertical) {
                    view.setPadding(0, vertical, 0, vertical);
                }
                if (view.getGravity() != Gravity.CENTER_HORIZONTAL) {
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
            // Runs after the hint is added or removed, because a new hint view starts at the end
            // of the layout.
            order(activity, actions);
            // Only the two-way layout evens the buttons: the start button plus whichever of map,
            // guide and apps are visible; the apps view must also be a direct child.
            if (twoWays(activity, start)) {
                List<Button> shared = new ArrayList<Button>();
                shared.add(start);
                if (paid instanceof Button && paid.getVisibility() == View.VISIBLE) {
                    shared.add((Button) paid);
                }
                View guide = actions.findViewWithTag(TAG_GUIDE);
                if (guide instanceof Button && guide.getVisibility() == View.VISIBLE) {
                    shared.add((Button) guide);
                }
                View apps = actions.findViewWithTag(TAG_APPS);
                if (apps instanceof Button && apps.getParent() == actions && apps.getVisibility() == View.VISIBLE) {
                    shared.add((Button) apps);
                }
                even(activity, actions, shared);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Puts a transparent drawable with the same bounds on the right to balance the left icon, so
     * text centred between them stays centred on the button.
     */
    public static void icon(Button button, Drawable left) {
        android.graphics.drawable.ColorDrawable gap = new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT);
        gap.setBounds(left.getBounds());
        button.setCompoundDrawables(left, null, gap, null);
    }

    static final String TAG_KIT = "dratavio.home.kit_installed";

    /**
     * Calls HomeRules.completed through getDeclaredMethod; only Boolean.TRUE counts, and any
     * failure gives false.
     */
    static boolean installed(Activity activity) {
        try {
            Class<?> rules = Class.forName("com.dratavio.share.plus.HomeRules", true, activity.getClassLoader());
            return Boolean.TRUE.equals(call(null, rules, "completed", new Class<?>[] { Activity.class }, activity));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds a kit button, once, to MainActivity when the kit is installed and no start button
     * exists; tapping it opens installedDialog. The tag stops it from being added a second time.
     */
    private static void kitOnInstalled(final Activity activity, LinearLayout actions) {
        try {
            if (!"com.dratavio.plus.MainActivity".equals(activity.getClass().getName())) {
                return;
            }
            if (!installed(activity) || actions.findViewWithTag(TAG_KIT) != null
                    || startButton(activity, actions) != null) {
                return;
            }
            Object extra = call(activity, activity.getClass(), "button",
                    new Class<?>[] { String.class, boolean.class, boolean.class, Runnable.class },
                    kitText(activity), false, true, new Runnable() {
                        public void run() {
                            installedDialog(activity);
                        }
                    });
            if (extra instanceof Button) {
                ((Button) extra).setTag(TAG_KIT);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Buy leads to Reinstall.buy and the neutral button to Reinstall.enterCode.
     */
    public static void installedDialog(final Activity activity) {
        kitDialog(activity, new Runnable() {
            public void run() {
                Reinstall.buy(activity);
            }
        }, new Runnable() {
            public void run() {
                Reinstall.enterCode(activity);
            }
        });
    }

    /**
     * Shows the already-installed message with Buy, Enter code and Back; Back only closes the
     * dialog. The enter-code button is reshaped by wideAction right away, again after the pending
     * main-loop work, and again after 220 ms, so the shape is reapplied after later layout passes;
     * wideAction changes only what differs.
     */
    private static void kitDialog(final Activity activity, final Runnable buy, final Runnable enter) {
        try {
            String body = tr(activity,
                    "\u041A\u043E\u043C\u043F\u043B\u0435\u043A\u0442 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C \u043D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D.\n\n"
                            + "\u041F\u043E\u0432\u0442\u043E\u0440\u043D\u0430\u044F \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043A\u0430 \u0432\u043E\u0437\u043C\u043E\u0436\u043D\u0430 \u0442\u043E\u043B\u044C\u043A\u043E \u0441 \u043D\u043E\u0432\u044B\u043C \u043A\u043E\u0434\u043E\u043C \u0434\u043E\u0441\u0442\u0443\u043F\u0430.",
                    "\u041A\u043E\u043C\u043F\u043B\u0435\u043A\u0442 \u043F\u0440\u043E\u0433\u0440\u0430\u043C \u043D\u0430 \u043F\u0440\u0438\u0441\u0442\u0440\u043E\u0457 \u0432\u0436\u0435 \u0432\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E.\n\n"
                            + "\u041F\u043E\u0432\u0442\u043E\u0440\u043D\u0435 \u0432\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u043C\u043E\u0436\u043B\u0438\u0432\u0435 \u043B\u0438\u0448\u0435 \u0437 \u043D\u043E\u0432\u0438\u043C \u043A\u043E\u0434\u043E\u043C \u0434\u043E\u0441\u0442\u0443\u043F\u0443.",
                    "Pakiet oprogramowania jest ju\u017C zainstalowany na urz\u0105dzeniu.\n\n"
                            + "Ponowna instalacja jest mo\u017Cliwa tylko z nowym kodem dost\u0119pu.",
                    "The software package is already installed on the device.\n\n"
                            + "It can be installed again only with a new access code.");
            String enterLabel = tr(activity,
                    "\u0412\u0432\u0435\u0441\u0442\u0438 \u043A\u043E\u0434 \u0434\u043E\u0441\u0442\u0443\u043F\u0430",
                    "\u0412\u0432\u0435\u0441\u0442\u0438 \u043A\u043E\u0434 \u0434\u043E\u0441\u0442\u0443\u043F\u0443",
                    "Wpisz kod dost\u0119pu",
                    "Enter the access code");
            final AlertDialog dialog = DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(body)
                    .setPositiveButton(tr(activity, "\u041A\u0443\u043F\u0438\u0442\u044C", "\u041A\u0443\u043F\u0438\u0442\u0438", "Kup", "Buy"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    buy.run();
                                }
                            })
                    .setNeutralButton(enterLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            enter.run();
                        }
                    })
                    .setNegativeButton(tr(activity, "\u041D\u0430\u0437\u0430\u0434", "\u041D\u0430\u0437\u0430\u0434", "Wstecz", "Back"),
                            null));
            final Runnable wide = new Runnable() {
                public void run() {
                    wideAction(activity, dialog, enterLabel);
                }
            };
            wide.run();
            UI.post(wide);
            UI.postDelayed(wide, 220L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes the neutral button full width and 58 dp high, with two lines: the label at 15 dp and a
     * grey 12 dp code pattern under it. Nothing happens unless the dialog is showing and the
     * button sits in a LinearLayout.
     */
    private static void wideAction(Activity activity, AlertDialog dialog, String enterLabel) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutral == null || !(neutral.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                return;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) neutral.getLayoutParams();
            int height = toPixels(activity, 58.0f);
            if (params.width != LinearLayout.LayoutParams.MATCH_PARENT || params.height != height) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = height;
                neutral.setLayoutParams(params);
            }
            android.text.SpannableString both = new android.text.SpannableString(
                    enterLabel + "\nXXXX-XXXX-XXXX");
            // The second span starts at the label length plus one to skip the newline; a label of
            // 21 characters puts the pattern spans from 22 to the end.
            both.setSpan(new AbsoluteSizeSpan(15, true), 0, enterLabel.length(), 0);
            both.setSpan(new AbsoluteSizeSpan(12, true), enterLabel.length() + 1, both.length(), 0);
            both.setSpan(new ForegroundColorSpan(0xFF7C8FA6), enterLabel.length() + 1, both.length(), 0);
            both.setSpan(new StyleSpan(Typeface.NORMAL), enterLabel.length() + 1, both.length(), 0);
            // Auto-size is turned off so that the fixed sizes in the spans apply.
            neutral.setAutoSizeTextTypeWithDefaults(Button.AUTO_SIZE_TEXT_TYPE_NONE);
            neutral.setSingleLine(false);
            neutral.setMaxLines(2);
            // Text is set only when the plain text differs, so the repeated runs from kitDialog do
            // not reset it.
            if (!both.toString().contentEquals(neutral.getText())) {
                neutral.setText(both);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the controller's activity, purpose and card fields. The shown mark is cleared first,
     * so privacyShown is false for any purpose that does not start with "purchase:". For a
     * purchase card it inserts, once, a privacy note in which the policy phrase links to
     * RegulationsActivity.open, then marks the activity as shown.
     */
    public static void consentCard(Object controller) {
        try {
            Field activityField = controller.getClass().getDeclaredField("activity");
            activityField.setAccessible(true);
            final Activity activity = (Activity) activityField.get(controller);
            PRIVACY_SHOWN.remove(activity);
            Field purposeField = controller.getClass().getDeclaredField("purpose");
            purposeField.setAccessible(true);
            String purpose = (String) purposeField.get(controller);
            if (purpose == null || !purpose.startsWith("purchase:")) {
                return;
            }
            Field cardField = controller.getClass().getDeclaredField("card");
            cardField.setAccessible(true);
            LinearLayout card = (LinearLayout) cardField.get(controller);
            if (card == null) {
                return;
            }
            if (card.findViewWithTag(TAG_PRIVACY) == null) {
                String text = (String) call(null,
                        Class.forName("com.dratavio.plus.ui.ConsentTexts", true, activity.getClassLoader()),
                        "get", new Class<?>[] { Context.class, String.class }, activity, "privacy");
                // A blank privacy text adds no note and leaves the activity unmarked.
                if (text == null || text.trim().isEmpty()) {
                    return;
                }
                android.text.SpannableString link = new android.text.SpannableString(text);
                // The policy phrase in each of the four languages; only the first one found in the
                // text becomes a link.
                String[] markers = { "\u041F\u043E\u043B\u0438\u0442\u0438\u043A\u0435 \u043A\u043E\u043D\u0444\u0438\u0434\u0435\u043D\u0446\u0438\u0430\u043B\u044C\u043D\u043E\u0441\u0442\u0438",
                        "\u041F\u043E\u043B\u0456\u0442\u0438\u0446\u0456 \u043A\u043E\u043D\u0444\u0456\u0434\u0435\u043D\u0446\u0456\u0439\u043D\u043E\u0441\u0442\u0456",
                        "Polityce prywatno\u015Bci",
                        "Privacy Policy" };
                for (String marker : markers) {
                    int at = text.indexOf(marker);
                    if (at >= 0) {
                        link.setSpan(new ClickableSpan() {
                            public void onClick(View widget) {
                                try {
                                    Class<?> regulations = Class.forName("com.dratavio.plus.ui.RegulationsActivity",
                                            true, activity.getClassLoader());
                                    call(null, regulations, "open", new Class<?>[] { Activity.class }, activity);
                                } catch (Throwable ignored) {
                                }
                            }

                            public void updateDrawState(android.text.TextPaint paint) {
                                paint.setColor(0xFF2271B1);
                                paint.setUnderlineText(true);
                            }
                        }, at, at + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
                TextView note = new TextView(activity);
                note.setTag(TAG_PRIVACY);
                note.setText(link);
                note.setTextSize(14.0f);
                note.setTextColor(INK);
                note.setIncludeFontPadding(false);
                note.setGravity(Gravity.CENTER);
                note.setLineHeight(toPixels(activity, 18.0f));
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                note.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                noteParams.topMargin = toPixels(activity, 8.0f);
                // Inserted at index 2, or at the end when the card has fewer than two children.
                card.addView(note, Math.min(2, card.getChildCount()), noteParams);
            }
            PRIVACY_SHOWN.put(activity, Boolean.TRUE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads and clears the mark in one step, so it returns true at most once after each
     * consentCard call.
     */
    public static boolean privacyShown(Activity activity) {
        try {
            if (activity == null) {
                return false;
            }
            return PRIVACY_SHOWN.remove(activity) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads a field declared on the owner's exact class, ignoring access modifiers.
     */
    private static Object member(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Restores saved alpha only for views still at 0, so a view another part of the app has made
     * visible again keeps its alpha. Both maps are copied before iterating, and each suppressed
     * brand drawable is reset and redrawn together with its view.
     */
    private static void uncoverAll() {
        for (Map.Entry<View, Float> entry : new ArrayList<Map.Entry<View, Float>>(COVERED.entrySet())) {
            View view = entry.getKey();
            if (view != null && view.getAlpha() == 0f) {
                view.setAlpha(entry.getValue() == null ? 1f : entry.getValue());
            }
        }
        COVERED.clear();
        for (Map.Entry<Drawable, View> entry : new ArrayList<Map.Entry<Drawable, View>>(BRANDS.entrySet())) {
            try {
                Field suppressed = entry.getKey().getClass().getDeclaredField("suppressed");
                suppressed.setAccessible(true);
                suppressed.setBoolean(entry.getKey(), false);
                entry.getKey().invalidateSelf();
                if (entry.getValue() != null) {
                    entry.getValue().invalidate();
                }
            } catch (Throwable ignored) {
            }
        }
        BRANDS.clear();
    }

    // Suppresses brand foregrounds that overlap the consent card (all of them when forced).
    private static void brand(View view, Rect card, boolean force) {
        try {
            // Only foregrounds whose class name ends in BrandForeground are handled. The member
            // drawable is chosen by orientation, its bounds are moved to screen coordinates with
            // the view's location, and an empty bounds rectangle never counts as under the card.
            Drawable fore = view.getForeground();
            if (fore != null && fore.getClass().getName().endsWith("BrandForeground")) {
                Field suppressed = fore.getClass().getDeclaredField("suppressed");
                suppressed.setAccessible(true);
                if (!suppressed.getBoolean(fore)) {
                    Object field = member(fore,
                            view.getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_LANDSCAPE ? "horizontal" : "vertical");
                    Rect bounds = ((Drawable) field).getBounds();
                    int[] loc = new int[2];
                    view.getLocationOnScreen(loc);
                    boolean under = !bounds.isEmpty() && Rect.intersects(
                            new Rect(loc[0] + bounds.left, loc[1] + bounds.top,
                                    loc[0] + bounds.right, loc[1] + bounds.bottom), card);
                    if (force || under) {
                        suppressed.setBoolean(fore, true);
                        fore.invalidateSelf();
                        view.invalidate();
                        BRANDS.put(fore, view);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Children are visited whether or not this view had a brand foreground.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                brand(group.getChildAt(i), card, force);
            }
        }
    }

    /**
     * Restores everything cover and brand changed; the controller argument is not used.
     */
    public static void consentUncover(Object controller) {
        try {
            uncoverAll();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the covering from scratch: it computes the card's screen rectangle from its
     * FrameLayout margins plus the root's screen origin, widened by 6 dp above and below. It
     * covers every root child except the overlay, then suppresses brand drawables under the card,
     * or all of them once anything was covered.
     */
    public static void consentCover(Object controller) {
        try {
            uncoverAll();
            Object host = member(controller, "host");
            Object overlay = member(controller, "overlay");
            Object card = member(controller, "card");
            if (!(host instanceof ViewGroup) || !(overlay instanceof View) || !(card instanceof View)) {
                return;
            }
            ViewGroup root = (ViewGroup) host;
            View sheet = (View) overlay;
            View paper = (View) card;
            if (sheet.getParent() != root || paper.getVisibility() != View.VISIBLE) {
                return;
            }
            if (!(paper.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                return;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) paper.getLayoutParams();
            // Only fixed sizes work; MATCH_PARENT and WRAP_CONTENT are negative and end the call.
            if (lp.width <= 0 || lp.height <= 0 || root.getHeight() <= 0) {
                return;
            }
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            // With origin (0, 100), margins 40 and 300, a 1000 × 600 card and density 3, slack is
            // 18 and the rectangle runs from (40, 382) to (1040, 1018).
            int slack = Math.round(6f * root.getResources().getDisplayMetrics().density);
            Rect dialog = new Rect(origin[0] + lp.leftMargin, origin[1] + lp.topMargin - slack,
                    origin[0] + lp.leftMargin + lp.width, origin[1] + lp.topMargin + lp.height + slack);
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child == sheet) {
                    continue;
                }
                cover(child, dialog, root.getHeight());
            }
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child != sheet) {
                    brand(child, dialog, !COVERED.isEmpty());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Hides views under the consent card, descending into transparent or tall containers.
    private static void cover(View view, Rect card, int screenH) {
        // Invisible or unmeasured views, and views that do not meet the card rectangle, are left
        // alone.
        if (view == null || view.getVisibility() != View.VISIBLE
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        if (!Rect.intersects(new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight()), card)) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A group with no background, or at least 2/5 of the root height tall (800 px for a
            // root of 2000), is treated as structure and searched deeper instead of being hidden
            // whole; a group tagged as the header is always hidden whole.
            boolean structural = group.getBackground() == null || group.getHeight() >= screenH * 2 / 5;
            if (structural && !"dratavio.visual.header".equals(group.getTag())) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    cover(group.getChildAt(i), card, screenH);
                }
                return;
            }
        }
        // The alpha is recorded only when it is not already 0, so uncoverAll brings back the real
        // previous value.
        if (view.getAlpha() != 0f) {
            COVERED.put(view, view.getAlpha());
            view.setAlpha(0f);
        }
    }

    /**
     * Looks up this activity in ConsentController's static ACTIVE map: an open controller
     * re-covers the screen, and when none is open any leftover covering is undone.
     */
    private static void consentTick(Activity activity) {
        try {
            Class<?> controllerClass = Class.forName("com.dratavio.plus.ui.ConsentController", true, activity.getClassLoader());
            Field activeField = controllerClass.getDeclaredField("ACTIVE");
            activeField.setAccessible(true);
            Object controller = ((Map<?, ?>) activeField.get(null)).get(activity);
            if (controller != null) {
                consentCover(controller);
            } else if (!COVERED.isEmpty()) {
                uncoverAll();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets Accept-Language from Texts.language for the ru, uk, pl, en or de codes only; other
     * codes add no header. The context comes from TermsAcceptanceStore.context(), or else from
     * ActivityThread.currentApplication through reflection, and every failure is ignored. The
     * connection must not be connected yet, since setRequestProperty throws afterwards.
     */
    public static void requestLanguage(java.net.HttpURLConnection connection) {
        try {
            Context context = null;
            try {
                context = (Context) call(null,
                        Class.forName("com.dratavio.plus.ui.TermsAcceptanceStore"), "context",
                        new Class<?>[0]);
            } catch (Throwable ignored) {
            }
            // The instanceof test also covers a null context.
            if (!(context instanceof Context)) {
                Class<?> thread = Class.forName("android.app.ActivityThread");
                Object application = thread.getMethod("currentApplication").invoke(null);
                context = application instanceof Context ? (Context) application : null;
            }
            if (context != null) {
                String lang = Texts.language(context);
                if (lang != null && lang.matches("ru|uk|pl|en|de")) {
                    connection.setRequestProperty("Accept-Language", lang);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static String noFolder(Context context) {
        return tr(context,
                "\u041F\u0430\u043F\u043A\u0430 iGO \u043D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 \u043D\u0435 "
                        + "\u043D\u0430\u0439\u0434\u0435\u043D\u0430.\n\n\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 "
                        + "\u0444\u0430\u0439\u043B\u043E\u0432 \u043D\u0435\u0432\u043E\u0437\u043C\u043E\u0436\u043D\u043E. "
                        + "\u0421\u043D\u0430\u0447\u0430\u043B\u0430 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u0435 "
                        + "\u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C.",
                "\u041F\u0430\u043F\u043A\u0443 iGO \u043D\u0430 \u043F\u0440\u0438\u0441\u0442\u0440\u043E\u0457 \u043D\u0435 "
                        + "\u0437\u043D\u0430\u0439\u0434\u0435\u043D\u043E.\n\n"
                        + "\u041E\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u0444\u0430\u0439\u043B\u0456\u0432 \u043D\u0435\u043C\u043E\u0436\u043B\u0438\u0432\u0435. "
                        + "\u0421\u043F\u043E\u0447\u0430\u0442\u043A\u0443 \u0432\u0441\u0442\u0430\u043D\u043E\u0432\u0456\u0442\u044C "
                        + "\u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442 \u043F\u0440\u043E\u0433\u0440\u0430\u043C.",
                "Nie znaleziono folderu iGO na urz\u0105dzeniu.\n\nAktualizacja plik\u00F3w jest niemo\u017Cliwa. "
                        + "Najpierw zainstaluj pakiet oprogramowania.",
                "The iGO folder was not found on the device.\n\nThe files cannot be updated. "
                        + "Install the software package first.");
    }

    public static String filesCurrentBody(Activity activity) {
        return tr(activity,
                "\u041D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u044B \u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0435 \u0444\u0430\u0439\u043B\u044B.",
                "\u041D\u0430 \u043F\u0440\u0438\u0441\u0442\u0440\u043E\u0457 \u0432\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E \u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u0456 \u0444\u0430\u0439\u043B\u0438.",
                "Na urz\u0105dzeniu s\u0105 zainstalowane aktualne pliki.",
                "The files on the device are up to date.");
    }

    public static String filesCurrentText(Activity activity) {
        return tr(activity,
                "\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u043D\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F.\n\n"
                        + "\u041D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u044B "
                        + "\u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0435 \u0444\u0430\u0439\u043B\u044B.",
                "\u041E\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u043D\u0435 \u043F\u043E\u0442\u0440\u0456\u0431\u043D\u0435.\n\n"
                        + "\u041D\u0430 \u043F\u0440\u0438\u0441\u0442\u0440\u043E\u0457 \u0432\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E "
                        + "\u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u0456 \u0444\u0430\u0439\u043B\u0438.",
                "Aktualizacja nie jest potrzebna.\n\nNa urz\u0105dzeniu s\u0105 zainstalowane "
                        + "aktualne pliki.",
                "No update is needed.\n\nThe files on the device are up to date.");
    }

    /**
     * Fills in the no-update title and message, then shows it through DialogStyle.showMapResult by
     * reflection; if that fails, it falls back to DialogStyle.show.
     */
    public static void currentDialog(Activity activity, AlertDialog.Builder builder) {
        try {
            builder.setTitle(tr(activity,
                    "\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u043D\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F",
                    "\u041E\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044F \u043D\u0435 \u043F\u043E\u0442\u0440\u0456\u0431\u043D\u0435",
                    "Aktualizacja nie jest potrzebna",
                    "No update needed"))
                    .setMessage(filesCurrentBody(activity));
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle", true, activity.getClassLoader());
            call(null, style, "showMapResult",
                    new Class<?>[] { Activity.class, AlertDialog.Builder.class }, activity, builder);
        } catch (Throwable ignored) {
            try {
                DialogStyle.show(builder);
            } catch (Throwable alsoIgnored) {
            }
        }
    }

    /**
     * For each visible, measured, single-line dialog button whose text overflows, it first tries
     * shrinking on one line down to 12 sp. If that still does not fit and a two-line split exists,
     * it switches to two lines; otherwise it keeps shrinking down to 10 sp. With scaledDensity 3,
     * a 42 px text 700 px wide in 600 px of room reaches 36 px at 600 wide and stays on one line.
     */
    public static void fitButtons(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            int[] ids = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL };
            for (int id : ids) {
                Button button = dialog.getButton(id);
                if (button == null || button.getVisibility() != View.VISIBLE || button.getWidth() <= 0) {
                    continue;
                }
                String text = String.valueOf(button.getText());
                if (text.isEmpty() || text.indexOf('\n') >= 0) {
                    continue;
                }
                float scaled = button.getResources().getDisplayMetrics().scaledDensity;
                // 2 px of slack, the same as in even.
                int room = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight() - 2;
                if (room <= 0) {
                    continue;
                }
                android.text.TextPaint paint = new android.text.TextPaint(button.getPaint());
                float original = button.getTextSize();
                float floor = 10f * scaled;
                paint.setTextSize(original);
                if (paint.measureText(text) <= room) {
                    continue;
                }
                float sized = original;
                // The two-line size is computed before the one-line loop changes the paint,
                // starting from the original size with an 11 sp floor.
                float two = twoLines(button, paint, text, room, original, 11f * scaled);
                while (sized > 12f * scaled && paint.measureText(text) > room) {
                    sized -= 0.5f * scaled;
                    paint.setTextSize(sized);
                }
                // Auto-size is turned off so the explicit pixel size holds.
                button.setAutoSizeTextTypeWithDefaults(Button.AUTO_SIZE_TEXT_TYPE_NONE);
                if (paint.measureText(text) <= room || two <= 0f) {
                    while (sized > floor && paint.measureText(text) > room) {
                        sized -= 0.5f * scaled;
                        paint.setTextSize(sized);
                    }
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, sized);
                    continue;
                }
                button.setSingleLine(false);
                button.setMaxLines(2);
                button.setLineSpacing(0f, 0.95f);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, two);
            }
        } catch (Throwable ignored) {
        }
    }

    // Largest size at which the text splits at one space into two lines that both fit, or 0.
    private static float twoLines(Button button, android.text.TextPaint paint, String full, int room,
            float start, float floor) {
        if (full.indexOf(' ') < 0) {
            return 0f;
        }
        float scaled = button.getResources().getDisplayMetrics().scaledDensity;
        float original = paint.getTextSize();
        // A size is accepted only when about 1.9 line heights fit in the inner height, or when the
        // height is unknown. With 100 px of room, a 50 px line gives 95 and fits.
        int tall = button.getHeight() - button.getPaddingTop() - button.getPaddingBottom() - 2;
        float sized = start;
        float found = 0f;
        while (sized >= floor && found == 0f) {
            paint.setTextSize(sized);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            boolean fits = tall <= 0 || (metrics.descent - metrics.ascent) * 1.9f <= tall;
            if (fits) {
                // Tries every space as the break point, and the first split whose two halves both
                // fit within the room wins.
                for (int pos = full.indexOf(' '); pos > 0; pos = full.indexOf(' ', pos + 1)) {
                    if (paint.measureText(full, 0, pos) <= room
                            && paint.measureText(full, pos + 1, full.length()) <= room) {
                        found = sized;
                        break;
                    }
                }
            }
            sized -= 0.5f * scaled;
        }
        // Restores the paint's size, because the caller goes on to measure with it.
        paint.setTextSize(original);
        return found;
    }

    /**
     * Uses a fixed short name for one package and the system label for the rest, falling back to
     * the package name itself.
     */
    private static String appName(Activity activity, String pkg) {
        if ("jp.pioneer.mbg.avicsync".equals(pkg)) {
            return "iGO";
        }
        try {
            CharSequence label = activity.getPackageManager()
                    .getApplicationLabel(activity.getPackageManager().getApplicationInfo(pkg, 0));
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Throwable ignored) {
        }
        return pkg;
    }

    /**
     * Explains that the installed version does not match the package and asks before removal; Yes
     * calls remove.
     */
    public static void confirmRemove(final Activity activity, final String pkg) {
        try {
            String app = appName(activity, pkg);
            String body = tr(activity,
                    "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u0430\u044F \u043D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 "
                            + "\u0432\u0435\u0440\u0441\u0438\u044F " + app + " \u043D\u0435\u0441\u043E\u0432\u043C\u0435\u0441\u0442\u0438\u043C\u0430 "
                            + "\u0441 \u0432\u0435\u0440\u0441\u0438\u0435\u0439 \u0438\u0437 "
                            + "\u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442\u0430.\n\n"
                            + "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F \u0443\u0434\u0430\u043B\u0435\u043D\u0438\u0435 "
                            + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u044B\u00A0" + app + ".\n\n\u0423\u0434\u0430\u043B\u0438\u0442\u044C?",
                    "\u0412\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u0430 \u043D\u0430 \u043F\u0440\u0438\u0441\u0442\u0440\u043E\u0457 \u0432\u0435\u0440\u0441\u0456\u044F "
                            + app + " \u043D\u0435\u0441\u0443\u043C\u0456\u0441\u043D\u0430 \u0437 "
                            + "\u0432\u0435\u0440\u0441\u0456\u0454\u044E \u0437 \u043A\u043E\u043C\u043F\u043B\u0435\u043A\u0442\u0443.\n\n"
                            + "\u041F\u043E\u0442\u0440\u0456\u0431\u043D\u0435 \u0432\u0438\u0434\u0430\u043B\u0435\u043D\u043D\u044F "
                            + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0438\u00A0" + app + ".\n\n\u0412\u0438\u0434\u0430\u043B\u0438\u0442\u0438?",
                    "Wersja " + app + " zainstalowana na urz\u0105dzeniu jest niezgodna "
                            + "z wersj\u0105 z pakietu.\n\nWymagane jest usuni\u0119cie programu\u00A0" + app
                            + ".\n\nUsun\u0105\u0107?",
                    "The version of " + app + " installed on this device is not compatible "
                            + "with the version in the package.\n\nRemoval of\u00A0" + app + " is required.\n\nRemove?");
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(body)
                    .setPositiveButton(yes(activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            remove(activity, pkg);
                        }
                    })
                    .setNegativeButton(no(activity), null));
        } catch (Throwable ignored) {
            remove(activity, pkg);
        }
    }

    /**
     * Calls the activity's own uninstall(String); failures are ignored.
     */
    private static void remove(Activity activity, String pkg) {
        try {
            call(activity, activity.getClass(), "uninstall", new Class<?>[] { String.class }, pkg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A set trialCurrent decides outright. Otherwise the files count as current only when this
     * activity's entry state has availability 2, read while holding the STATES map's lock; a
     * missing state or any failure gives false.
     */
    private static boolean filesCurrent(Activity activity) {
        if (trialCurrent != null) {
            return trialCurrent;
        }
        try {
            Class<?> entry = Class.forName("com.dratavio.plus.ui.MapUpdateEntryController", true, activity.getClassLoader());
            Field states = entry.getDeclaredField("STATES");
            states.setAccessible(true);
            synchronized (states.get(null)) {
                Object state = ((Map<?, ?>) states.get(null)).get(activity);
                if (state == null) {
                    return false;
                }
                Field availability = state.getClass().getDeclaredField("availability");
                availability.setAccessible(true);
                return ((Integer) availability.get(state)).intValue() == 2;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The state line (current files or already installed, chosen by filesCurrent) comes first,
     * then a blank line, then the reinstall question.
     */
    static String question(Activity activity) {
        String warn = tr(activity,
                "\u0412\u044B \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043B\u044C\u043D\u043E "
                        + "\u0445\u043E\u0442\u0438\u0442\u0435 \u043F\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043D"
                        + "\u043E\u0432\u0438\u0442\u044C \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u043D\u043E\u0435 "
                        + "\u043E\u0431\u0435\u0441\u043F\u0435\u0447\u0435\u043D\u0438\u0435?",
                "\u0412\u0438 \u0434\u0456\u0439\u0441\u043D\u043E \u0445\u043E\u0447\u0435\u0442\u0435 "
                        + "\u043F\u0435\u0440\u0435\u0432\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u0438 "
                        + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043D\u0435 \u0437\u0430\u0431\u0435\u0437"
                        + "\u043F\u0435\u0447\u0435\u043D\u043D\u044F?",
                "Czy na pewno chcesz ponownie zainstalowa\u0107 oprogramowanie?",
                "Do you really want to reinstall the software?");
        String state = filesCurrent(activity)
                ? tr(activity,
                        "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u044B "
                                + "\u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u044B\u0435 "
                                + "\u0444\u0430\u0439\u043B\u044B.",
                        "\u0412\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E "
                                + "\u0430\u043A\u0442\u0443\u0430\u043B\u044C\u043D\u0456 \u0444\u0430\u0439\u043B\u0438.",
                        "Zainstalowane pliki s\u0105 aktualne.",
                        "The installed files are up to date.")
                : tr(activity,
                        "\u0424\u0430\u0439\u043B\u044B \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043D\u043E"
                                + "\u0432\u043B\u0435\u043D\u044B.",
                        "\u0424\u0430\u0439\u043B\u0438 \u0432\u0436\u0435 \u0432\u0441\u0442\u0430\u043D"
                                + "\u043E\u0432\u043B\u0435\u043D\u043E.",
                        "Pliki s\u0105 ju\u017C zainstalowane.",
                        "The files are already installed.");
        return state + "\n\n" + warn;
    }

    /**
     * True when the live_v061 preferences are active. Without all-files access it returns false,
     * because the folders cannot be checked; otherwise it is true unless one of the two folders
     * has a content directory.
     */
    public static boolean navigationNotReady(Context context) {
        try {
            if (context.getSharedPreferences("live_v061", Context.MODE_PRIVATE)
                    .getBoolean("active", false)) {
                return true;
            }
            if (!Environment.isExternalStorageManager()) {
                return false;
            }
            File root = Environment.getExternalStorageDirectory();
            String[] names = { "iGO", "iGO_Avic" };
            for (String name : names) {
                if (new File(new File(root, name), "content").isDirectory()) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Trusts the scan results once a scan has finished. Before the first scan it checks the
     * folders directly, which does file I/O on the calling thread.
     */
    static boolean navigationWorks(Activity activity) {
        if (label != null || hasFolder) {
            return true;
        }
        return scanned ? false : folderNow();
    }

    /**
     * Without all-files access this always reports no folder, because the shared storage root
     * cannot be listed.
     */
    static boolean folderNow() {
        try {
            if (!Environment.isExternalStorageManager()) {
                return false;
            }
            File root = Environment.getExternalStorageDirectory();
            String[] names = { "iGO", "iGO_Avic" };
            for (String name : names) {
                if (new File(new File(root, name), "content").isDirectory()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 120000 ms is two minutes after confirm, measured on the elapsed clock.
     */
    private static boolean allowedNow() {
        return confirmed && SystemClock.elapsedRealtime() - confirmedAt < 120000L;
    }

    static void confirm() {
        confirmed = true;
        confirmedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Returns true when it has shown the kit dialog and the caller should stop. It returns false,
     * letting the install go ahead, right after a confirmation, when the session is active or
     * unreadable, or when no navigation files are present. Both dialog actions lead to
     * askReinstall.
     */
    public static boolean beforeInstall(final Activity activity) {
        try {
            if (allowedNow() || sessionActive(activity) || !navigationWorks(activity)) {
                return false;
            }
            final Runnable ask = new Runnable() {
                public void run() {
                    askReinstall(activity);
                }
            };
            kitDialog(activity, ask, ask);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Yes calls confirm before the activity's proceed(), so a beforeInstall check reached within
     * two minutes returns false instead of asking again; No only closes the dialog.
     */
    static void askReinstall(final Activity activity) {
        try {
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(question(activity))
                    .setPositiveButton(yes(activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            confirm();
                            try {
                                call(activity, activity.getClass(), "proceed", new Class<?>[0]);
                            } catch (Throwable ignored) {
                            }
                        }
                    })
                    .setNegativeButton(no(activity), null));
        } catch (Throwable ignored) {
        }
    }

}
