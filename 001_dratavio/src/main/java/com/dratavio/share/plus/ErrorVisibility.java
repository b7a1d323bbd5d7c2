/*
 * Decides whether an "error details" action should appear, and hides it when the recorded error is
 * only an ordinary condition such as a missing permission or lack of space. Error text comes from
 * three places: the "flow" shared preferences, a per-activity set of failed folder paths recorded
 * through folderResult, and, by reflection, the activity's current screen, its blockingError field
 * and an install coordinator snapshot. Dialog builders get the details action added only for real
 * failures. The button and refresh methods switch existing buttons between VISIBLE and GONE. Any
 * lookup that throws falls back to the folder and flow checks alone.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Shows error details only for real failures on the start, blocked or installation screen. */
public final class ErrorVisibility {
    /**
     * Holds failed folder paths per activity. Weak keys let an activity's entry disappear once the
     * activity is no longer referenced. A set is removed as soon as it empties, so a present key
     * means at least one failure.
     */
    private static final Map<Activity, Set<String>> folderFailures =
            new WeakHashMap<>();
    private ErrorVisibility() {}

    /**
     * Matching ignores case and surrounding spaces after one exception prefix is stripped. For
     * example, "java.io.IOException: no_space: 12 MB" loses 21 characters and becomes "no_space:
     * 12 mb", which matches the no_space code. The two space codes also accept an exact value or a
     * colon suffix, while the igo phrases must match whole. Null is not ordinary, so failure()
     * alone decides it.
     */
    static boolean ordinaryCondition(String raw) {
        if (raw == null) return false;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("java.io.ioexception: ")) value = value.substring(21);
        else if (value.startsWith("ioexception: ")) value = value.substring(13);
        return code(value, "permission_required")
                || code(value, "apk_permission_required")
                || code(value, "app_update_required")
                || code(value, "kit_unavailable")
                || code(value, "app_conflict")
                || code(value, "no_space")
                || "space_required".equals(value)
                || value.startsWith("space_required:")
                || "folder_space_required".equals(value)
                || value.startsWith("folder_space_required:")
                || "igo_exists".equals(value)
                || "igo_exists: folder action in progress".equals(value)
                || "igo already exists".equals(value)
                || "igo already exists.".equals(value)
                || ("igo already exists. rename or remove the existing igo "
                + "folder yourself before installation. no files have been deleted.")
                .equals(value);
    }

    /**
     * Accepts the exact code or the code followed by a colon, so "no_space_left" does not count as
     * "no_space".
     */
    private static boolean code(String value, String prefix) {
        return prefix.equals(value) || value.startsWith(prefix + ":");
    }

    /**
     * Null, empty or whitespace-only text is never a failure, and neither is any ordinary
     * condition.
     */
    private static boolean failure(String error) {
        return error != null && !error.trim().isEmpty() && !ordinaryCondition(error);
    }

    /**
     * Adds the neutral button only for a real failure; otherwise the builder comes back unchanged
     * and the dialog has no details action.
     */
    public static AlertDialog.Builder updateNeutralDetails(
            AlertDialog.Builder builder, CharSequence label,
            DialogInterface.OnClickListener listener, String error) {
        return failure(error) ? builder.setNeutralButton(label, listener) : builder;
    }

    /**
     * Same rule as updateNeutralDetails, but the details action goes in the negative button slot.
     */
    public static AlertDialog.Builder updateStorageDetails(
            AlertDialog.Builder builder, CharSequence label,
            DialogInterface.OnClickListener listener, String error) {
        return failure(error) ? builder.setNegativeButton(label, listener) : builder;
    }

    /**
     * True only when the stored phase is ERROR and the stored error is a real failure. A missing
     * phase reads as NEW, and any exception while reading counts as no failure.
     */
    private static boolean flowFailure(Activity activity) {
        try {
            SharedPreferences flow = activity.getSharedPreferences(
                    "flow", Context.MODE_PRIVATE);
            String phase = flow.getString("phase", "NEW");
            if ("ERROR".equals(phase)
                    && failure(flow.getString("error", ""))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Records one folder outcome. A failure adds the path, a success removes it, and a success
     * with "ALL" clears every path for that activity. A success for an activity with no recorded
     * failures does nothing. Synchronized with folderFailed on the class lock.
     */
    public static synchronized void folderResult(
            Activity activity, String igoPath, boolean failed) {
        Set<String> failures = folderFailures.get(activity);
        if (failed) {
            if (failures == null) {
                failures = new HashSet<>();
                folderFailures.put(activity, failures);
            }
            failures.add(igoPath);
        } else if (failures != null) {
            if ("ALL".equals(igoPath)) failures.clear();
            else failures.remove(igoPath);
            if (failures.isEmpty()) folderFailures.remove(activity);
        }
    }

    private static synchronized boolean folderFailed(Activity activity) {
        Set<String> failures = folderFailures.get(activity);
        return failures != null && !failures.isEmpty();
    }

    /**
     * Matches only these exact label texts, so any other wording or extra whitespace leaves the
     * button alone in both button and refresh.
     */
    private static boolean details(Button button) {
        String value = button.getText().toString();
        return "Подробности ошибки".equals(value)
                || "Подробиці помилки".equals(value)
                || "Szczegóły błędu".equals(value)
                || "Error details".equals(value);
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones, so an
     * absent name throws and the caller's fallback takes over.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Method method(
            Class<?> type, String name, Class<?>... parameters)
            throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Reads the activity's navigation object and calls its current method. The result is turned
     * into a string, so a null screen becomes "null" and matches none of the known screens.
     */
    private static String screen(Activity activity) throws Exception {
        Object navigation = field(activity.getClass(), "navigation").get(activity);
        return String.valueOf(method(navigation.getClass(), "current").invoke(navigation));
    }

    /**
     * Only the START, BLOCKED and INSTALLATION screens can show details. The checks run in order:
     * a folder failure together with an ERROR phase or the BLOCKED screen; then a real flow error;
     * then, on BLOCKED, the activity's blockingError; then, on INSTALLATION, the install
     * coordinator's snapshot. A missing coordinator instance means no error.
     */
    private static boolean currentError(Activity activity, String screen) {
        try {
            if (!"START".equals(screen)
                    && !"BLOCKED".equals(screen)
                    && !"INSTALLATION".equals(screen)) return false;
            SharedPreferences flow = activity.getSharedPreferences(
                    "flow", Context.MODE_PRIVATE);
            String phase = flow.getString("phase", "NEW");
            if (folderFailed(activity) && ("ERROR".equals(phase)
                    || "BLOCKED".equals(screen))) return true;
            if ("ERROR".equals(phase)
                    && failure(flow.getString("error", ""))) return true;
            if ("BLOCKED".equals(screen)) {
                Object blocking = field(activity.getClass(), "blockingError").get(activity);
                return blocking != null && failure(String.valueOf(blocking));
            }
            if (!"INSTALLATION".equals(screen)) return false;
            // Loaded with initialize set to false, so this lookup does not itself run the class's
            // static initializer.
            Class<?> coordinatorType = Class.forName(
                    "com.dratavio.plus.install.InstallCoordinator",
                    false, activity.getClassLoader());
            Object coordinator = field(coordinatorType, "instance").get(null);
            if (coordinator == null) return false;
            Object snapshot = method(coordinatorType, "snapshot").invoke(coordinator);
            Object state = field(snapshot.getClass(), "state").get(snapshot);
            String stateName = String.valueOf(state);
            // For the pending install, FAILED always shows details, and RECOVERY_REQUIRED does so
            // only with a non-empty message. Any other snapshot defers to the activity's
            // queueInProgress answer for that state.
            if ((Boolean) method(activity.getClass(), "matchesPending", snapshot.getClass())
                    .invoke(activity, snapshot)) {
                if ("FAILED".equals(stateName)) {
                    return true;
                }
                Object message = field(snapshot.getClass(), "message").get(snapshot);
                return "RECOVERY_REQUIRED".equals(stateName)
                        && message != null && !String.valueOf(message).isEmpty();
            }
            return (Boolean) method(activity.getClass(), "queueInProgress", state.getClass())
                    .invoke(activity, state);
        } catch (Exception throwable) {
            // Any reflection or cast problem, including a null returned where a Boolean is
            // unboxed, ends here. The screen filter is not applied on this path.
            return folderFailed(activity) || flowFailure(activity);
        }
    }

    /**
     * UiIcons.details runs before visibility is decided. If the screen cannot be read, the folder
     * and flow checks alone decide.
     */
    public static void button(Activity activity, Button button) {
        if (!details(button)) return;
        UiIcons.details(button);
        try { apply(button, currentError(activity, screen(activity))); }
        catch (Exception ignored) {
            apply(button, folderFailed(activity) || flowFailure(activity));
        }
    }

    public static void refresh(
            Activity activity, ViewGroup root, String screen) {
        if (root == null) return;
        // The one-element array carries a lazily computed result through the recursion. As a
        // result, currentError runs at most once per refresh, and not at all when the tree has no
        // details button.
        refreshTree(activity, root, screen, new Boolean[1]);
    }

    /**
     * Walks the whole tree depth-first. A Button that is also a ViewGroup is both updated and
     * descended into.
     */
    private static void refreshTree(
            Activity activity, ViewGroup group, String screen, Boolean[] result) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof Button) {
                Button button = (Button) child;
                if (details(button)) {
                    if (result[0] == null) {
                        result[0] = currentError(activity, screen);
                    }
                    apply(button, result[0]);
                }
            }
            if (child instanceof ViewGroup) {
                refreshTree(activity, (ViewGroup) child, screen, result);
            }
        }
    }

    /**
     * Writes visibility only when it differs. Hidden means GONE, so the button takes no layout
     * space.
     */
    private static void apply(View view, boolean visible) {
        int expected = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != expected) view.setVisibility(expected);
    }
}
