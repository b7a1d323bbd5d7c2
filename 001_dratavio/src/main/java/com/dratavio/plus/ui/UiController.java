/*
 * Adds extra behaviour to the install screen from outside its activity. A 200 ms tick and every
 * global layout pass call refresh. refresh reads the activity's private state by reflection,
 * passes it to UiPolicy for a decision, and lets each presenter and controller adjust the body
 * layout. Buttons are mapped to action ids by their label text. Guarded actions are disabled while
 * the policy forbids them and restored afterwards. Each pass picks one prompt target, a button or
 * the code field, and pulses it on a schedule. Focus regain, configuration change or a new prompt
 * key rearm that schedule, and typing or other interaction cancels it. Any reflective failure
 * disables the install and retry buttons and shows a localized notice.
 */
package com.dratavio.plus.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.look.CodeScreen;
import com.dratavio.share.plus.ErrorVisibility;
import com.dratavio.share.plus.SoftwareUpdates;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class UiController {
    /**
     * Tint handed to the ActivityIndicator that updateIndicator builds.
     */
    private static final int ACCENT = 0xFF2271B1;
    /**
     * Action ids, matched by comparing a button's trimmed text with the trimmed text(id). The
     * first match in this order wins, so order matters if two ids share a label.
     */
    private static final String[] ACTIONS = {"resume", "activate", "install", "confirm", "recover_install", "retry_install", "install_allow", "give_permission", "allow", "check", "open_folder", "open_guide", "play", "contact_support", "close"};

    private final Activity activity;
    /**
     * Bound to the main looper, so tick and the posted refresh run on the UI thread alongside view
     * changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchaseController purchase;
    private final ScreenLayout screenLayout;
    private final StorageBrowser storageBrowser;
    private final UpdateController updater;
    private final ProgressPresentation progressPresentation;
    private final InstallExitGuard exitGuard;
    private final InstallFailurePresentation failurePresentation;
    /**
     * Decides when a pulse may start. It is reset when waitingForFocus clears and polled on each
     * updatePrompt.
     */
    private final UiPolicy.PulseSchedule schedule = new UiPolicy.PulseSchedule();
    /**
     * Weak keys let buttons dropped from the layout be collected together with the enabled state
     * saved before blocking.
     */
    private final Map<Button, ButtonState> buttons = new WeakHashMap<>();
    /**
     * Keeps each watcher so pause can remove it. containsKey stops a second watcher being added to
     * the same field on later passes.
     */
    private final Map<EditText, TextWatcher> typing = new WeakHashMap<>();
    /**
     * Scratch rectangle reused by every visibleForPrompt call. All calls happen on the main
     * thread.
     */
    private final Rect promptBounds = new Rect();
    private boolean resumed;
    private BluePulse pulse;
    private CodeFieldPulse codePulse;
    private View pulseTarget;
    /**
     * Identity of the current prompt (screen, phase, current id, action). A change restarts the
     * schedule, and the value survives recreation through save.
     */
    private String pulseKey = "";
    /**
     * Target chosen on the last pass, whether or not it is pulsing. pulseTarget is set only while
     * a pulse runs.
     */
    private View scheduledTarget;
    private WindowInputObserver inputObserver;
    private ViewTreeObserver observer;
    /**
     * Re-entry guard; refresh returns at once if a pass is already running.
     */
    private boolean refreshing;
    private boolean rearmPrompt;
    /**
     * When true, the next eligible updatePrompt restarts the schedule from that moment.
     */
    private boolean waitingForFocus;
    /**
     * focusKnown and hadFocus let refresh spot a lost-then-regained window focus. The very first
     * pass only records the state.
     */
    private boolean focusKnown;
    private boolean hadFocus;
    private ActivityIndicator indicator;
    private LinearLayout row;
    private LinearLayout rowBody;
    private TextView status;
    private TextView originalPercent;
    /**
     * Visibility the activity's percent text had before the indicator row hid it; removeIndicator
     * puts it back.
     */
    private int percentVisibility;
    /**
     * Makes the failure log appear once per controller, although reportFailure runs on every
     * failing pass.
     */
    private boolean reportedFailure;

    /**
     * Reflective handles, null until initialize succeeds.
     */
    private Field bodyField, busyField, requestedField, flowField, navigationField, preferencesField, flashField, percentField, snapshotState, snapshotRetry, snapshotStatus;
    private Method textMethod, styleMethod, currentMethod, getCoordinator, getSnapshot, matchesPending, workerRunning, languageMethod;
    private boolean initialized;

    /**
     * Every collaborator receives cancelPrompt, so interaction it handles stops the pulse and
     * makes the schedule wait again. A saved pulseKey is restored from the bundle written by save.
     */
    UiController(Activity screenActivity, Bundle savedState) {
        activity = screenActivity;
        purchase = new PurchaseController(activity, this::cancelPrompt);
        updater = new UpdateController(activity, this::cancelPrompt, "https://updates.example/wp-json/dratavio-updates/v1/latest");
        screenLayout = new ScreenLayout(activity, this::cancelPrompt, updater::checkManually);
        storageBrowser = new StorageBrowser(activity, this::cancelPrompt);
        progressPresentation = new ProgressPresentation(activity);
        exitGuard = new InstallExitGuard(activity, this::cancelPrompt);
        failurePresentation = new InstallFailurePresentation(activity);
        if (savedState != null) pulseKey = savedState.getString("dratavio.ui.pulseKey", "");
    }

    /**
     * Repeated calls return early thanks to resumed. It sets rearmPrompt so the first prompt
     * starts a fresh schedule. Removing tick before posting it keeps only one tick chain alive.
     */
    void resume() {
        if (resumed) return;
        resumed = true;
        purchase.resume();
        updater.resume();
        rearmPrompt = true;
        inputObserver = WindowInputObserver.attach(activity.getWindow(), this::cancelPrompt);
        exitGuard.resume();
        schedule.cancel();
        stopPulse();
        // Stores this observer so pause removes the listener from the same instance, after
        // checking isAlive.
        observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layout);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Undoes resume and has no early return, so repeated calls are harmless. Watchers are detached
     * and cleared, and the next refresh after resume attaches them again.
     */
    void pause() {
        resumed = false;
        purchase.pause();
        updater.pause();
        exitGuard.pause();
        handler.removeCallbacks(tick);
        if (inputObserver != null) inputObserver.detach();
        inputObserver = null;
        // Removes each watcher from its own field before the map is cleared.
        for (Map.Entry<EditText, TextWatcher> entry : typing.entrySet()) entry.getKey().removeTextChangedListener(entry.getValue());
        typing.clear();
        if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(layout);
        observer = null;
        schedule.cancel();
        waitingForFocus = false;
        stopPulse();
        if (indicator != null) indicator.stop();
    }

    /**
     * Calls pause first to stop the tick and listeners, then releases collaborators.
     * removeIndicator also restores the activity's percent text.
     */
    void destroy() { pause(); MapUpdateEntryController.destroyed(activity); purchase.destroy(); screenLayout.destroy(); storageBrowser.destroy(); updater.destroy(); exitGuard.destroy(); failurePresentation.destroy(); buttons.clear(); removeIndicator(); progressPresentation.destroy(); }

    void save(Bundle out) { out.putString("dratavio.ui.pulseKey", pulseKey); }

    /**
     * Drops any pulse and rearms it. The refresh is posted, not run directly, so it happens after
     * the current message finishes.
     */
    void changedConfiguration() { cancelPrompt(); rearmPrompt = true; if (resumed) handler.post(new Runnable() { @Override public void run() { refresh(); } }); }

    /**
     * Reposts itself every 200 ms only while resumed. pause removes the pending copy.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            refresh();
            handler.postDelayed(this, 200L);
        }
    };

    /**
     * Refreshes after every layout pass; the refreshing flag blocks nested passes.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layout = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() { refresh(); }
    };

    /**
     * Resolves private members by name only once. A missing class, field or method throws and
     * leaves initialized false. Every later refresh then retries and lands in reportFailure.
     */
    private void initialize() throws Exception {
        if (initialized) return;
        Class<?> activityClass = activity.getClass();
        bodyField = field(activityClass, "body");
        busyField = field(activityClass, "busy");
        requestedField = field(activityClass, "serviceRequested");
        flowField = field(activityClass, "flow");
        navigationField = field(activityClass, "navigation");
        flashField = field(activityClass, "flash");
        percentField = field(activityClass, "percentText");
        textMethod = method(activityClass, "t", String.class);
        styleMethod = method(activityClass, "styleButton", Button.class, boolean.class, boolean.class);
        ClassLoader loader = activity.getClassLoader();
        // The flow object's field p holds the SharedPreferences that refresh reads phase, error
        // and progress from.
        preferencesField = field(loader.loadClass("com.dratavio.plus.FlowState"), "p");
        currentMethod = method(loader.loadClass("com.dratavio.plus.core.ScreenFlow"), "current");
        Class<?> coordinator = loader.loadClass("com.dratavio.plus.install.InstallCoordinator");
        Class<?> snapshot = loader.loadClass("com.dratavio.plus.install.InstallCoordinator$Snapshot");
        // get(Context) is static, so refresh invokes it with a null receiver.
        getCoordinator = method(coordinator, "get", Context.class);
        getSnapshot = method(coordinator, "snapshot");
        snapshotState = field(snapshot, "state");
        snapshotRetry = field(snapshot, "canRetryCurrent");
        snapshotStatus = field(snapshot, "installerStatus");
        matchesPending = method(activityClass, "matchesPending", snapshot);
        workerRunning = method(loader.loadClass("com.dratavio.plus.DemoWorkService"), "isRunning");
        languageMethod = method(loader.loadClass("com.dratavio.plus.Texts"), "language", Context.class);
        initialized = true;
    }

    /**
     * Each pass gathers state, runs UiPolicy, lets the presenters edit the body, guards the
     * buttons, updates the indicator, and finally chooses and updates the prompt.
     */
    private void refresh() {
        if (!resumed || refreshing || activity.isFinishing() || activity.isDestroyed()) return;
        refreshing = true;
        boolean focus = activity.hasWindowFocus();
        // Focus coming back after being lost counts as a new chance to prompt, so the schedule
        // rearms.
        if (focusKnown && !hadFocus && focus) rearmPrompt = true;
        focusKnown = true;
        hadFocus = focus;
        List<Button> live = new ArrayList<>();
        try {
            initialize();
            LinearLayout body = (LinearLayout) bodyField.get(activity);
            Object flow = flowField.get(activity);
            Object navigation = navigationField.get(activity);
            // This return runs inside try, so finally still clears refreshing.
            if (body == null || flow == null || navigation == null) return;
            SharedPreferences preferences = (SharedPreferences) preferencesField.get(flow);
            String screen = String.valueOf(currentMethod.invoke(navigation));
            // Phase defaults to NEW when preferences hold none.
            String phase = preferences.getString("phase", "NEW");
            Object snapshot = getSnapshot.invoke(getCoordinator.invoke(null, activity));
            // Only a Boolean TRUE counts; null or false gives false. installerState is then empty,
            // but retry and installer status are still read from the snapshot.
            boolean matches = Boolean.TRUE.equals(matchesPending.invoke(activity, snapshot));
            UiPolicy.Input input = new UiPolicy.Input(
                    screen,
                    phase,
                    preferences.getString("error", ""),
                    busyField.getBoolean(activity),
                    requestedField.getBoolean(activity),
                    Boolean.TRUE.equals(workerRunning.invoke(null)),
                    matches,
                    matches ? String.valueOf(snapshotState.get(snapshot)) : "",
                    snapshotRetry.getBoolean(snapshot),
                    snapshotStatus.getInt(snapshot));
            UiPolicy.Decision decision = UiPolicy.evaluate(input);

            // Presenters run before collect, so buttons they add or relabel are part of live and
            // of the prompt choice.
            CompletionPresentation.refresh(body, screen, text("uninstall"), text("complete_body"), localized("complete"));
            purchase.refresh(body, screen);
            CodeScreen.arrange(body, screen);
            failurePresentation.refresh(body, snapshot, matches, screen, decision.workInProgress);
            collect(body, live);
            observeTyping(body);

            // A flash that repeats infinitely with a 2200 ms duration is cancelled and cleared.
            // Enabled buttons with white text are restyled through styleButton(button, true,
            // true).
            ValueAnimator flash = (ValueAnimator) flashField.get(activity);
            boolean blueFlash = flash != null && flash.getRepeatCount() == ValueAnimator.INFINITE && flash.getDuration() == 2200L;
            if (blueFlash) { flash.cancel(); flashField.set(activity, null); }
            for (Button button : live) {
                String action = action(button);
                if (action == null) continue;
                if (blueFlash && button.isEnabled() && button.getCurrentTextColor() == Color.WHITE) styleMethod.invoke(activity, button, true, true);
                // Runs for every labelled button so each gets a ButtonState on first sight, even
                // unguarded ones.
                guard(button, action, decision);
            }
            updateIndicator(body, input, decision, preferences);
            // Tells the progress presenter whether the indicator row currently sits in this body.
            progressPresentation.refresh(body, row != null && row.getParent() == body);
            screenLayout.refresh(body, screen);
            MapUpdateEntryController.refresh(activity, body, screen);
            SoftwareUpdates.refresh(activity, body, screen);
            ErrorVisibility.refresh(activity, body, screen);
            storageBrowser.refresh(body);
            updater.refresh(body, screen);
            exitGuard.refresh(input);

            // Lowest priority number wins. With >=, ties keep the earlier button in collect's
            // depth-first order. For example, priorities 3 then 1 select the second button.
            Button promptButton = null;
            EditText promptInput = null;
            String promptAction = "";
            int bestPriority = Integer.MAX_VALUE;
            for (Button button : live) {
                String action = action(button);
                if (action == null || !visibleForPrompt(button) || !UiPolicy.promptAllowed(input, decision, action)) continue;
                // On the code screen, while purchase favours code entry, only actions
                // codeEntryPromptAllowed accepts can be prompted.
                if ("CODE".equals(screen) && purchase.prioritizesCodeEntry() && !UiPolicy.codeEntryPromptAllowed(action)) continue;
                int priority = UiPolicy.promptPriority(action, primary(button));
                if (priority >= bestPriority) continue;
                bestPriority = priority;
                promptButton = button;
                promptAction = action;
            }
            // The purchase target must beat the best button strictly, and it is considered only
            // while no work is in progress.
            if (!decision.workInProgress) {
                Button productAction = purchase.promptTarget();
                if (visibleForPrompt(productAction)) {
                    String action = "purchase_" + purchase.promptIdentity();
                    int priority = UiPolicy.promptPriority(action, primary(productAction));
                    if (priority < bestPriority) { promptButton = productAction; promptAction = action; }
                }
            }
            EditText mainCodeInput = purchase.codePromptTarget();
            // A visible main code field overrides any button target and uses action enter_code.
            if (!decision.workInProgress && visibleForPrompt(mainCodeInput)) { promptInput = mainCodeInput; promptButton = null; promptAction = "enter_code"; }
            // For example, screen CODE, phase NEW, no current_id and action enter_code give
            // "CODE|NEW||enter_code".
            String key = screen + '|' + phase + '|' + preferences.getString("current_id", "") + '|' + promptAction;
            updatePrompt(promptInput != null ? promptInput : promptButton, key);
        } catch (Exception e) {
            schedule.cancel();
            stopPulse();
            if (indicator != null) indicator.stop();
            reportFailure(e);
        } finally { refreshing = false; }
    }

    /**
     * The enabled state and primary look are recorded on first sight, before any blocking.
     * Blocking saves wasEnabled only on the transition and restyles as disabled. It restyles again
     * if something re-enabled the button while blocked. Unblocking restores the saved state, e.g.
     * a button disabled before blocking stays disabled.
     */
    private void guard(Button button, String action, UiPolicy.Decision decision) throws Exception {
        ButtonState state = buttons.get(button);
        if (state == null) {
            state = new ButtonState(button.isEnabled(), primary(button));
            buttons.put(button, state);
        }
        if (!guardedAction(action)) return;
        if (!UiPolicy.actionAllowed(decision, action)) {
            if (!state.blocked) state.wasEnabled = button.isEnabled();
            if (!state.blocked || button.isEnabled()) styleMethod.invoke(activity, button, state.primary, false);
            state.blocked = true;
        } else if (state.blocked) {
            styleMethod.invoke(activity, button, state.primary, state.wasEnabled);
            state.blocked = false;
        }
    }

    /**
     * Returns null for purchase-owned buttons and unmatched labels. It throws if text() fails.
     */
    private String action(Button button) throws Exception {
        if (purchase.owns(button)) return null;
        String text = button.getText().toString().trim();
        for (String id : ACTIONS) if (text.equals(text(id).trim())) return id;
        return null;
    }

    /**
     * Only these actions are blocked when UiPolicy.actionAllowed refuses them; all other actions
     * pass through guard untouched.
     */
    private static boolean guardedAction(String action) {
        return "install".equals(action) || "recover_install".equals(action) || "retry_install".equals(action)
                || "install_allow".equals(action) || "give_permission".equals(action) || "allow".equals(action)
                || "check".equals(action);
    }

    /**
     * Null-safe. The view must be enabled, shown, sized, and have a non-empty on-screen part;
     * promptBounds is filled as a side effect.
     */
    private boolean visibleForPrompt(View view) {
        return view != null && view.isEnabled() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(promptBounds) && promptBounds.width() > 0 && promptBounds.height() > 0;
    }

    /**
     * Setting waitingForFocus makes the next eligible pass restart the schedule from that moment.
     */
    private void cancelPrompt() { schedule.cancel(); waitingForFocus = true; stopPulse(); }

    /**
     * Used only by reportFailure, which disables these buttons together with install.
     */
    private static boolean isRetry(String action) { return "check".equals(action) || "retry_install".equals(action) || "recover_install".equals(action); }

    /**
     * While a BluePulse owns the button, this returns the primary flag the pulse recorded instead
     * of the live text colour.
     */
    private boolean primary(Button button) {
        return pulse != null && pulse.owns(button) ? pulse.originalPrimary() : button.getCurrentTextColor() == Color.WHITE;
    }

    /**
     * Walks the tree recursively. Any text change while resumed cancels the prompt, so the pulse
     * never competes with typing.
     */
    private void observeTyping(View view) {
        if (view instanceof EditText && !typing.containsKey(view)) {
            EditText field = (EditText) view;
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence sequence, int start, int removed, int added) {}
                @Override public void onTextChanged(CharSequence sequence, int start, int removed, int added) { if (resumed) cancelPrompt(); }
                @Override public void afterTextChanged(Editable editable) {}
            };
            typing.put(field, watcher);
            field.addTextChangedListener(watcher);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) observeTyping(group.getChildAt(i));
        }
    }

    /**
     * A new key, a new target or a pending rearm restarts everything. The pulse then waits for an
     * eligible pass and for the schedule to come due.
     */
    private void updatePrompt(View target, String key) {
        if (rearmPrompt || !key.equals(pulseKey) || scheduledTarget != target) {
            pulseKey = key;
            scheduledTarget = target;
            rearmPrompt = false;
            stopPulse();
            schedule.cancel();
            waitingForFocus = true;
        }
        // Stops a pulse left on a view that is no longer the target, even when the key has not
        // changed.
        if (pulseTarget != null && pulseTarget != target) stopPulse();
        boolean eligible = UiPolicy.hintEligible(resumed, activity.hasWindowFocus(), visibleForPrompt(target), target != null && target.isEnabled(),
                inputObserver != null && inputObserver.isInteracting(), ValueAnimator.areAnimatorsEnabled());
        // Not eligible: the schedule waits again, so it restarts from zero once conditions return.
        if (!eligible) { schedule.cancel(); waitingForFocus = true; stopPulse(); return; }
        long now = SystemClock.elapsedRealtime();
        // Resets the schedule to now, so the delay counts from when prompting became possible.
        if (waitingForFocus) { schedule.reset(now); waitingForFocus = false; }
        // A running pulse is left alone and is not restarted on every tick.
        if ((pulse != null && pulse.isRunning()) || (codePulse != null && codePulse.isRunning())) return;
        // A poll result of zero means no pulse is due yet.
        if (schedule.poll(now, true, true) == 0) return;
        stopPulse();
        pulseTarget = target;
        // EditText gets a CodeFieldPulse and Button gets a BluePulse; other view types are
        // recorded but not pulsed.
        if (target instanceof EditText) { codePulse = new CodeFieldPulse((TextView) target); codePulse.start(); }
        else if (target instanceof Button) { pulse = new BluePulse((Button) target); pulse.start(); }
    }

    /**
     * Clears both pulse kinds and the target, so primary reads live colours again.
     */
    private void stopPulse() {
        if (pulse != null) { pulse.stop(); pulse = null; }
        if (codePulse != null) { codePulse.stop(); codePulse = null; }
        pulseTarget = null;
    }

    /**
     * Shown only while work is in progress. The row is rebuilt if the body changed or the row was
     * detached. It goes right after the activity's percent text, else after the first
     * ThickProgress child, else at the end.
     */
    private void updateIndicator(LinearLayout body, UiPolicy.Input input, UiPolicy.Decision decision, SharedPreferences preferences) throws Exception {
        if (!decision.workInProgress) { removeIndicator(); return; }
        if (rowBody != body || row == null || row.getParent() == null) {
            removeIndicator();
            rowBody = body;
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(6), dp(4), dp(6));
            indicator = new ActivityIndicator(activity, ACCENT);
            row.addView(indicator, new LinearLayout.LayoutParams(dp(76), dp(76)));
            status = new TextView(activity);
            status.setTextSize(16f);
            status.setTextColor(0xFF173A57);
            status.setPadding(dp(12), 0, 0, 0);
            status.setGravity(Gravity.CENTER_VERTICAL);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            row.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            originalPercent = (TextView) percentField.get(activity);
            int insertAt = body.getChildCount();
            if (originalPercent != null && originalPercent.getParent() == body) insertAt = body.indexOfChild(originalPercent) + 1;
            else for (int i = 0; i < body.getChildCount(); i++) if ("com.dratavio.plus.ThickProgress".equals(body.getChildAt(i).getClass().getName())) { insertAt = i + 1; break; }
            body.addView(row, insertAt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            InstallLook.centerRow(row, indicator, status, body);

            // Hides the activity's own percent text while the row shows progress, remembering its
            // visibility first.
            if (originalPercent != null) {
                percentVisibility = originalPercent.getVisibility();
                originalPercent.setVisibility(View.GONE);
            }
        }
        // Percent is computed only while downloading or extracting; otherwise -1, which leaves the
        // percent out of the description.
        int percent = "DOWNLOADING".equals(input.phase) || "EXTRACTING".equals(input.phase)
                ? UiPolicy.percent(preferences.getLong("progress", 0), preferences.getLong("total", 0), false) : -1;
        String text;
        // Installer state wins over phase: AWAITING_RESULT or STAGING show the Android message
        // whatever the phase is.
        if ("AWAITING_RESULT".equals(input.installerState) || "STAGING".equals(input.installerState)) text = localized("android");
        else if ("VERIFYING".equals(input.installerState) || "VERIFYING_FILE".equals(input.phase)) text = text("phase_verify");
        else if ("DOWNLOADING".equals(input.phase)) text = text("phase_download");
        else if ("EXTRACTING".equals(input.phase)) text = text("phase_extract");
        else if ("COMPLETING".equals(input.phase)) text = text("phase_finish");
        else text = text("working");
        // On the CHECKING screen, the purchase status text replaces the phase text when one
        // exists.
        if ("CHECKING".equals(input.screen) && purchase.currentStatusText() != null) text = purchase.currentStatusText();
        // For example, percent 42 formats 0.42 with the default locale, giving "42%" in English
        // after the separator.
        String description = text + (percent >= 0 ? " · " + NumberFormat.getPercentInstance().format(percent / 100.0) : "");
        // The text is set only when it differs, because this runs on every tick and layout pass.
        if (!text.contentEquals(status.getText())) status.setText(text);
        row.setContentDescription(description);
        indicator.update(percent, true);
        // Hides the percent text again if something made it visible after the row was built.
        if (originalPercent != null && originalPercent.getVisibility() != View.GONE) originalPercent.setVisibility(View.GONE);
    }

    /**
     * Stops the animation, detaches the row, restores the percent text and clears every reference.
     * A second call then does nothing.
     */
    private void removeIndicator() {
        if (indicator != null) indicator.stop();
        if (row != null && row.getParent() instanceof ViewGroup) ((ViewGroup) row.getParent()).removeView(row);
        if (originalPercent != null) originalPercent.setVisibility(percentVisibility);
        row = null; rowBody = null; status = null; indicator = null; originalPercent = null;
    }

    /**
     * Logs only the exception class, and only once. Install and retry buttons are disabled on
     * every failing pass. The tagged notice is added once, at the top of the content's first
     * LinearLayout.
     */
    private void reportFailure(Exception e) {
        if (!reportedFailure) {
            Log.e("VendorUI", "UI adapter unavailable: " + e.getClass().getSimpleName());
            reportedFailure = true;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<Button> live = new ArrayList<>();
        if (content != null) collect(content, live);
        for (Button button : live) {
            try {
                String action = action(button);
                // action throws while textMethod is unresolved; such buttons are left unchanged.
                if (action != null && (isRetry(action) || "install".equals(action))) { button.setEnabled(false); button.setAlpha(0.5f); }
            } catch (Exception ignored) {}
        }
        if (content == null || content.findViewWithTag("dratavio.ui.failure") != null) return;
        if (content.getChildCount() > 0 && content.getChildAt(0) instanceof LinearLayout) {
            TextView text = new TextView(activity);
            text.setTag("dratavio.ui.failure");
            text.setText(localized("failure"));
            text.setTextColor(0xFF173A57);
            text.setTextSize(15f);
            text.setPadding(dp(16), dp(8), dp(16), dp(8));
            ((LinearLayout) content.getChildAt(0)).addView(text, 0);
        }
    }

    /**
     * The language comes from Texts.language when available, else the default locale. Any key
     * other than complete or android returns the failure notice.
     */
    private String localized(String key) {
        String language = Locale.getDefault().getLanguage();
        try { if (languageMethod != null) language = String.valueOf(languageMethod.invoke(null, activity)); } catch (Exception ignored) {}
        if ("complete".equals(key)) return CompletionPresentation.body(language);
        if ("android".equals(key)) {
            if ("ru".equals(language)) return "Android устанавливает приложение…";
            if ("uk".equals(language)) return "Android установлює застосунок…";
            if ("pl".equals(language)) return "Android instaluje aplikację…";
            if ("de".equals(language)) return "Android installiert die App…";
            return "Android is installing the app…";
        }
        if ("ru".equals(language)) return "Не удалось обновить экран установки. Закройте и снова откройте приложение.";
        if ("uk".equals(language)) return "Не вдалося оновити екран установлення. Закрийте та знову відкрийте застосунок.";
        if ("pl".equals(language)) return "Nie można odświeżyć ekranu instalacji. Zamknij i otwórz aplikację ponownie.";
        if ("de".equals(language)) return "Die Installationsanzeige konnte nicht aktualisiert werden. Bitte öffnen Sie die App erneut.";
        return "The installation screen could not refresh. Close and reopen the app.";
    }

    /**
     * Calls the activity's t(String). String.valueOf turns a null result into the text "null".
     */
    private String text(String id) throws Exception { return String.valueOf(textMethod.invoke(activity, id)); }

    /**
     * Rounds to whole pixels; at density 2.0, dp(6) is 12.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * getDeclaredField finds only members declared on that exact class, not inherited ones;
     * setAccessible opens private ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Method method(Class<?> type, String name, Class<?>... arguments) throws Exception {
        Method method = type.getDeclaredMethod(name, arguments);
        method.setAccessible(true);
        return method;
    }

    /**
     * Depth-first, in child order; this order decides ties in prompt selection.
     */
    private static void collect(View view, List<Button> out) {
        if (view instanceof Button) out.add((Button) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Per-button record: primary is fixed at first sight, wasEnabled holds the state to restore,
     * and blocked marks that guard has disabled it.
     */
    private static final class ButtonState {
        final boolean primary;
        boolean wasEnabled;
        boolean blocked;

        ButtonState(boolean enabled, boolean isPrimary) {
            wasEnabled = enabled;
            primary = isPrimary;
        }
    }
}
