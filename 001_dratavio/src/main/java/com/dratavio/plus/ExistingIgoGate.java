/*
 * Detects, for one activity class, a blocked state whose error reports an existing iGO folder, and
 * runs a retry flow for it through ExistingIgoPolicy. sync reads the activity's private fields by
 * reflection and keeps one Entry per activity in a weak map, replacing it whenever the blocking
 * reason changes. Lifecycle hooks forward to the policy. After a return from an external manager,
 * resume checks storage on the activity's "io" executor and posts the result to the main thread,
 * where complete checks it against the entry and generation token before re-rendering. refresh
 * then enables or disables the buttons tagged by markOpen and markRetry.
 */
package com.dratavio.plus;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.ui.ExplanationStyle;
import com.dratavio.plus.ui.TermsAcceptanceStore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

public final class ExistingIgoGate {
    /**
     * Tag values let updateButtons find the two buttons anywhere in the body tree, whatever their
     * position.
     */
    private static final String OPEN = "dratavio.igo.open";
    private static final String RETRY = "dratavio.igo.retry";
    /**
     * Weak keys mean an entry is dropped once its activity is collected. The map is
     * unsynchronized, and the background task in resume never touches it; results reach it only
     * through MAIN.
     */
    private static final WeakHashMap<Activity, Entry> STATES = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ExistingIgoGate() {
    }

    /**
     * Three cases: no reason drops and leaves the entry; the same reason keeps it, so launch and
     * return progress survives repeated calls; a different reason leaves the old policy and
     * creates a new Entry, whose constructor resets the flow to PRESENT.
     */
    public static void sync(Activity activity) {
        String reason = existingReason(activity);
        Entry old = STATES.get(activity);
        if (reason == null) {
            if (old != null) {
                old.policy.leave();
                STATES.remove(activity);
            }
            return;
        }
        if (old != null && old.reason.equals(reason)) {
            return;
        }
        if (old != null) {
            old.policy.leave();
        }
        STATES.put(activity, new Entry(reason));
    }

    /**
     * Passes busy as false, so this ignores the busy flag and only reports a confirmed ABSENT
     * result after a return, with storage still granted.
     */
    public static boolean isCleared(Activity activity) {
        sync(activity);
        Entry e = STATES.get(activity);
        return e != null && e.policy.canRetry(false) && storageGranted(activity);
    }

    public static boolean retryEnabled(Activity activity, boolean busy) {
        return !busy && isCleared(activity);
    }

    /**
     * True at most once per confirmed check, because a successful consume invalidates the policy
     * result to UNKNOWN; the following refresh then disables the retry button.
     */
    public static boolean consumeRetry(Activity activity) {
        sync(activity);
        Entry e = STATES.get(activity);
        if (e == null || !storageGranted(activity)) {
            return false;
        }
        boolean consumed = e.policy.consumeRetry(isBusy(activity));
        refresh(activity);
        return consumed;
    }

    /**
     * Marks the launch so that a later pause followed by resume counts as a return from the
     * manager.
     */
    public static void externalLaunched(Activity activity) {
        sync(activity);
        Entry e = STATES.get(activity);
        if (e != null) {
            e.policy.externalLaunchSucceeded();
        }
        refresh(activity);
    }

    /**
     * Does not call sync, so an activity without an entry is ignored.
     */
    public static void pause(Activity activity) {
        Entry e = STATES.get(activity);
        if (e != null) {
            e.policy.pause();
        }
    }

    public static void destroy(Activity activity) {
        Entry e = STATES.remove(activity);
        if (e != null) {
            e.policy.leave();
        }
    }

    /**
     * Proceeds only when terms are accepted and policy.resume reports a registered return;
     * otherwise it just refreshes. beginCheck sets the result to CHECKING, so the refresh before
     * submission disables retry while the check runs.
     */
    public static void resume(Activity activity) {
        if (!TermsAcceptanceStore.isAccepted(activity)) {
            refresh(activity);
            return;
        }
        sync(activity);
        Entry e = STATES.get(activity);
        if (e == null || !e.policy.resume()) {
            refresh(activity);
            return;
        }
        long token = e.policy.beginCheck();
        // The queued task holds only a weak reference, so a pending check does not keep the
        // activity alive.
        WeakReference<Activity> alive = new WeakReference<>(activity);
        refresh(activity);
        try {
            ((ExecutorService) field(activity, "io")).execute(() -> {
                Activity current = alive.get();
                // UNREADABLE is the default for a gone activity, missing storage access, or any
                // exception not recognized below.
                ExistingIgoPolicy.Result result = ExistingIgoPolicy.Result.UNREADABLE;
                if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                    try {
                        if (storageGranted(current)) {
                            assertDestinationAbsent();
                            // Storage is checked again after the scan, so access lost during the
                            // check cannot yield ABSENT.
                            if (storageGranted(current)) {
                                result = ExistingIgoPolicy.Result.ABSENT;
                            }
                        }
                    } catch (Exception exception) {
                        // The destination check runs through reflection, so its exceptions arrive
                        // wrapped in InvocationTargetException; the loop unwraps to the innermost
                        // cause.
                        Throwable cause = exception;
                        while (cause instanceof InvocationTargetException
                                && cause.getCause() != null) {
                            cause = cause.getCause();
                        }
                        String m = cause.getMessage();
                        // Only a message containing "igo already exists", in any case, maps to
                        // PRESENT; for example, "Storage is unreadable" stays UNREADABLE.
                        if (m != null
                                && m.toLowerCase(Locale.ROOT).contains("igo already exists")) {
                            result = ExistingIgoPolicy.Result.PRESENT;
                        }
                    }
                }
                final ExistingIgoPolicy.Result finalResult = result;
                // The captured entry lets complete reject the result if sync has since replaced
                // the entry.
                MAIN.post(() -> complete(alive, e, token, finalResult));
            });
        } catch (Exception e2) {
            complete(alive, e, token, ExistingIgoPolicy.Result.UNREADABLE);
        }
    }

    /**
     * Drops the result when the activity is gone or hidden, or when its entry was replaced. It
     * also drops it when accept rejects a stale token: if a check starts with token 5 and a pause
     * then moves the generation to 6, accept(5, …) returns false. render is called reflectively,
     * and refresh is only the fallback when that call fails.
     */
    private static void complete(
            WeakReference<Activity> ref,
            Entry entry,
            long token,
            ExistingIgoPolicy.Result result
    ) {
        Activity current = ref.get();
        if (current == null || current.isFinishing() || current.isDestroyed()) {
            return;
        }
        sync(current);
        if (STATES.get(current) != entry || !isVisible(current)) {
            return;
        }
        if (!entry.policy.accept(token, result)) {
            return;
        }
        try {
            method(current, "render").invoke(current);
        } catch (Exception e) {
            refresh(current);
        }
    }

    public static void markOpen(Button b) {
        b.setTag(OPEN);
    }

    public static void markRetry(Button b) {
        b.setTag(RETRY);
    }

    /**
     * Retry needs canRetry with the current busy flag plus granted storage; open needs only not
     * busy. Any reflection failure leaves the buttons as they are.
     */
    public static void refresh(Activity activity) {
        sync(activity);
        Entry e = STATES.get(activity);
        if (e == null) {
            return;
        }
        try {
            View body = (View) field(activity, "body");
            updateButtons(
                    body,
                    e.policy.canRetry(isBusy(activity)) && storageGranted(activity),
                    !isBusy(activity));
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first walk; buttons carrying neither tag are left untouched.
     */
    private static void updateButtons(View v, boolean retry, boolean open) {
        if (v instanceof Button) {
            Object tag = v.getTag();
            if (RETRY.equals(tag)) {
                v.setEnabled(retry);
            } else if (OPEN.equals(tag)) {
                v.setEnabled(open);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                updateButtons(g.getChildAt(i), retry, open);
            }
        }
    }

    /**
     * Restyles existing headings tagged "dratavio.explanation.heading", then appends a notice: bold
     * title, a blank line, the detail, and the hint only when it is non-empty.
     */
    public static void notice(
            Activity activity,
            String title,
            String detail,
            String hint,
            boolean cleared
    ) {
        try {
            LinearLayout body = (LinearLayout) field(activity, "body");
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                if (!(child instanceof TextView)
                        || !"dratavio.explanation.heading".equals(child.getTag())) {
                    continue;
                }
                if (cleared) {
                    ExplanationStyle.markClearedHeading((TextView) child);
                } else {
                    ExplanationStyle.markBlockedHeading((TextView) child);
                }
            }
            TextView t = new TextView(activity);
            SpannableStringBuilder value = new SpannableStringBuilder(title);
            value.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    title.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.append("\n\n").append(detail);
            if (hint != null && !hint.isEmpty()) {
                value.append("\n\n").append(hint);
            }
            t.setText(value);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(18f);
            t.setTextColor(0xFF244560);
            t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            if (cleared) {
                ExplanationStyle.markClearedNotice(t);
            } else {
                ExplanationStyle.markBlockedNotice(t);
            }
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten density-independent pixels: at density 2.0 this is 20 px, and at 1.5 it is 15.
            p.topMargin =
                    Math.round(10 * activity.getResources().getDisplayMetrics().density);
            body.addView(t, p);
            // Styling is applied after adding, so the new notice is included.
            ExplanationStyle.apply(activity, body);
        } catch (Exception e) {
            // On any failure the policy is paused, which invalidates a running check and clears
            // its result.
            Entry entry = STATES.get(activity);
            if (entry != null) {
                entry.policy.pause();
            }
        }
    }

    /**
     * Any language other than ru, uk, pl or de falls back to English. The four entries share one
     * order in every language.
     */
    public static String clearedText(Activity activity, int index) {
        String lang = Texts.language(activity);
        String[] v =
                "ru".equals(lang)
                        ? new String[] {
                                "Папка iGO не обнаружена",
                                "Повторите проверку устройства",
                                "Нажмите «Проверить снова», чтобы заново проверить готовность устройства к установке.",
                                "Остальные условия будут проверены заново."
                        }
                        : "uk".equals(lang)
                                ? new String[] {
                                        "Папку iGO не виявлено",
                                        "Повторіть перевірку пристрою",
                                        "Натисніть «Перевірити знову», щоб повторно перевірити готовність пристрою до встановлення.",
                                        "Решту умов буде перевірено повторно."
                                }
                                : "pl".equals(lang)
                                        ? new String[] {
                                                "Nie znaleziono folderu iGO",
                                                "Sprawdź urządzenie ponownie",
                                                "Naciśnij „Sprawdź ponownie”, aby ponownie sprawdzić gotowość urządzenia do instalacji.",
                                                "Pozostałe warunki zostaną sprawdzone ponownie."
                                        }
                                        : "de".equals(lang)
                                                ? new String[] {
                                                        "iGO-Ordner nicht gefunden",
                                                        "Gerät erneut prüfen",
                                                        "Tippen Sie auf „Erneut prüfen“, um die Installationsbereitschaft des Geräts erneut zu prüfen.",
                                                        "Die übrigen Voraussetzungen werden erneut geprüft."
                                                }
                                                : new String[] {
                                                        "iGO folder not found",
                                                        "Check the device again",
                                                        "Tap “Check again” to check whether the device is ready for installation.",
                                                        "The remaining requirements will be checked again."
                                                };
        // Index is clamped to 0..3, so -1 gives the first entry and 7 gives the fourth.
        return v[Math.max(0, Math.min(3, index))];
    }

    private static String existingReason(Activity activity) {
        // Compares the exact runtime class name, so a subclass never matches.
        if (!"com.dratavio.plus.MainActivity".equals(activity.getClass().getName())) {
            return null;
        }
        try {
            Object navigation = field(activity, "navigation");
            Object state =
                    navigation.getClass().getMethod("current").invoke(navigation);
            if (!"BLOCKED".equals(String.valueOf(state))) {
                return null;
            }
            String error = (String) field(activity, "blockingError");
            // The APP_CONFLICT test is case-sensitive and runs before lowercasing.
            if (error == null || error.contains("APP_CONFLICT")) {
                return null;
            }
            String lower = error.toLowerCase(Locale.ROOT);
            // Returns the original, not lowercased, text, so a change in wording alone makes sync
            // start a new Entry. For example, "IGO_EXISTS: x" qualifies.
            return lower.contains("already exists") || lower.contains("igo_exists")
                    ? error
                    : null;
        } catch (Exception ignored) {
            // Any reflection failure yields null, which makes sync drop the entry.
            return null;
        }
    }

    /**
     * Failure, including a null Boolean failing to unbox, counts as busy, which disables both
     * buttons.
     */
    private static boolean isBusy(Activity activity) {
        try {
            return (Boolean) field(activity, "busy");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Runs on the worker thread as well. Requires mounted external storage and a granted result of
     * exactly Boolean.TRUE; any exception gives false.
     */
    private static boolean storageGranted(Activity activity) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return false;
            }
            Class<?> c = Class.forName("com.dratavio.plus.StorageAccess");
            Method m = c.getDeclaredMethod("granted", Context.class);
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(null, activity));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Throws IOException when the root is null or unreadable; otherwise the reflected
     * SafeZipExtractor call decides, and its exceptions arrive wrapped.
     */
    private static void assertDestinationAbsent() throws Exception {
        Class<?> s = Class.forName("com.dratavio.plus.StorageAccess");
        Method root = s.getDeclaredMethod("root");
        root.setAccessible(true);
        File destination = (File) root.invoke(null);
        if (destination == null || !destination.canRead()) {
            throw new IOException("Storage is unreadable");
        }
        Class<?> z = Class.forName("com.dratavio.plus.core.SafeZipExtractor");
        Method assertion = z.getMethod("assertDestinationAbsent", File.class);
        assertion.invoke(null, destination);
    }

    /**
     * An unreadable flag counts as hidden, so complete discards results.
     */
    private static boolean isVisible(Activity activity) {
        try {
            return (Boolean) field(activity, "visible");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getDeclaredField looks only at the runtime class, so inherited fields throw
     * NoSuchFieldException.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field f = activity.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /**
     * Finds only parameterless methods declared on the runtime class.
     */
    private static Method method(Activity activity, String name) throws Exception {
        Method m = activity.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    /**
     * Pairs a blocking reason with its own policy; construction enters the policy immediately.
     */
    private static final class Entry {
        final String reason;
        final ExistingIgoPolicy policy = new ExistingIgoPolicy();

        Entry(String reason) {
            this.reason = reason;
            policy.enter();
        }
    }
}
