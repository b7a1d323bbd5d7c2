/*
 * Intercepts back and close actions on the main activity and asks the user to confirm them when
 * the current install state requires it. Actions come from on-screen Back/Close buttons, which are
 * matched by their translated labels, from the window input observer, and from the system back
 * callback on API 33+. The activity, flow and install state is read through reflection handles
 * that are resolved on first use. Navigation is driven by invoking the activity's own methods.
 * Call resume before anything else takes effect, pause when leaving the foreground, and destroy at
 * the end. At most one confirmation dialog is pending at a time, and the performing flag blocks
 * re-entrant actions.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

final class InstallExitGuard {
    private final Activity activity;
    private final Runnable interaction;
    /**
     * Weak keys let buttons that leave the view tree be collected. The stored action lets a button
     * be wired once, and wired again only if its label now maps to the other action.
     */
    private final Map<Button, ExitPolicy.Action> bound = new WeakHashMap<>();
    /**
     * Non-null only while resumed on API 33+ after a successful registration. Running it removes
     * the back callback.
     */
    private Runnable unregisterBack;
    private WindowInputObserver inputObserver;
    private AlertDialog dialog;
    /**
     * The confirmation shown by the current dialog. While it is non-null, new requests are
     * ignored.
     */
    private ExitPolicy.Confirmation pending;
    private boolean resumed;
    private boolean initialized;
    private boolean performing;
    /**
     * Once set, later failures are neither logged nor shown.
     */
    private boolean reported;
    /**
     * Reflection handles filled by initialize. They are all null until initialized becomes true.
     */
    private Field closing, busy, requested, navigation, flow, codeText, retry, installerStatus, state, preferences;
    private Method back, confirmedClose, translate, current, workerRunning, snapshot, matches;
    private Method coordinator;

    InstallExitGuard(Activity activity, Runnable interaction) {
        this.activity = activity;
        this.interaction = interaction;
    }

    /**
     * A second call while already resumed returns early, so the observer and back callback are
     * never registered twice.
     */
    void resume() {
        if (resumed) return;
        resumed = true;
        inputObserver = WindowInputObserver.attach(activity.getWindow(), interaction, this::systemBack);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                unregisterBack = BackApi33.register(activity, this::systemBack);
            } catch (RuntimeException exception) {
                // If registration fails, the failure is reported and the input observer attached
                // above is kept.
                report(exception);
            }
        }
    }

    void pause() {
        // resumed is cleared first, so dialog callbacks and requests that fire during the teardown
        // below return early. Repeated calls are harmless because each step checks for null.
        resumed = false;
        dismiss();
        if (unregisterBack != null) {
            unregisterBack.run();
            unregisterBack = null;
        }
        if (inputObserver != null) inputObserver.detach();
        inputObserver = null;
    }

    void destroy() {
        pause();
        bound.clear();
    }

    void refresh(UiPolicy.Input input) {
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            initialize();
            // If a dialog is open but the fresh input no longer needs confirmation, the dialog is
            // closed instead of being left stale.
            if (pending != null && !ExitPolicy.requiresConfirmation(input)) {
                dismiss();
            }
            // The whole content view is rescanned on each refresh, so buttons added since the last
            // pass get bound too.
            View root = activity.findViewById(android.R.id.content);
            if (root != null) {
                bind(root, String.valueOf(translate.invoke(activity, "back")),
                        String.valueOf(translate.invoke(activity, "close")));
            }
        } catch (Exception exception) {
            report(exception);
        }
    }

    /**
     * Depth-first walk of the view tree. BACK matches a content description equal to the back
     * label, or text equal to the arrow prefix followed by two spaces and the label. With back
     * "Back", a button showing plain "Back" and no description matches nothing. CLOSE matches the
     * close label with or without the multiplication-sign prefix.
     */
    private void bind(View view, String back, String close) {
        if (view instanceof Button) {
            Button button = (Button) view;
            String text = button.getText().toString().trim();
            CharSequence description = button.getContentDescription();
            String accessible = description == null ? "" : description.toString().trim();
            // A non-empty content description takes the place of the visible label.
            if (!accessible.isEmpty()) text = accessible;
            final ExitPolicy.Action action;
            if (!accessible.isEmpty() && accessible.equals(back.trim())) {
                action = ExitPolicy.Action.BACK;
            } else if (text.equals(("\u2039  " + back).trim())) {
                action = ExitPolicy.Action.BACK;
            } else if (text.equals(close.trim())
                    || text.equals(("\u00d7  " + close).trim())) {
                action = ExitPolicy.Action.CLOSE;
            } else {
                action = null;
            }
            if (action != null && bound.get(button) != action) {
                bound.put(button, action);
                PageTransitions.setClick(button, clicked -> {
                    // Enabled and shown are checked again at click time, because the button may
                    // have been hidden or disabled after it was bound.
                    if (button.isEnabled() && button.isShown()) request(action);
                });
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                bind(group.getChildAt(index), back, close);
            }
        }
    }

    /**
     * Handles back from the system or the input observer. It ignores back once paused or
     * finishing. If the keyboard was open and got hidden, that consumes the back press; only
     * otherwise is BACK requested.
     */
    private void systemBack() {
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        interaction.run();
        if (hideKeyboard()) return;
        request(ExitPolicy.Action.BACK);
    }

    private boolean hideKeyboard() {
        boolean visible;
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        // Insets give a direct keyboard check on API 30+. Older versions, or a missing insets
        // object, fall back to measuring the covered height.
        if (Build.VERSION.SDK_INT >= 30 && insets != null) {
            visible = ImeApi30.shown(insets);
        } else {
            Rect frame = new Rect();
            decor.getWindowVisibleDisplayFrame(frame);
            int hidden = decor.getRootView().getHeight() - frame.height();
            // The threshold is 180dp in pixels. At density 2.75 it is round(495) = 495 px, so 600
            // px covered counts as visible and 400 px does not.
            int threshold = Math.round(activity.getResources().getDisplayMetrics().density * 180f);
            visible = hidden > threshold;
        }
        if (!visible) return false;
        InputMethodManager manager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns true only if a keyboard was visible and the hide call succeeded. A false result
        // lets back proceed to navigation.
        return manager != null && manager.hideSoftInputFromWindow(decor.getWindowToken(), 0);
    }

    private void request(ExitPolicy.Action action) {
        // Ignored while an action is running or a dialog is pending, so rapid repeated taps open a
        // single dialog.
        if (!resumed || performing || pending != null || activity.isFinishing()
                || activity.isDestroyed()) return;
        interaction.run();
        try {
            initialize();
            // If the activity's closing flag is already set, the request is dropped without
            // acting.
            if (closing.getBoolean(activity)) return;
            UiPolicy.Input input = readInput();
            if (!ExitPolicy.requiresConfirmation(input)) {
                perform(action);
                return;
            }
            String lang = ContactUi.language(activity);
            // The prefix selects the text keys, for example back_title and back_body for BACK.
            String prefix = action == ExitPolicy.Action.BACK ? "back" : "close";
            ExitPolicy.Confirmation confirmation = new ExitPolicy.Confirmation(action);
            pending = confirmation;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(ExitTexts.get(lang, prefix + "_title"))
                    .setMessage(ExitTexts.get(lang, prefix + "_body"))
                    .setNegativeButton(ExitTexts.get(lang, "no"), (selected, which) -> confirmation.cancel())
                    .setPositiveButton(ExitTexts.get(lang, "yes"), (selected, which) -> {
                        // The guard must still be resumed, this must still be the current
                        // confirmation, and yes() must return true before the action runs.
                        if (resumed && pending == confirmation && confirmation.yes()) {
                            perform(confirmation.action);
                        }
                    })
                    .create();
            dialog.setOnCancelListener(selected -> confirmation.cancel());
            // Runs on every kind of closing, including after Yes. Fields are cleared only if this
            // confirmation is still current, so a newer dialog's state is not wiped.
            dialog.setOnDismissListener(selected -> {
                confirmation.cancel();
                if (pending == confirmation) {
                    pending = null;
                    dialog = null;
                }
            });
            DialogStyle.show(dialog);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Focus starts on the negative button.
            if (negative != null) negative.requestFocus();
        } catch (Exception exception) {
            // Clears any half-built dialog state, so a stale pending value cannot block later
            // requests.
            dismiss();
            report(exception);
        }
    }

    private void perform(ExitPolicy.Action action) {
        if (performing || !resumed || activity.isFinishing() || activity.isDestroyed()) return;
        // Cleared in finally, so early returns and failures never leave actions blocked.
        performing = true;
        try {
            initialize();
            if (closing.getBoolean(activity)) return;
            Object current = navigation.get(activity);
            String screen = String.valueOf(this.current.invoke(current, (Object[]) null));
            // closesTask decides, from the action and screen, whether to run the activity's close
            // method instead of goBack.
            if (ExitPolicy.closesTask(action, screen)) {
                confirmedClose.invoke(activity, (Object[]) null);
                return;
            }
            // Going back from the code screen keeps the entered code.
            boolean code = action == ExitPolicy.Action.BACK && "CODE".equals(screen);
            // The field is read before goBack and written back after it, so the typed text
            // survives whatever goBack does to that field.
            String typed = code ? (String) codeText.get(activity) : null;
            back.invoke(activity, (Object[]) null);
            if (code) codeText.set(activity, typed);
        } catch (Exception exception) {
            report(exception);
        } finally {
            performing = false;
        }
    }

    private void dismiss() {
        // pending is nulled before dismiss is called. The dismiss listener then sees pending
        // differ from its confirmation and leaves the fields alone.
        ExitPolicy.Confirmation active = pending;
        if (active != null) active.cancel();
        AlertDialog shown = dialog;
        dialog = null;
        pending = null;
        if (shown != null && shown.isShowing()) shown.dismiss();
    }

    private UiPolicy.Input readInput() throws Exception {
        Object navigation = this.navigation.get(activity);
        Object state = this.flow.get(activity);
        // Throwing here lets request catch the problem, report it, and do nothing else.
        if (navigation == null || state == null) throw new IllegalStateException("Main screen not initialized");
        SharedPreferences preferences = (SharedPreferences) this.preferences.get(state);
        Object snapshot = this.snapshot.invoke(coordinator.invoke(null, activity), (Object[]) null);
        // Boolean.TRUE.equals makes a null result count as false. The same applies to
        // workerRunning below.
        boolean matching = Boolean.TRUE.equals(matches.invoke(activity, snapshot));
        return new UiPolicy.Input(String.valueOf(current.invoke(navigation, (Object[]) null)),
                preferences.getString("phase", "NEW"), preferences.getString("error", ""),
                busy.getBoolean(activity), requested.getBoolean(activity),
                Boolean.TRUE.equals(workerRunning.invoke(null)),
                matching,
                String.valueOf(this.state.get(snapshot)), retry.getBoolean(snapshot),
                installerStatus.getInt(snapshot));
    }

    // Resolves the main activity's internals by reflection, once.
    private void initialize() throws Exception {
        // initialized is set only after every lookup succeeds, so a failed lookup is retried on
        // the next call.
        if (initialized) return;
        Class<?> activityType = activity.getClass();
        ClassLoader loader = activity.getClassLoader();
        // The exact runtime class name is required, since all the members below are looked up on
        // that class.
        if (!"com.dratavio.plus.MainActivity".equals(activityType.getName())) {
            throw new IllegalStateException("Unexpected activity");
        }
        closing = field(activityType, "closing");
        busy = field(activityType, "busy");
        requested = field(activityType, "serviceRequested");
        navigation = field(activityType, "navigation");
        flow = field(activityType, "flow");
        codeText = field(activityType, "codeText");
        back = method(activityType, "goBack");
        confirmedClose = method(activityType, "lambda$closeApp$1");
        translate = method(activityType, "t", String.class);
        Class<?> screen = loader.loadClass("com.dratavio.plus.core.ScreenFlow");
        Class<?> flowType = loader.loadClass("com.dratavio.plus.FlowState");
        Class<?> worker = loader.loadClass("com.dratavio.plus.DemoWorkService");
        Class<?> coordinatorType = loader.loadClass("com.dratavio.plus.install.InstallCoordinator");
        Class<?> snapshotType = loader.loadClass("com.dratavio.plus.install.InstallCoordinator$Snapshot");
        current = method(screen, "current");
        preferences = field(flowType, "p");
        workerRunning = method(worker, "isRunning");
        coordinator = method(coordinatorType, "get", Context.class);
        snapshot = method(coordinatorType, "snapshot");
        matches = method(activityType, "matchesPending", snapshotType);
        state = field(snapshotType, "state");
        retry = field(snapshotType, "canRetryCurrent");
        installerStatus = field(snapshotType, "installerStatus");
        initialized = true;
    }

    /**
     * Reports at most once per guard. The log records only the exception's class name.
     */
    private void report(Exception exception) {
        if (reported) return;
        reported = true;
        Log.e("DrataVioUI", "Exit guard unavailable: " + exception.getClass().getSimpleName());
        Toast.makeText(activity, ExitTexts.get(ContactUi.language(activity), "error"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * getDeclaredField finds only members declared on that exact class, not inherited ones.
     * setAccessible allows private access.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Method method(Class<?> type, String name,
            Class<?>... parameters) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Kept in its own class so the API 30 call is reached only behind the version check.
     */
    private static final class ImeApi30 {
        static boolean shown(WindowInsets insets) {
            return insets.isVisible(WindowInsets.Type.ime());
        }
    }

    /**
     * The returned Runnable keeps the same dispatcher and callback instance, because unregistering
     * needs that identical callback object.
     */
    private static final class BackApi33 {
        static Runnable register(Activity activity, Runnable action) {
            OnBackInvokedCallback callback = action::run;
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback);
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
