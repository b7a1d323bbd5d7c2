/*
 * Adds a purchase panel to the host activity's layout on the code-entry and start screens, and
 * drives reserving a request number, telling the seller about it and opening a checkout page in
 * the browser. It reads and calls the activity's private members through reflection, resolved once
 * by initialize, and takes a fresh State snapshot before each decision. refresh rebuilds or reuses
 * the panel, asks PurchasePolicy which controls to show, and may post an automatic reservation to
 * the main-thread handler. Button actions are passed to ServiceAvailability; network work runs
 * through the activity's execute method, and a completion callback re-renders and may open
 * checkout. Progress and idempotency keys persist in a private preferences file, and resume and
 * pause gate every action.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.look.PurchaseLook;
import com.dratavio.share.plus.PageTransitions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One instance is tied to one activity, given in the constructor; its lifecycle calls resume,
 * pause and destroy, and refresh touches views, so it belongs on the main thread.
 */
final class PurchaseController {
    /**
     * Bound to the main looper, so automaticReserve runs on the UI thread after the refresh that
     * posted it has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final Runnable cancelPrompt;
    private final SharedPreferences local;
    /**
     * Activity views that hideOriginalRequestControls set to GONE; clear sets them back to
     * VISIBLE. A view is only added while it is visible, so it is not recorded twice for one
     * hiding.
     */
    private final List<View> hidden = new ArrayList<>();

    /**
     * Reflective handles into the activity, session, flow and helper classes, all filled by
     * initialize; the flag turns true only after every lookup succeeded.
     */
    private boolean initialized;
    private Field flowField, flowPrefs, sessionPrefs, preflightField, requirementsField;
    private Field busyField, serviceField, navigationField, codeField;
    private Method sessionMethod, activeMethod, requestedMethod, demoMethod, proceedMethod;
    private Method currentMethod, showMethod, textMethod, styleMethod, languageMethod;
    private Method workerMethod, verifyPermission, storagePreflight, blockMethod;
    private Method deviceMethod, renderMethod, executeMethod;
    private Class<?> workClass;
    private Object sessionLock;
    private Object codeScreen;

    private String appKey;
    /**
     * elapsedRealtime deadline before which buy stays disabled; openCheckoutAvailable sets it 1500
     * ms ahead and resets it to 0 when no browser is found.
     */
    private long launchCooldown;
    /**
     * Holds a text key, not display text; execute sets it and its completion clears it. Volatile
     * because currentStatusText may read it from a thread other than the one that wrote it.
     */
    private volatile String workingText;

    private LinearLayout panel, host;
    private Button buy, create, retryReserve, codeOnly;
    private TextView numberLabel, hint, languageHint;
    private Button prompt;
    private Button startContinue;
    /**
     * Footer and language joined, for example "CODE|en"; a different key forces the panel to be
     * rebuilt so labels follow a language change.
     */
    private String panelKey = "";
    private EditText codePrompt;
    /**
     * Set when the current screen's policy puts the code field ahead of the buttons; reset by
     * pause, refresh and clear.
     */
    private boolean codePriority;
    private EditText observedCode;
    private TextWatcher codeWatcher;
    /**
     * Becomes true once the user touches or types in the code field and stays true until the
     * Continue button on the start screen resets it.
     */
    private boolean codeInteraction;
    /**
     * True after the user picked buying (buy or Continue); cleared by code entry, by a visible
     * keyboard and by the code-only button.
     */
    private boolean purchaseChoice;
    private boolean resumed;
    /**
     * Keeps refresh from posting automaticReserve again while a post is pending.
     */
    private boolean reserveQueued;

    PurchaseController(Activity activity, Runnable cancelPrompt) {
        this.activity = activity;
        this.cancelPrompt = cancelPrompt;
        // Keys kept here: code_only, bridge_reserve_attempted, bridge_reserve_key, bridge_error,
        // bridge_notify_request, bridge_notify_key, bridge_notify_status and checkout_request.
        this.local = activity.getSharedPreferences("purchase_ui_v1", Context.MODE_PRIVATE);
    }

    void resume() {
        resumed = true;
    }

    /**
     * Drops any pending automatic reservation and the prompt targets so nothing fires while the
     * activity is not in front; all click paths check resumed as well.
     */
    void pause() {
        resumed = false;
        handler.removeCallbacks(automaticReserve);
        reserveQueued = false;
        prompt = null;
        codePrompt = null;
        codePriority = false;
    }

    /**
     * pause first so no callback is left queued, then clear restores hidden views and detaches the
     * panel.
     */
    void destroy() {
        pause();
        clear();
    }

    /**
     * The button the caller may highlight: buy, or retryReserve when buy is disabled, as picked by
     * the last refresh; null after pause or when code entry has priority.
     */
    Button promptTarget() {
        return prompt;
    }

    EditText codePromptTarget() {
        return codePrompt;
    }

    boolean prioritizesCodeEntry() {
        return codePriority;
    }

    boolean owns(Button button) {
        return button == buy || button == create || button == retryReserve || button == codeOnly;
    }

    /**
     * Translates the stored key, for example "requesting" or "notifying", into the current
     * language.
     */
    String currentStatusText() {
        return workingText == null ? null : words(workingText);
    }

    /**
     * Stable identifiers for the prompt button, so callers can compare prompts without holding
     * view references; empty when there is no prompt.
     */
    String promptIdentity() {
        if (prompt == buy) return "buy";
        if (prompt == create) return "notify";
        if (prompt == retryReserve) return "reserve";
        return "";
    }

    /**
     * Called for each render of the host. It removes the panel when the app is in demo mode, the
     * session is already active or completed, or the footer is neither CODE nor START; otherwise
     * it lays out the controls for the current state.
     */
    void refresh(LinearLayout host, String footer) throws Exception {
        initialize();
        State state = state();
        // The activity no longer reports busy, so any leftover status key is dropped even if the
        // completion callback did not run.
        if (!state.busy) workingText = null;
        // Prompt targets are recomputed from scratch below; leaving old ones would point at
        // buttons that may now be hidden.
        prompt = null;
        codePrompt = null;
        codePriority = false;
        if (!state.live || state.active || (!"CODE".equals(footer) && !"START".equals(footer))) {
            clear();
            return;
        }

        String mode = footer + "|" + state.language;
        // The panel is reused only if it is still attached to the same host with the same footer
        // and language; a host that dropped its children leaves panel.getParent() null and forces
        // a rebuild.
        if (this.host != host || panel == null || panel.getParent() == null || !mode.equals(panelKey)) {
            clear();
            this.host = host;
            panelKey = mode;
            panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setTag("dratavio.purchase.panel");
            panel.setPadding(0, dp(4), 0, dp(4));
            // On the CODE footer the panel holds the number label, two hint lines and three
            // buttons, inserted just before the first EditText child so it sits above the code
            // field; with no EditText it goes at the end.
            if (!"START".equals(footer)) {
                numberLabel = label(24, true);
                numberLabel.setTextIsSelectable(true);
                numberLabel.setTag("dratavio.request.number");
                numberLabel.setGravity(Gravity.CENTER);
                numberLabel.setPadding(dp(12), dp(8), dp(12), dp(8));
                GradientDrawable level = new GradientDrawable();
                level.setColor(0xFFF7FBFF);
                level.setStroke(dp(2), 0xFF2271B1);
                level.setCornerRadius(dp(12));
                numberLabel.setBackground(level);
                hint = label(14, false);
                languageHint = label(14, false);
                buy = button("buy", true, this::purchaseCode);
                create = button("request_code", true, this::confirmRequest);
                retryReserve = button("retry_reserve", true, this::reserveNumber);
                int insertAt = host.getChildCount();
                for (int i = 0; i < host.getChildCount(); i++) {
                    if (host.getChildAt(i) instanceof EditText) {
                        insertAt = i;
                        break;
                    }
                }
                host.addView(panel, insertAt, new LinearLayout.LayoutParams(-1, -2));
            } else {
                // On the START footer only the code-only button is added, appended after the
                // host's own controls.
                codeOnly = button("code_ready", false, this::existingCode);
                host.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            }
        }

        if ("START".equals(footer)) {
            bindContinue(host);
            // Code-only stays usable only when no work, worker or service request is running,
            // since existingCode checks the same conditions.
            enabled(codeOnly, false, !state.busy && !state.worker && !state.service);
            return;
        }
        EditText code = findCodeInput();
        observeCodeEntry(code);
        String codeHint = words("enter_code");
        // setHint is called only when the hint differs, so repeated refreshes do not reset the
        // field's hint each time.
        if (code != null && !codeHint.contentEquals(code.getHint() == null ? "" : code.getHint())) {
            code.setHint(codeHint);
        }
        hideOriginalRequestControls(state);

        boolean valid = valid(state);
        boolean noRequest = empty(state);
        boolean opened = opened(state);
        // This local shadows the codeOnly button field for the rest of the method; it is true when
        // code-only was chosen earlier or the user has already typed or tapped in the code field.
        boolean codeOnly = local.getBoolean("code_only", false) || codeInteraction;
        String notification = notificationStatus(state);
        boolean keyboard = keyboardForCode();
        // A visible keyboard over the code field means the user is entering a code, so an earlier
        // buying choice is withdrawn before the policy is asked.
        if (keyboard) purchaseChoice = false;
        PurchasePolicy.CodeActions actions = PurchasePolicy.codeActions(codeOnly, valid, noRequest, reserveAttempted(), keyboard, state.typed, notification, opened, purchaseChoice);
        codePriority = actions.prioritizeCodeEntry;
        positionPanel(actions.compact);
        numberLabel.setVisibility(actions.showNumber ? View.VISIBLE : View.GONE);
        // Locale.ROOT keeps the request number in ASCII digits whatever the device locale.
        if (valid) setText(numberLabel, String.format(Locale.ROOT, words("request_number"), state.number));
        buy.setVisibility(actions.showBuy ? View.VISIBLE : View.GONE);
        create.setVisibility(actions.showNotify ? View.VISIBLE : View.GONE);
        retryReserve.setVisibility(actions.showRetry ? View.VISIBLE : View.GONE);
        setText(create, words("accepted".equals(notification) ? "request_accepted" : "request_code"));
        setText(buy, words(opened ? "reopen" : "buy"));
        // Buy works either when a checkout can open now or when a number can first be reserved for
        // purchase, and never during the launch cooldown.
        enabled(buy, actions.buyPrimary, (mayPurchase(state) || mayReserveForPurchase(state)) && SystemClock.elapsedRealtime() >= launchCooldown);
        // Once the seller notification was accepted for this request, the notify button stays
        // visible but disabled and its text changes.
        enabled(create, true, mayNotify(state, true) && !"accepted".equals(notification));
        PurchaseLook.soften(create);
        enabled(retryReserve, false, mayReserve(state));
        // For example, not code-only, a valid request and checkout not yet opened gives
        // "before_payment"; no request at all gives "requesting", or "bridge_problem" once a
        // reservation was already tried.
        String messageId = codeOnly ? "code_only_hint"
                : valid ? (opened ? "after_payment" : "before_payment")
                : noRequest ? (reserveAttempted() ? "bridge_problem" : "requesting") : "partial_request";
        // A notification status for the current request overrides the payment hint;
        // notificationStatus is empty for other requests, so none of these match then.
        if (!codeOnly && valid && "unknown".equals(notification)) messageId = "notification_unknown";
        else if (!codeOnly && valid && "failed".equals(notification)) messageId = "notification_failed";
        else if (!codeOnly && valid && "accepted".equals(notification)) messageId = "notification_accepted";
        setText(hint, words(messageId));
        hint.setVisibility(keyboard ? View.GONE : View.VISIBLE);
        // The checkout language note is shown only for en and de, with a valid request and a
        // full-size panel.
        boolean englishCheckout = "en".equals(state.language) || "de".equals(state.language);
        languageHint.setVisibility(englishCheckout && valid && !actions.compact ? View.VISIBLE : View.GONE);
        if (englishCheckout) setText(languageHint, words("checkout_language"));

        // Posted rather than run inline so the reservation starts after this render completes;
        // reserveQueued keeps repeated refreshes from posting it twice before it runs or pause
        // removes it.
        if (canAutomaticallyReserve(state) && resumed && !reserveQueued) {
            reserveQueued = true;
            handler.post(automaticReserve);
        }
        // The code field is offered as a prompt target only when policy asks for it, the activity
        // passed preflight and has requirements, nothing is running, and the field is enabled,
        // shown and empty.
        if (actions.promptEmptyCode && resumed && state.preflight && state.requirements != null && !state.busy && !state.worker && !state.service) {
            EditText target = findCodeInput();
            if (target != null && target.isEnabled() && target.isShown() && target.getText().length() == 0) {
                codePrompt = target;
            }
        }
        // Without code priority, typed text or running work, buy is preferred as prompt;
        // retryReserve is used only if it is both visible and enabled.
        if (!codePriority && !state.typed && !state.busy && !state.worker && !state.service) {
            if (buy.isEnabled()) prompt = buy;
            else if (retryReserve.getVisibility() == View.VISIBLE && retryReserve.isEnabled()) prompt = retryReserve;
        }
    }

    /**
     * Runs once; if any class or member lookup throws, initialized stays false and the next call
     * repeats all lookups from the start.
     */
    private void initialize() throws Exception {
        if (initialized) return;
        Class<?> activityClass = activity.getClass();
        ClassLoader loader = activity.getClassLoader();
        Class<?> sessionClass = loader.loadClass("com.dratavio.plus.SessionStore");
        appKey = (String) field(loader.loadClass("com.dratavio.plus.WordPressBackend"), "APP_KEY").get(null);
        flowField = field(activityClass, "flow");
        flowPrefs = field(loader.loadClass("com.dratavio.plus.FlowState"), "p");
        sessionMethod = method(activityClass, "session");
        activeMethod = method(sessionClass, "active");
        sessionPrefs = field(sessionClass, "p");
        requestedMethod = method(sessionClass, "requested", JSONObject.class);
        // The session's static lock object, later used to serialize the identity check and write
        // after a reservation.
        sessionLock = field(sessionClass, "LOCK").get(null);
        demoMethod = method(activityClass, "demo");
        proceedMethod = method(activityClass, "proceed");
        preflightField = field(activityClass, "preflightPassed");
        requirementsField = field(activityClass, "requirements");
        busyField = field(activityClass, "busy");
        serviceField = field(activityClass, "serviceRequested");
        navigationField = field(activityClass, "navigation");
        codeField = field(activityClass, "codeText");

        Class<?> flowClass = loader.loadClass("com.dratavio.plus.core.ScreenFlow");
        Class<?> screenClass = loader.loadClass("com.dratavio.plus.core.ScreenFlow$Screen");
        currentMethod = method(flowClass, "current");
        showMethod = method(flowClass, "show", screenClass);
        codeScreen = field(screenClass, "CODE").get(null);
        // t is the activity's text lookup, used to match its own Continue, request and sent texts.
        textMethod = method(activityClass, "t", String.class);
        styleMethod = method(activityClass, "styleButton", Button.class, boolean.class, boolean.class);
        languageMethod = method(loader.loadClass("com.dratavio.plus.Texts"), "language", Context.class);
        workerMethod = method(loader.loadClass("com.dratavio.plus.DemoWorkService"), "isRunning");
        verifyPermission = method(activityClass, "verifyApkPermission");
        storagePreflight = method(loader.loadClass("com.dratavio.plus.StorageAccess"), "preflight", Context.class, long.class);
        blockMethod = method(activityClass, "block", Exception.class);
        deviceMethod = method(activityClass, "device");
        renderMethod = method(activityClass, "render");
        // The activity's Work interface, implemented at run time by the proxy in execute.
        workClass = loader.loadClass("com.dratavio.plus.MainActivity$Work");
        executeMethod = method(activityClass, "execute", workClass, Runnable.class);
        initialized = true;
    }

    /**
     * Reads everything as one snapshot so a decision uses consistent values; because it re-reads
     * the activity each time, callers call it again after any wait.
     */
    private State state() throws Exception {
        initialize();
        State state = new State();
        state.screen = String.valueOf(currentMethod.invoke(navigationField.get(activity)));
        // Demo mode counts as not live; any result other than Boolean.TRUE counts as live.
        state.live = !Boolean.TRUE.equals(demoMethod.invoke(activity));
        state.preflight = preflightField.getBoolean(activity);
        state.requirements = (JSONObject) requirementsField.get(activity);
        state.busy = busyField.getBoolean(activity);
        state.service = serviceField.getBoolean(activity);
        state.worker = Boolean.TRUE.equals(workerMethod.invoke(null));
        state.session = sessionMethod.invoke(activity);
        SharedPreferences session = (SharedPreferences) sessionPrefs.get(state.session);
        SharedPreferences flow = (SharedPreferences) flowPrefs.get(flowField.get(activity));
        // The session counts as active if its active method says so, it is marked completed, or
        // the flow phase is COMPLETE.
        state.active = Boolean.TRUE.equals(activeMethod.invoke(state.session))
                || session.getBoolean("completed", false)
                || "COMPLETE".equals(flow.getString("phase", ""));
        // Stored as an int in the session but kept as a long here, matching the long numbers from
        // the server responses.
        state.number = session.getInt("number", 0);
        state.requestId = session.getString("request_id", "");
        String code = (String) codeField.get(activity);
        state.typed = code != null && !code.isEmpty();
        state.language = String.valueOf(languageMethod.invoke(null, activity));
        return state;
    }

    /**
     * A usable request needs both a positive number and an id accepted by PurchasePolicy.
     */
    private boolean valid(State state) {
        return state.number > 0 && PurchasePolicy.validRequestId(state.requestId);
    }

    /**
     * Nothing reserved yet: number 0 and a blank id. A state that is neither valid nor empty shows
     * the "partial_request" hint.
     */
    private boolean empty(State state) {
        return state.number == 0 && state.requestId.trim().isEmpty();
    }

    private boolean reserveAttempted() {
        return local.getBoolean("bridge_reserve_attempted", false);
    }

    /**
     * Automatic reservation happens only once: not in code-only mode, not after the user touched
     * the code field, not after any earlier attempt and not while the keyboard is up.
     */
    private boolean canAutomaticallyReserve(State state) {
        return !local.getBoolean("code_only", false) && !codeInteraction
                && !reserveAttempted() && !keyboardForCode() && mayReserve(state);
    }

    private boolean mayReserve(State state) {
        return PurchasePolicy.mayReserve(state.screen, state.live, state.preflight,
                state.requirements != null, state.busy, state.worker, state.service,
                state.active, state.number, state.requestId, state.typed);
    }

    private boolean mayReserveForPurchase(State state) {
        return PurchasePolicy.mayReserveForPurchase(state.screen, state.live,
                state.preflight, state.requirements != null, state.busy, state.worker,
                state.service, state.active, state.number, state.requestId, state.typed,
                purchaseChoice);
    }

    private boolean mayNotify(State state, boolean manual) {
        return PurchasePolicy.mayNotify(state.screen, state.live, state.preflight,
                state.requirements != null, state.busy, state.worker, state.service,
                state.active, state.number, state.requestId, manual);
    }

    private boolean mayPurchase(State state) {
        return PurchasePolicy.mayPurchase(state.screen, state.live, state.preflight,
                state.requirements != null, state.busy, state.worker, state.service,
                state.active, state.number, state.requestId, state.typed);
    }

    /**
     * Checkout counts as opened when the stored checkout request equals the session's current
     * request id.
     */
    private boolean opened(State state) {
        return state.number > 0 && state.requestId.equals(local.getString("checkout_request", ""));
    }

    /**
     * Status is only reported for the request it was recorded for, so a new request starts with an
     * empty status.
     */
    private String notificationStatus(State state) {
        if (!state.requestId.equals(local.getString("bridge_notify_request", ""))) return "";
        return local.getString("bridge_notify_status", "");
    }

    private void reserveNumber() throws Exception {
        reserveNumber(false);
    }

    /**
     * Both the retry button and automatic reservation arrive here with false;
     * purchaseCodeAvailable passes true so checkout opens after the number is reserved.
     */
    private void reserveNumber(boolean openCheckout) {
        ServiceAvailability.reserveInstallation(this, activity, openCheckout);
    }

    /**
     * Rechecks conditions with a fresh snapshot because time may have passed since the button or
     * post.
     */
    private void reserveNumberAccepted(boolean openCheckout) throws Exception {
        State state = state();
        if (!resumed || !(openCheckout ? mayReserveForPurchase(state) : mayReserve(state))) return;
        cancelPrompt.run();
        // The client request key is reused on every later attempt once saved, so a repeated
        // reservation carries the same key as the first.
        String token = local.getString("bridge_reserve_key", "");
        if (token.isEmpty()) token = randomKey();
        String[] reservedId = {null};
        long[] reservedNumber = {0};
        JSONObject device = (JSONObject) deviceMethod.invoke(activity);
        device.put("lang", state.language);
        device.put("client_request_key", token);
        // Committed before any network call, so the attempted flag and key survive even if the
        // work fails or the process ends, and automatic reservation does not run again.
        commit(local.edit().putString("bridge_reserve_key", token)
                .putBoolean("bridge_reserve_attempted", true)
                .putString("bridge_error", ""));
        execute("requesting", () -> {
            verifyPermission.invoke(activity);
            // Permission and free-space checks run inside the work before contacting the server;
            // min_free_bytes must exist in requirements or getLong throws.
            storagePreflight.invoke(null, activity, state.requirements.getLong("min_free_bytes"));
            JSONObject response;
            try {
                response = new BridgeClient(appKey, state.language).reserve(device);
            } catch (Exception error) {
                bridgeError(error);
                return;
            }
            String requestId = response.optString("request_id", "");
            long number = response.optLong("number", 0);
            // The number must fit the int the session stores; for example 3000000000 exceeds
            // Integer.MAX_VALUE and is rejected as invalid_identity.
            if (!PurchasePolicy.validRequestId(requestId) || number < 1 || number > Integer.MAX_VALUE) {
                bridgeError(new BridgeClient.Failure("invalid_identity"));
                return;
            }
            // Under the session lock, an existing identity must match the response exactly; a
            // session already holding a different id or number makes the work throw instead of
            // overwriting it.
            synchronized (sessionLock) {
                SharedPreferences sessionValues = (SharedPreferences) sessionPrefs.get(state.session);
                String current = sessionValues.getString("request_id", "");
                int stored = sessionValues.getInt("number", 0);
                if (!current.isEmpty() || stored != 0) {
                    if (!requestId.equals(current) || number != stored) {
                        throw new IOException("PURCHASE_REQUEST_ID_CHANGED");
                    }
                }
                requestedMethod.invoke(state.session, response);
            }
            commit(local.edit().putString("bridge_error", ""));
            ConsentController.markPurchase(activity, "install", requestId);
            // Single-element arrays let the work lambda hand the reserved identity to the
            // after-success lambda, since captured locals must be effectively final.
            reservedId[0] = requestId;
            reservedNumber[0] = number;
        }, openCheckout ? () -> {
            State current = state();
            if (PurchasePolicy.mayOpenReservedCheckout(true, reservedId[0] != null,
                    resumed, mayPurchase(current), current.requestId, current.number,
                    reservedId[0], reservedNumber[0])) {
                openCheckout(reservedId[0], reservedNumber[0]);
            }
        } : null);
    }

    /**
     * Captures the identity being confirmed so notifyConfirmed can refuse if the session's request
     * changed in between.
     */
    private void confirmRequest() throws Exception {
        State state = state();
        if (!resumed || !mayNotify(state, true) || "accepted".equals(notificationStatus(state))) return;
        String confirmedRequest = state.requestId;
        long confirmedNumber = state.number;
        cancelPrompt.run();
        notifyConfirmed(confirmedRequest, confirmedNumber);
    }

    private void notifyConfirmed(String requestId, long number) throws Exception {
        State state = state();
        if (!resumed || !mayNotify(state, true) || !state.requestId.equals(requestId)
                || state.number != number || "accepted".equals(notificationStatus(state))) return;
        cancelPrompt.run();
        // A new notification key is made when the stored key belongs to another request, is
        // missing, or the last attempt failed; otherwise an unknown or empty status reuses the
        // key, so a retry repeats the same notification.
        String token = local.getString("bridge_notify_key", "");
        if (!state.requestId.equals(local.getString("bridge_notify_request", ""))
                || token.isEmpty() || "failed".equals(notificationStatus(state))) {
            token = randomKey();
        }
        JSONObject device = (JSONObject) deviceMethod.invoke(activity);
        device.put("lang", state.language);
        device.put("request_id", state.requestId);
        device.put("number", state.number);
        device.put("notification_key", token);
        device.put("confirmed", true);
        // Status is set to unknown before sending, so an interrupted send still shows the unknown
        // hint rather than none.
        commit(local.edit().putString("bridge_notify_request", state.requestId)
                .putString("bridge_notify_key", token)
                .putString("bridge_notify_status", "unknown"));
        execute("notifying", () -> {
            verifyPermission.invoke(activity);
            storagePreflight.invoke(null, activity, state.requirements.getLong("min_free_bytes"));
            JSONObject response;
            try {
                response = new BridgeClient(appKey, state.language).notifySeller(device);
            } catch (Exception error) {
                bridgeError(error);
                return;
            }
            // The server must echo the same request id and number; a mismatch is recorded as
            // invalid_identity and the status stays unknown.
            if (!state.requestId.equals(response.optString("request_id", ""))
                    || state.number != response.optLong("number", 0)) {
                bridgeError(new BridgeClient.Failure("invalid_identity"));
                return;
            }
            // Only accepted and failed are kept as given; any other or missing mail_status is
            // stored as unknown.
            String emailStatus = response.optString("mail_status", "unknown");
            commit(local.edit().putString("bridge_notify_status",
                    "accepted".equals(emailStatus) || "failed".equals(emailStatus)
                            ? emailStatus : "unknown")
                    .putString("bridge_error", ""));
        });
    }

    private interface Action { void run() throws Exception; }

    private void execute(String text, Action action) throws Exception {
        execute(text, action, null);
    }

    /**
     * Wraps the action in a dynamic proxy for the activity's Work interface and passes it with a
     * completion runnable to the activity's execute. The proxy answers run, toString, hashCode and
     * equals by identity, and throws for any other method.
     */
    private void execute(String text, Action action, Action afterSuccess) throws Exception {
        workingText = text;
        Object work = Proxy.newProxyInstance(
                activity.getClassLoader(), new Class<?>[] { workClass }, (proxy, method, args) -> {
            if ("run".equals(method.getName())) {
                try {
                    action.run();
                    return null;
                } catch (InvocationTargetException error) {
                    Throwable cause = error.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw error;
                }
            }
            if ("toString".equals(method.getName())) return "PurchaseBridgeWork";
            if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
            if ("equals".equals(method.getName())) return proxy == args[0];
            throw new UnsupportedOperationException(method.getName());
        });
        // The screen is read before show is invoked with CODE, so the check sees the screen as it
        // was when the work ended; afterSuccess then runs only if the activity is still resumed
        // and alive.
        executeMethod.invoke(activity, work, (Runnable) () -> {
            workingText = null;
            try {
                boolean checkoutStillExpected = afterSuccess != null && PurchasePolicy.checkoutCompletionActive(
                        String.valueOf(currentMethod.invoke(navigationField.get(activity))),
                        purchaseChoice, codeInteraction);
                showMethod.invoke(navigationField.get(activity), codeScreen);
                renderMethod.invoke(activity);
                if (checkoutStillExpected && resumed && !activity.isFinishing()
                        && !activity.isDestroyed()) afterSuccess.run();
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * ServiceAvailability gets the first chance to handle the error; otherwise the code is stored,
     * BridgeClient.Failure codes as they are and anything else as network_or_response.
     */
    private void bridgeError(Exception error) throws Exception {
        if (ServiceAvailability.showIfDisabled(activity, error, false)) return;
        String code = error instanceof BridgeClient.Failure
                ? ((BridgeClient.Failure) error).code : "network_or_response";
        commit(local.edit().putString("bridge_error", code));
    }

    /**
     * Only from the live START screen with no running work: marks code-only and advances the
     * activity's flow, so the CODE screen will hide purchase controls.
     */
    private void existingCode() throws Exception {
        State state = state();
        if (!resumed || !"START".equals(state.screen) || !state.live || state.active
                || state.busy || state.worker || state.service) return;
        cancelPrompt.run();
        purchaseChoice = false;
        commit(local.edit().putBoolean("code_only", true));
        proceedMethod.invoke(activity);
    }

    /**
     * Finds the activity's own button labelled with t("resume") and adds a click handler to it;
     * startContinue keeps it from being bound again on each refresh.
     */
    private void bindContinue(LinearLayout host) throws Exception {
        String continueText = String.valueOf(textMethod.invoke(activity, "resume"));
        for (int i = 0; i < host.getChildCount(); i++) {
            View view = host.getChildAt(i);
            if (view instanceof Button && view != codeOnly
                    && continueText.contentEquals(((Button) view).getText())) {
                if (startContinue == view) return;
                Button button = (Button) view;
                startContinue = button;
                PageTransitions.setClick(button, click -> {
                    if (!button.isEnabled() || !resumed) return;
                    cancelPrompt.run();
                    try {
                        State state = state();
                        if (!"START".equals(state.screen) || state.busy) return;
                        // Code-only is switched off only while a live, inactive session has no
                        // worker or service running.
                        if (state.live && !state.active && !state.worker && !state.service) {
                            commit(local.edit().putBoolean("code_only", false));
                        }
                        purchaseChoice = true;
                        codeInteraction = false;
                        proceedMethod.invoke(activity);
                    } catch (Exception error) {
                        fail(error);
                    }
                });
                return;
            }
        }
    }

    /**
     * Moves the touch and text listeners to the current code field; the same field is a no-op, a
     * different field first detaches the old one.
     */
    private void observeCodeEntry(EditText code) {
        if (observedCode == code) return;
        detachCodeEntry();
        observedCode = code;
        if (code == null) return;
        // Returning false leaves the touch to the EditText, so focus and the cursor still work.
        code.setOnTouchListener((view, event) -> {
            if (resumed && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                chooseCodeEntry();
            }
            return false;
        });
        codeWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (resumed) chooseCodeEntry();
            }
            @Override public void afterTextChanged(Editable text) { }
        };
        code.addTextChangedListener(codeWatcher);
    }

    /**
     * The user chose to type a code: purchase choice and prompts are withdrawn, and
     * codeInteraction then keeps automatic reservation off for the rest of the session.
     */
    private void chooseCodeEntry() {
        purchaseChoice = false;
        codeInteraction = true;
        codePriority = true;
        codePrompt = null;
        prompt = null;
        cancelPrompt.run();
    }

    private void detachCodeEntry() {
        if (observedCode != null) {
            observedCode.setOnTouchListener(null);
            if (codeWatcher != null) observedCode.removeTextChangedListener(codeWatcher);
        }
        observedCode = null;
        codeWatcher = null;
    }

    /**
     * Looks only at direct children of host and returns the first EditText.
     */
    private EditText findCodeInput() {
        if (host == null) return null;
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof EditText) return (EditText) host.getChildAt(i);
        }
        return null;
    }

    /**
     * Only counts when focus is in an EditText. API 30 and up asks the IME insets; older versions
     * compare root and visible heights, for example 2400 px minus 1500 px is 900 px, above 180 dp
     * at density 3 (540 px), so true.
     */
    private boolean keyboardForCode() {
        if (host == null || !(host.findFocus() instanceof EditText)) return false;
        WindowInsets insets = host.getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= 30 && insets != null) {
            return insets.isVisible(WindowInsets.Type.ime());
        }
        Rect visible = new Rect();
        host.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activity.getWindow().getDecorView().getRootView().getHeight();
        return rootHeight - visible.height() > dp(180);
    }

    /**
     * Compact mode puts the panel last, below the code field; otherwise it goes right above the
     * first EditText. For children title, panel, EditText the panel is at 1, the anchor at 2, so
     * nothing moves.
     */
    private void positionPanel(boolean belowCode) {
        int anchor = host.getChildCount() - 1;
        if (!belowCode) {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof EditText) {
                    anchor = i;
                    break;
                }
            }
        }
        int current = host.indexOfChild(panel);
        if (current < 0 || (belowCode ? current == host.getChildCount() - 1 : current == anchor - 1)) return;
        host.removeView(panel);
        if (belowCode) {
            host.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // The insert point is searched again after removal, because removing the panel shifted the
        // indices found above.
        int insertAt = host.getChildCount();
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof EditText) {
                insertAt = i;
                break;
            }
        }
        host.addView(panel, insertAt, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Clears reserveQueued first so a later refresh can queue again, then rechecks the conditions
     * with a fresh snapshot, since the keyboard or code entry may have changed since it was
     * posted.
     */
    private final Runnable automaticReserve = new Runnable() {
        @Override public void run() {
            reserveQueued = false;
            if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                State state = state();
                if (canAutomaticallyReserve(state)) reserveNumber();
            } catch (Exception error) {
                fail(error);
            }
        }
    };

    private void purchaseCode() {
        ServiceAvailability.purchaseCode(this, activity);
    }

    /**
     * With a valid request it opens checkout directly; otherwise it reserves first with
     * openCheckout true. code_only is reset and purchaseChoice set before either path.
     */
    private void purchaseCodeAvailable() throws Exception {
        State state = state();
        if (!resumed
                || (!mayPurchase(state) && !mayReserveForPurchase(state))
                || SystemClock.elapsedRealtime() < launchCooldown) return;
        cancelPrompt.run();
        commit(local.edit().putBoolean("code_only", false));
        purchaseChoice = true;
        if (valid(state)) {
            openCheckout();
        } else {
            reserveNumber(true);
        }
    }

    private void openCheckout() throws Exception {
        openCheckout(null, 0);
    }

    /**
     * A null expected request skips the identity comparison in openCheckoutAvailable.
     */
    private void openCheckout(String expectedRequest, long expectedNumber) {
        ServiceAvailability.openCheckout(this, activity, expectedRequest, expectedNumber);
    }

    /**
     * Refuses when the session no longer matches the expected identity, so checkout after a
     * reservation targets the number that was just reserved.
     */
    private void openCheckoutAvailable(String expectedRequest, long expectedNumber) throws Exception {
        State before = state();
        if (!resumed || !mayPurchase(before)
                || SystemClock.elapsedRealtime() < launchCooldown
                || (expectedRequest != null && (
                !expectedRequest.equals(before.requestId) || expectedNumber != before.number))) return;
        cancelPrompt.run();
        verifyPermission.invoke(activity);
        storagePreflight.invoke(null, activity,
                before.requirements.getLong("min_free_bytes"));
        String target = PurchasePolicy.checkoutUrl(before.language, before.number);
        // The built URL must pass PurchasePolicy's allow check; otherwise the call throws before
        // anything is saved or launched.
        if (!PurchasePolicy.isAllowedCheckoutUrl(target)) {
            throw new IllegalArgumentException("CHECKOUT_URL_REJECTED");
        }
        boolean alreadyOpened = opened(before);
        // The previous value is kept so a failed launch can restore it.
        String previous = local.getString("checkout_request", "");
        commit(local.edit().putString("checkout_request", before.requestId));
        // The cooldown blocks a second launch for 1.5 s after the first, whichever button triggers
        // it.
        launchCooldown = SystemClock.elapsedRealtime() + 1500;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            PageTransitions.start(activity, intent);
        } catch (ActivityNotFoundException error) {
            // Rolled back only if this launch was the first for the request, so a reopen keeps its
            // opened state.
            if (!alreadyOpened) local.edit().putString("checkout_request", previous).commit();
            launchCooldown = 0;
            DialogStyle.show(new AlertDialog.Builder(activity)
                    .setMessage(words("browser_error"))
                    .setPositiveButton(android.R.string.ok, null));
        }
    }

    /**
     * Hides the activity's own request button, matched by the text t("request"), and once a number
     * exists any non-button text starting with t("sent"), because the panel replaces both.
     */
    private void hideOriginalRequestControls(State state) throws Exception {
        String requestText = String.valueOf(textMethod.invoke(activity, "request"));
        String prefix = String.valueOf(textMethod.invoke(activity, "sent"));
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (child == panel || !(child instanceof TextView) || child instanceof EditText) continue;
            String text = ((TextView) child).getText().toString();
            boolean matching = (child instanceof Button && text.equals(requestText))
                    || (!(child instanceof Button) && state.number > 0 && text.startsWith(prefix));
            if (matching && child.getVisibility() == View.VISIBLE) {
                hidden.add(child);
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A touch-down already cancels the prompt; the click runs the action only while the button is
     * enabled and resumed, and any exception goes to fail.
     */
    private Button button(String key, boolean primary, Action action) throws Exception {
        Button button = new Button(activity);
        button.setText(words(key));
        styleMethod.invoke(activity, button, primary, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(5);
        panel.addView(button, params);
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cancelPrompt.run();
            return false;
        });
        PageTransitions.setClick(button, click -> {
            if (!button.isEnabled() || !resumed) return;
            cancelPrompt.run();
            try {
                action.run();
            } catch (Exception error) {
                fail(error);
            }
        });
        return button;
    }

    private TextView label(int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(0xFF173A57);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(3), 0, dp(3));
        panel.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * The view tag caches the last style, such as "true:false", so styleButton is invoked only
     * when the primary flag or enabled state actually changes.
     */
    private void enabled(Button button, boolean primary, boolean value) throws Exception {
        if (button == null) return;
        String mode = primary + ":" + value;
        if (!mode.equals(button.getTag())) {
            styleMethod.invoke(activity, button, primary, value);
            button.setTag(mode);
        }
    }

    /**
     * Skips setText when the text is unchanged, avoiding needless layout passes on each refresh.
     */
    private void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private String words(String key) {
        return PurchaseTexts.get(ContactUi.language(activity), key);
    }

    /**
     * commit writes synchronously and reports failure; an unsaved state throws IOException rather
     * than continuing with flags that did not persist.
     */
    private void commit(SharedPreferences.Editor editor) throws Exception {
        if (!editor.commit()) throw new IOException("PURCHASE_STATE_SAVE_FAILED");
    }

    /**
     * A random UUID without dashes, 32 hex characters, used as an idempotency key.
     */
    private String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Buy and notify are disabled first, and reflective wrappers are unwrapped. The activity's
     * block method handles the error when available; if it is missing or throws, a storage error
     * dialog is shown.
     */
    private void fail(Exception error) {
        if (buy != null) { buy.setEnabled(false); buy.setTag(null); }
        if (create != null) { create.setEnabled(false); create.setTag(null); }
        Throwable cause = error instanceof InvocationTargetException ? ((InvocationTargetException) error).getCause() : error;
        if (cause instanceof Exception) error = (Exception) cause;
        try {
            if (blockMethod != null) {
                blockMethod.invoke(activity, error);
                return;
            }
        } catch (Exception ignored) { }
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setMessage(words("storage_error"))
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Restores hidden views, removes the panel and drops all view references; purchaseChoice and
     * codeInteraction are kept, so user choices survive a panel rebuild.
     */
    private void clear() {
        detachCodeEntry();
        for (View view : hidden) view.setVisibility(View.VISIBLE);
        hidden.clear();
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        host = null;
        panel = null;
        buy = null;
        create = null;
        retryReserve = null;
        codeOnly = null;
        prompt = null;
        startContinue = null;
        numberLabel = null;
        hint = null;
        languageHint = null;
        panelKey = "";
        codePrompt = null;
        codePriority = false;
    }

    private int dp(int value) {
        return ContactUi.dp(activity, value);
    }

    /**
     * getDeclaredField and getDeclaredMethod search only the given class, not its superclasses, so
     * each member must be declared on the class named.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field value = type.getDeclaredField(name);
        value.setAccessible(true);
        return value;
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
        Method value = type.getDeclaredMethod(name, parameters);
        value.setAccessible(true);
        return value;
    }

    /**
     * One snapshot from state(): screen name, demo and completion flags, activity busy flags, the
     * session's stored number and id, whether code was typed, and the language.
     */
    private static final class State {
        String screen, requestId, language;
        boolean live, active, preflight, busy, service, worker, typed;
        long number;
        Object session;
        JSONObject requirements;
    }
}
