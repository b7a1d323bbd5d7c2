/*
 * Runs a paid file-update flow inside a dialog-styled activity: the user reserves a payment
 * request, pays in the browser, enters an access code, and that code is exchanged for a session
 * under which one archive is downloaded, checked and unpacked into the selected folder. All
 * network and file work goes through runWork, which runs one job at a time on a single worker
 * thread under MapUpdateMaintenance.LOCK, and results reach the views through the main-thread
 * handler. Resumable state (request id and number, session key and token, pending code, paused
 * flag, archive hash and size, installed hash) lives in SharedPreferences, is reloaded in onCreate
 * and is wiped by clearSession. While a request waits for payment, a status poll re-posts itself
 * every seven seconds until it is paid, ends, pauses or the activity is destroyed. Every failure
 * is turned into a string code by errorCode and handled in one place, handleFailure.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.plus.diag.FailureDetail;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.look.MapFix;
import com.dratavio.plus.maps.MapDirectoryReplacer;
import com.dratavio.plus.maps.MapReleaseVersion;
import com.dratavio.plus.maps.MapSpacePolicy;
import com.dratavio.plus.maps.MapUpdateContract;
import com.dratavio.plus.maps.MapUpdateTransport;
import com.dratavio.share.plus.ErrorVisibility;
import com.dratavio.share.plus.PageTransitions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapUpdateActivity extends Activity {
    /**
     * Name of the private preferences file holding every resumable value; prefs() always opens
     * this same file.
     */
    private static final String PREF = "dratavio_map_update";
    /**
     * Base endpoint that call hands to MapUpdateTransport.request together with the action name.
     */
    private static final String API = "https://maps.example/wp-json/dratavio-maps/v1/";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, runWork jobs and checkPayment status calls never overlap; onDestroy
     * stops it with shutdownNow, which interrupts the running job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Starts at -2 so the first showPercent value, clamped to 0..100, always differs from it and
     * gets drawn; showLoader resets it to 0.
     */
    private final AtomicInteger lastPercent = new AtomicInteger(-2);
    /**
     * busy is claimed by compareAndSet in runWork and marks a job in progress; checkingPayment
     * allows only one status poll in flight.
     */
    private final AtomicBoolean busy = new AtomicBoolean(), checkingPayment = new AtomicBoolean();
    /**
     * One shared Runnable so a single removeCallbacks call cancels every pending poll; polls run
     * in quiet mode, so their errors show no dialog.
     */
    private final Runnable paymentPoll = () -> checkPayment(true);
    private LinearLayout root, body;
    private TextView message;
    private EditText codeInput;
    private Button primary, secondary;
    private String appKey = "", lang;
    /**
     * Volatile because the worker thread writes these and the main thread reads them; onDestroy
     * reads downloadMonitorId to close a monitor left open.
     */
    private volatile String requestId, sessionToken, availableVersion, activateAfterInit; private String downloadMonitorId;
    /**
     * requestNumber is the server-issued number shown in the waiting text and is 0 when unknown.
     */
    private long requestNumber, minFree;
    private volatile MapSpacePolicy.Check spaceCheck;
    private boolean selectionReady, permissionPromptShowing;
    /**
     * currentStage names the step in progress so errorCode can pick a fallback code; entryAllowed,
     * initialized and storageReady together gate the form, while foreground and destroyed stop
     * polls and posted callbacks.
     */
    private volatile String currentStage = "api"; private volatile boolean entryAllowed, initialized, storageReady, cancelling, foreground, destroyed;
    private MapUpdateProgressOverlay loader;

    /**
     * Restores any saved request and session, then builds the views and starts the consent and
     * storage checks.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On a false result no views are built; updateControls checks primary and secondary for
        // null, and onResume repeats this guard before touching views.
        if (!AndroidGuard.ensure(this)) return;
        TermsAcceptanceStore.attach(this);
        selectionReady = MapStorageSelection.hasSelection(this);
        lang = ContactUi.language(this); loadAppKey();
        SharedPreferences p = prefs(); requestId = p.getString("request_id", null);
        requestNumber = p.getLong("request_number", 0); sessionToken = p.getString("session_token", null);
        // Values rejected by MapAccessPolicy.hasValue become null, so everywhere else a null
        // requestId or sessionToken simply means none exists; entry stays closed until the start
        // job confirms it.
        if (!MapAccessPolicy.hasValue(sessionToken)) sessionToken = null;
        if (!MapAccessPolicy.hasValue(requestId)) requestId = null; entryAllowed = false;
        buildScreen(); configureWindow(); startWhenReady();
    }

    /**
     * Builds a header row, a scrolling body and a fixed 56dp footer; the empty 48dp view at the
     * right balances the 48dp back button so the title stays centred.
     */
    private void buildScreen() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(6), dp(12), dp(6)); DialogStyle.styleCard(root);
        DratavioVisualPolicy.addHeader(this, root, this::closeFlow);
        LinearLayout itemHeader = new LinearLayout(this); itemHeader.setGravity(Gravity.CENTER_VERTICAL);
        itemHeader.addView(DratavioVisualPolicy.navigationButton(this, "←", localize("Назад", "Назад", "Wstecz", "Back"), this::closeFlow), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView itemTitle = new TextView(this); itemTitle.setText(title()); itemTitle.setTextColor(-15322549); itemTitle.setTextSize(20); itemTitle.setTypeface(null, Typeface.BOLD); itemTitle.setGravity(Gravity.CENTER); itemTitle.setMinHeight(dp(48)); itemHeader.addView(itemTitle, new LinearLayout.LayoutParams(0, -2, 1));
        itemHeader.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48))); itemHeader.setMinimumHeight(dp(52)); LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2); headerParams.bottomMargin = dp(4); root.addView(itemHeader, headerParams);
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER_HORIZONTAL); body.setPadding(0, dp(8), 0, dp(6)); scroll.addView(body); scroll.setFillViewport(true); EmptySpaceBranding.install(this, body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = new LinearLayout(this); footer.setTag("dratavio.map.footer"); footer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); footer.setPadding(0, dp(8), 0, 0);
        Button help = ContactUi.helpButton(this, () -> {}); TextView version = new TextView(this); version.setGravity(Gravity.CENTER); version.setTextColor(-12098691); version.setTextSize(11.5f); version.setIncludeFontPadding(false);
        // Any failure reading package info falls back to a fixed label, so screen creation never
        // fails here.
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); version.setText(localize("Версия ", "Версія ", "Wersja ", "Version ") + pi.versionName); } catch (Exception e) { version.setText("Map Updater"); }
        footer.addView(new FooterLayout(this, help, version), new LinearLayout.LayoutParams(-1, dp(48))); root.addView(footer, new LinearLayout.LayoutParams(-1, dp(56)));
        setContentView(root);

        message = new TextView(this); message.setTextColor(-14400160); message.setTextSize(18); message.setGravity(Gravity.CENTER); message.setPadding(dp(8), dp(8), dp(8), dp(10)); ExplanationStyle.mapMessage(this, message); body.addView(message, new LinearLayout.LayoutParams(-1, -2));
        // The field is refilled from pending_code so a code typed before a pause or restart is
        // kept; the input type asks the keyboard not to offer suggestions.
        codeInput = new EditText(this); codeInput.setSingleLine(true); codeInput.setTextSize(18); codeInput.setText(prefs().getString("pending_code", "")); codeInput.setMinHeight(dp(56)); codeInput.setMinimumHeight(dp(56)); codeInput.setHint(codeHint()); codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeInput.setPadding(dp(14), dp(10), dp(14), dp(10)); codeInput.setBackground(roundRect(Color.WHITE, -5649949, 12));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2); codeParams.bottomMargin = dp(12); body.addView(codeInput, codeParams);
        // Each edit recomputes the buttons, because the activate button is enabled only while the
        // field is non-empty or a session exists.
        codeInput.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateControls(); } @Override public void afterTextChanged(Editable e) {} });

        primary = button(buyText(), true); body.addView(primary, buttonParams());
        // The dimmed, disabled start is provisional; refreshCopy at the end of this method calls
        // updateControls, which sets the real state.
        secondary = button(activateText(), false); body.addView(secondary, buttonParams()); secondary.setEnabled(false); secondary.setAlpha(0.55f);
        PageTransitions.setClick(primary, view -> reservePayment());
        // The same button serves two steps: with a saved session it resumes the update, otherwise
        // it activates the typed code.
        PageTransitions.setClick(secondary, view -> { if (sessionToken != null) resumeUpdate(); else activateCode(); });
        refreshCopy();
    }

    /**
     * Turns the window into a floating card: transparent background, content behind dimmed to
     * 0.58, and touch-modal, so touches outside are not passed through.
     */
    private void configureWindow() {
        Window w = getWindow(); if (w == null) return; w.setBackgroundDrawableResource(android.R.color.transparent); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams params = w.getAttributes(); params.dimAmount = .58f;
        // Blur is only available on newer platforms, so it is applied reflectively.
        try { params.getClass().getMethod("setBlurBehindRadius", int.class).invoke(params, dp(18)); params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND; } catch (Exception ignored) {}
        // Blur is attempted reflectively and skipped silently on platforms without it; the
        // attributes are applied whether or not it succeeded.
        w.setAttributes(params); DisplayMetrics m = getResources().getDisplayMetrics(); boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Width is the screen minus 28dp, capped at 560dp in portrait or 760dp in landscape;
        // height is the screen minus 48dp, capped at 700dp or 560dp, and Math.max keeps both at
        // least 1. Example: a 1080px portrait screen at density 3 gives min(1080-84, 1680) =
        // 996px.
        w.setLayout(Math.min(Math.max(1, m.widthPixels - dp(28)), dp(land ? 760 : 560)), Math.min(Math.max(1, m.heightPixels - dp(48)), dp(land ? 560 : 700))); w.setGravity(Gravity.CENTER); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    /**
     * When a configuration change is delivered here instead of recreating the activity, only the
     * window size is recomputed and the views and flow state stay as they are.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); configureWindow(); }
    private SharedPreferences prefs() { return getSharedPreferences(PREF, MODE_PRIVATE); }
    /**
     * commit writes synchronously and returns false on failure; throwing state_write then stops
     * the flow before it goes on from state that was never saved.
     */
    private void persist(SharedPreferences.Editor e) throws IOException { if (!e.commit()) throw new UpdateFailure("state_write", errorText()); }
    // StorageAccess is resolved by name at runtime.
    private boolean storageGranted() { try { Method m = Class.forName("com.dratavio.plus.StorageAccess").getDeclaredMethod("granted", Context.class); m.setAccessible(true); return Boolean.TRUE.equals(m.invoke(null, this)); } catch (Exception ignored) { return false; } }

    /**
     * Guarded entry to the start sequence; ConsentController.requireStorage decides when
     * startAfterConsent runs.
     */
    private void startWhenReady() { if (initialized || destroyed || !AndroidGuard.ensure(this)) return; ConsentController.requireStorage(this, this::startAfterConsent); }
    private void startAfterConsent() {
        if (initialized || destroyed) return;
        // Without storage access, shows one permission dialog at a time (permissionPromptShowing
        // blocks stacking on repeated resumes); Allow calls StorageAccess.request by reflection
        // and refusal closes the activity. The grant comes back through onRequestPermissionsResult
        // or the next onResume, both of which call startWhenReady.
        if (!storageGranted()) { storageReady = false; entryAllowed = false; updateControls(); if (permissionPromptShowing) return; permissionPromptShowing = true; AlertDialog d = new AlertDialog.Builder(this).setMessage(localize("Для обновления нужен доступ к файлам устройства.", "Для оновлення потрібен доступ до файлів пристрою.", "Do aktualizacji potrzebny jest dostęp do plików.", "File access is required to update files.")).setPositiveButton(localize("Разрешить", "Дозволити", "Zezwól", "Allow"), (x, y) -> { try { Method m = Class.forName("com.dratavio.plus.StorageAccess").getDeclaredMethod("request", Activity.class); m.setAccessible(true); m.invoke(null, this); } catch (Exception e) { showError(errorText()); } }).setNegativeButton(okText(), (x, y) -> PageTransitions.finish(this)).create(); d.setOnDismissListener(x -> permissionPromptShowing = false); DialogStyle.show(d); return; }
        // A folder must be chosen before any work; the callback marks it ready and re-enters this
        // method, which then passes both checks.
        if (!selectionReady) { MapStorageSelection.choose(this, () -> { selectionReady = true; startAfterConsent(); }); return; }
        // initialized is set before the job is queued so a repeated call returns early; runWork's
        // follow-up clears it again if the job leaves entry or storage unconfirmed.
        initialized = true; updateControls(); runWork(false, () -> {
            // The job first finishes any interrupted directory replacement. A session token opens
            // entry at once; a saved request is checked with status, where a terminal status
            // throws a 410 ApiException and otherwise the paid flag decides.
            MapDirectoryReplacer.recoverPending(igoDirectory()); storageReady = true; entryAllowed = sessionToken != null; if (!entryAllowed && requestId != null) {
                JSONObject status = call("status", new JSONObject().put("request_id", requestId).put("device_id", deviceId())); if (terminal(status.optString("status", "new"))) throw new MapUpdateTransport.ApiException(status.optString("status"), 410, status.optString("message", errorText())); entryAllowed = MapUpdateEntryController.EntryFlow.canContinueSavedFlow(false, false, status.optBoolean("paid", false));
            } if (!entryAllowed) { requireNewerMaps(); entryAllowed = true; main.post(this::refreshCopy); } if (prefs().getBoolean("cleanup_pending", false) || sessionToken == null) cleanupArchive(); if (sessionToken != null && requestId != null && !prefs().getBoolean("paused", false)) { showLoader(); resumeSession(); } else if (sessionToken == null && prefs().contains("pending_code")) activateAfterInit = prefs().getString("pending_code", ""); else main.post(() -> checkPayment(true));
        });
    }

    /**
     * Refreshes language-dependent text. If access was lost while away, initialized is dropped
     * unless a job is running, so the whole start sequence reruns once access returns; the poll
     * restarts after 500ms only for an already initialized flow.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true; if (!AndroidGuard.ensure(this)) return; lang = ContactUi.language(this); ConsentController.refresh(this); SlowConnectionMonitor.bind(this);
        if (primary != null) { primary.setText(buyText()); codeInput.setHint(codeHint()); refreshCopy(); }
        if (!storageGranted()) { storageReady = false; entryAllowed = false; if (!busy.get()) initialized = false; updateControls(); } else startWhenReady();
        if (initialized && storageReady) main.postDelayed(paymentPoll, 500);
    }
    /**
     * Removing the poll here, together with the foreground check in checkPayment, keeps a poll
     * that is already running from scheduling another one.
     */
    @Override protected void onPause() { foreground = false; main.removeCallbacks(paymentPoll); super.onPause(); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) { super.onRequestPermissionsResult(code, permissions, grants); if (storageGranted()) startWhenReady(); }

    /**
     * Message priority: a saved session, then a waiting request with its number, then the offer
     * once entry is allowed, else the checking text.
     */
    private void refreshCopy() {
        if (sessionToken != null) message.setText(localize("Можно продолжить обновление.", "Можна продовжити оновлення.", "Można kontynuować aktualizację.", "The update can be resumed."));
        else if (requestId != null) message.setText(waitingText(requestNumber)); else message.setText(entryAllowed ? selectedOffer() : localize("Проверяем версию установленных файлов…", "Перевіряємо версію встановлених файлів…", "Sprawdzanie wersji zainstalowanych plików…", "Checking the installed file version…"));
        updateControls();
    }
    private void updateControls() {
        // canShowForm gates the whole form; with a session only the secondary button (Continue) is
        // shown, and the buy button and code field are hidden.
        if (primary == null || secondary == null) return; boolean entered = MapAccessPolicy.canShowForm(storageGranted(), initialized, storageReady, entryAllowed); int visibility = entered ? View.VISIBLE : View.GONE; primary.setVisibility(entered && sessionToken == null ? View.VISIBLE : View.GONE); secondary.setVisibility(visibility); codeInput.setVisibility(entered && sessionToken == null ? View.VISIBLE : View.GONE);
        // Buttons also stay disabled until retry_after, which handleFailure sets 30 seconds ahead
        // on an upstream error. Example: with entry open, no job, past retry_after and no session,
        // the activate button turns on only once the code field has text.
        boolean enabled = entered && !busy.get() && !cancelling && System.currentTimeMillis() >= prefs().getLong("retry_after", 0); primary.setEnabled(enabled && sessionToken == null); boolean resume = sessionToken != null; secondary.setText(resume ? localize("Продолжить", "Продовжити", "Kontynuuj", "Continue") : activateText()); secondary.setEnabled(enabled && (resume || codeInput != null && codeInput.length() > 0)); secondary.setAlpha(secondary.isEnabled() ? 1f : .55f); codeInput.setEnabled(enabled && !resume);
    }

    // Runs one piece of work at a time on the worker thread, then schedules the follow-up on the main thread.
    private void runWork(boolean withLoader, Work work) {
        // A call made while another job runs is dropped, not queued, because compareAndSet fails
        // while busy is true.
        if (destroyed || cancelling || !busy.compareAndSet(false, true)) return;
        // Polling is stopped for the duration of the job so status calls never interleave with it;
        // the follow-up below restarts it.
        main.removeCallbacks(paymentPoll); updateControls(); if (withLoader) showLoader();
        // The finally step always frees busy and hides the loader, then on the main thread drops
        // initialized if entry or storage is unconfirmed, and either runs a code queued in
        // activateAfterInit through activation consent as a new job, or restarts the seven-second
        // poll.
        worker.execute(() -> {
            // The shared lock serialises this job with any other code holding
            // MapUpdateMaintenance.LOCK; exceptions go to handleFailure on the worker thread,
            // which posts its own UI work.
            try { synchronized (MapUpdateMaintenance.LOCK) { try { work.run(); } catch (Exception e) { handleFailure(e); } } }
            finally { busy.set(false); hideLoader(); main.post(() -> { if (destroyed) return; if (!entryAllowed || !storageReady) initialized = false; updateControls(); String pendingCode = activateAfterInit; activateAfterInit = null; if (pendingCode != null) ConsentController.requireActivation(this, "maps", requestId, () -> runWork(true, () -> activateSavedCode(pendingCode))); else if (foreground && initialized && storageReady) main.postDelayed(paymentPoll, 7000); }); }
        });
    }

    /**
     * Purchase consent must be given before a request is reserved.
     */
    private void reservePayment() { ConsentController.requirePurchase(this, "maps", this::reserveAccepted); }
    private void reserveAccepted() { runWork(false, () -> {
        // Confirms a newer release and that sales are on, then reuses client_request_key or
        // creates and commits a new one before the call, so every retry sends the same key until
        // clearSession removes it.
        currentStage = "api"; String currentMaps = requireNewerMaps(); requireServiceAvailable(true); String key = prefs().getString("client_request_key", null); if (key == null) { key = randomHex(16); persist(prefs().edit().putString("client_request_key", key)); }
        // request_id is mandatory (getString throws without it) and number defaults to 0; both are
        // committed before any payment page is opened.
        JSONObject request = new JSONObject().put("device_id", deviceId()).put("device_model", Build.MANUFACTURER + " " + Build.MODEL).put("lang", lang).put("client_request_key", key); if (currentMaps != null) request.put("current_maps", currentMaps); JSONObject response = call("reserve", request); requestId = response.getString("request_id"); requestNumber = response.optLong("number", 0); ConsentController.markPurchase(this, "maps", requestId); persist(prefs().edit().putString("request_id", requestId).putLong("request_number", requestNumber));
        // An already paid request just shows the paid text. Otherwise pay_url is accepted only as
        // https on the expected update host, with no user info and a default or 443 port. Example:
        // an empty pay_url makes new URL throw, which carries no typed code, so errorCode maps it
        // to api_error from the api stage.
        if (response.optBoolean("paid", false)) { main.post(() -> message.setText(paidText(requestNumber))); return; } String url = response.optString("pay_url", ""); URL p = new URL(url); if (!"https".equals(p.getProtocol()) || !"updates.example".equalsIgnoreCase(p.getHost()) || p.getUserInfo() != null || p.getPort() != -1 && p.getPort() != 443) throw new UpdateFailure("invalid_payment_url", errorText()); main.post(() -> { if (destroyed) return; message.setText(waitingText(requestNumber)); try { PageTransitions.start(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { showError(errorText()); } });
    }); }

    private void checkPayment(boolean quiet) {
        // Skips when in the background, uninitialized, busy, without a request, with a session, or
        // with a check already in flight, and captures the id so a reply for a replaced request is
        // dropped. pending starts as quiet, so only quiet polls reschedule; payment or a terminal
        // status clears it, and a terminal error code also goes through handleFailure.
        if (destroyed || !foreground || !initialized || busy.get() || requestId == null || sessionToken != null || !checkingPayment.compareAndSet(false, true)) return; String id = requestId;
        // Polling stops once the request is paid or has reached a terminal state.
        worker.execute(() -> { boolean pending = quiet; try { JSONObject status = call("status", new JSONObject().put("request_id", id).put("device_id", deviceId())); if (!id.equals(requestId)) return; String state = status.optString("status", "new"); if (terminal(state)) { pending = false; throw new MapUpdateTransport.ApiException(status.optString("status"), 410, status.optString("message", errorText())); } if (status.optBoolean("paid", false)) { main.post(() -> { if (!destroyed) { entryAllowed = true; updateControls(); if (!busy.get()) message.setText(paidText(requestNumber)); } }); pending = false; } } catch (Exception e) { String code = errorCode(e); if (terminal(code)) { pending = false; handleFailure(e); } else if (!quiet) main.post(() -> showError(messageOf(e))); } finally { checkingPayment.set(false); if (pending && !destroyed && foreground) main.postDelayed(paymentPoll, 7000); } });
    }

    private void activateCode() {
        // Surrounding spaces are trimmed; an empty code shows the hint as an error and starts
        // nothing.
        String code = codeInput.getText().toString().trim(); if (code.isEmpty()) { showError(codeHint()); return; }
        // Activation consent is tied to the current requestId, which may be null when a code was
        // bought elsewhere.
        ConsentController.requireActivation(this, "maps", requestId, () -> runWork(true, () -> activateSavedCode(code)));
    }
    private void activateSavedCode(String code) throws Exception {
        // session_key is created once and kept, so retries send the same key; the code is saved
        // with paused cleared before the network call, so an interrupted activation leaves a
        // pending_code that startAfterConsent or resumeSession can replay.
        currentStage = "api"; String sessionKey = prefs().getString("session_key", null); if (sessionKey == null) sessionKey = randomHex(32); persist(prefs().edit().putString("session_key", sessionKey).putString("pending_code", code).putBoolean("paused", false)); requireServiceAvailable(false);
        // The reply is accepted only when request_id is 24 hex characters and session_token equals
        // the local session key, otherwise bad_session. Preferences are committed before the
        // fields change, so memory never holds a session that is not saved.
        JSONObject request = new JSONObject().put("code", code).put("device_id", deviceId()).put("session_key", sessionKey); if (requestId != null) request.put("request_id", requestId); JSONObject response = call("activate", request); String id = response.getString("request_id"), token = response.getString("session_token"); if (!id.matches("[a-fA-F0-9]{24}") || !sessionKey.equals(token)) throw new UpdateFailure("bad_session", errorText()); persist(prefs().edit().putString("request_id", id).putString("session_token", token).putLong("min_free_bytes", response.optLong("min_free_bytes", 0)).putLong("request_number", response.optLong("number", requestNumber))); requestId = id; sessionToken = token; minFree = response.optLong("min_free_bytes", 0);
        // Activation goes straight on to the install within the same job.
        main.post(() -> { if (!destroyed) Toast.makeText(this, localize("Доступ активирован", "Доступ активовано", "Dostęp aktywowany", "Access activated"), Toast.LENGTH_SHORT).show(); }); installFromServer();
    }
    /**
     * Clears paused first so a later start resumes automatically if this attempt is interrupted.
     */
    private void resumeUpdate() { runWork(true, () -> { persist(prefs().edit().putBoolean("paused", false)); resumeSession(); }); }
    /**
     * A no_session reply with a saved code re-activates with that code; other errors propagate.
     * completed finishes, can_continue installs, and any other status becomes a 410 ApiException,
     * expired by default.
     */
    private void resumeSession() throws Exception { currentStage = "api"; MapDirectoryReplacer.recoverPending(igoDirectory()); JSONObject status; try { status = call("session", sessionRequest()); } catch (MapUpdateTransport.ApiException e) { if (!"no_session".equals(e.code) || !prefs().contains("pending_code")) throw e; activateSavedCode(prefs().getString("pending_code", "")); return; } if ("completed".equals(status.optString("status"))) finishSuccess(status.optString("maps_version", "")); else if (status.optBoolean("can_continue", false)) installFromServer(); else throw new MapUpdateTransport.ApiException(status.optString("status", "expired"), 410, status.optString("message", errorText())); }
    /**
     * Exactly one file entry is accepted, otherwise bad_metadata. If the server marks it installed
     * or installed_sha256 already matches the layout hash, the download is skipped and only
     * completion runs.
     */
    private void installFromServer() throws Exception { currentStage = "api"; requireServiceAvailable(false); JSONObject files = call("files", sessionRequest()); JSONArray array = files.optJSONArray("files"); if (array == null || array.length() != 1) throw new UpdateFailure("bad_metadata", errorText()); JSONObject file = array.getJSONObject(0); MapUpdateContract.Layout layout = MapUpdateContract.validate(file, files); File destination = igoDirectory(); MapDirectoryReplacer.recoverPending(destination); String installed = prefs().getString("installed_sha256", ""); if (file.optBoolean("installed", false) || installed.equalsIgnoreCase(layout.sha256)) { finishInstalled(layout.sha256, files, file.optBoolean("installed", false)); return; } minFree = layout.minimumFreeBytes;
        // A partial archive is reused only when the saved hash and size match the layout and it is
        // not longer than expected; otherwise it is deleted, cleanup_failed is thrown if it
        // survives, and the new hash and size are recorded before downloading.
        File archive = archiveFile(); String savedSha = prefs().getString("archive_sha256", ""); long savedSize = prefs().getLong("archive_size", -1); if (!savedSha.equalsIgnoreCase(layout.sha256) || savedSize != layout.archiveBytes || archive.length() > layout.archiveBytes) { cleanupArchive(); if (archive.exists()) throw new UpdateFailure("cleanup_failed", errorText()); persist(prefs().edit().putString("archive_sha256", layout.sha256).putLong("archive_size", layout.archiveBytes)); }
        // Bytes already on disk are passed to the space check, and the result is kept in
        // spaceCheck for offer text and failure reports.
        currentStage = "storage"; long existing = archive.isFile() ? archive.length() : 0L; MapStorageSelection.probe(this); spaceCheck = MapStorageSelection.checkSpace(this, layout.minimumFreeBytes, layout.archiveBytes, layout.unpackedBytes, existing); MapStorageSelection.requireSpace(this, spaceCheck);
        // A hash or range failure on the first round discards the archive and downloads it once more.
        for (int round = 0; round < 2; round++) try { currentStage="download"; if (archive.length() < layout.archiveBytes) { if (file.optBoolean("verified", false)) call("component", component("error").put("error", "download_lost").put("message", FailureReporter.message(this, "download_lost", null))); download(layout, archive); } boolean needDownloadedStage = !file.optBoolean("verified", false) || existing < layout.archiveBytes || round > 0; if (needDownloadedStage) call("component", component("downloaded")); currentStage="archive";
            // Download covers 0–40% and unpacking 40–93%; for example done 50 of total 100 gives
            // 40 + 5300/100 = 66. The callback reports the verified hash and then waits for the
            // user, and any failure inside it is rethrown as an IOException with the generic text.
            MapDirectoryReplacer.install(archive, destination, layout.sha256, layout.archiveBytes, layout.unpackedBytes, layout.strip, layout.expectedLicenseFiles, layout.isLegacy, (done, total)-> showPercent((int)(40L + done * 53L / Math.max(1, total))), () -> { try { call("component", component("verified").put("sha256", layout.sha256)); confirmFilesClosed(); } catch (Exception e) { throw new IOException(errorText(), e); } });
            // installed_sha256 is committed before completion so a later retry goes straight to
            // finishInstalled. On failure the catch below reports a hash mismatch, retries only in
            // round 0 for sha_mismatch or bad_range after reporting the error, and rethrows when
            // the archive could not be deleted or for any other code.
            persist(prefs().edit().putString("installed_sha256", layout.sha256)); finishInstalled(layout.sha256, files, false); return;
        } catch (Exception e) { String code = errorCode(e); if ("sha_mismatch".equals(code)) reportMismatchingHash(e); if (round != 0 || !"sha_mismatch".equals(code) && !"bad_range".equals(code)) throw e; cleanupArchive(); call("component", component("error").put("error", code).put("message", FailureReporter.message(this, code, failureFacts(e)))); if (archive.exists()) throw e; }
    }

    /**
     * Deletes the archive, reports extracted only when this run did the install, then sends
     * complete; the version shown prefers the one read from the map folder, then the complete
     * reply, then the files metadata.
     */
    private void finishInstalled(String sha, JSONObject files, boolean installedBefore) throws Exception { currentStage = "complete"; cleanupArchive(); if (!installedBefore) call("component", component("extracted")); String maps = MapReleaseVersion.fromMapDirectory(MapStorageSelection.mapDirectory(this)); JSONObject complete = sessionRequest(); if (maps != null) complete.put("maps_after", maps); JSONObject response = call("complete", complete); finishSuccess(maps != null ? maps : response.optString("maps_version", files.optString("maps_version", ""))); }
    /**
     * The version read from disk wins over the server's; clearSession runs before the success
     * dialog, so closing it leaves no resumable state.
     */
    private void finishSuccess(String versionFromServer) throws Exception { currentStage = "complete"; MapDirectoryReplacer.recoverPending(igoDirectory()); cleanupArchive(); String maps = MapReleaseVersion.fromMapDirectory(MapStorageSelection.mapDirectory(this)); String version = maps != null ? maps : versionFromServer; MapUpdateEntryController.recordVersion(this, version); clearSession(); showPercent(100); main.post(() -> { if (!destroyed) HomeChoice.updatedDialog(this, version); }); }
    private void finishActivity(DialogInterface d, int w) { PageTransitions.finish(this); }
    /**
     * The link must repeat the expected size and hash (file_changed otherwise) and carry headers
     * echoing the request id and token (bad_metadata otherwise). The chunk size is the smaller of
     * the two: a contract value of 8 MiB and a server value of 4 MiB gives 4 MiB.
     */
    private void download(MapUpdateContract.Layout expected, File archive) throws Exception { requireServiceAvailable(false); JSONObject link = call("link", sessionRequest().put("file_id", "maps")); long size = link.optLong("size", -1); String sha = link.optString("sha256", ""); if (size != expected.archiveBytes || !expected.sha256.equalsIgnoreCase(sha)) throw new UpdateFailure("file_changed", errorText()); JSONObject headers = link.optJSONObject("headers"); if (headers == null || !requestId.equals(headers.optString("X-DrataVio-Request")) || !sessionToken.equals(headers.optString("X-DrataVio-Token"))) throw new UpdateFailure("bad_metadata", errorText()); long perFile = Math.min(expected.chunkBytes, link.optLong("chunk_bytes", expected.chunkBytes));
        // The monitor id is keyed by hash and closed in finally, and onDestroy closes it too if
        // the activity dies first. Download progress fills 0–40%: half the bytes gives 20.
        downloadMonitorId = "maps:" + expected.sha256; SlowConnectionMonitor.begin(this, downloadMonitorId, expected.archiveBytes); try { MapUpdateTransport.download(link.getString("url"), headers, expected.archiveBytes, expected.sha256, perFile, archive, (done, total) -> { SlowConnectionMonitor.progress(this, downloadMonitorId, done, total); showPercent((int)(40L * done / Math.max(1, total))); }); } finally { SlowConnectionMonitor.end(downloadMonitorId); } }

    /**
     * The language is refreshed before every request; replies to reserve, activate, files and link
     * must also pass requireEnabled.
     */
    private JSONObject call(String action, JSONObject payload) throws Exception { lang = ContactUi.language(this); JSONObject response = MapUpdateTransport.request(API, action, payload, lang, appKey); if (ServiceGate.requiresEnabledResponse(action)) ServiceAvailability.requireEnabled(response, lang, true); return response; }
    /**
     * info is sent with no payload; ServiceGate.require checks the reply.
     */
    private void requireServiceAvailable(boolean requireSales) throws Exception { ServiceGate.require(call("info", null), lang, requireSales); }
    /**
     * Returns the local version, which may be null. Decision AVAILABLE continues, CURRENT throws
     * up_to_date, UNAVAILABLE throws a disabled error with the server message, and anything else
     * is api_error; availableVersion is kept for the offer text.
     */
    private String requireNewerMaps() throws Exception { if (!storageGranted()) throw new MapStorageSelection.Failure("no_write_access", MapStorageText.unavailable(this), null); MapStorageSelection.selectedFile(this); MapStorageSelection.probe(this); String local = currentMaps(); JSONObject info = MapUpdateEntryController.fetchInfo(local, ContactUi.language(this), appKey); availableVersion = MapReleaseVersion.parse(info.optString("maps_version", info.optString("release", ""))); ServiceAvailability.requireEnabled(info, ContactUi.language(this), true); int decision = MapUpdateEntryController.InfoDecision.parse(info, local); if (decision == MapUpdateEntryController.UNAVAILABLE) throw new ServiceAvailability.DisabledException(lang, true, info.optString("message", "")); if (decision == MapUpdateEntryController.CURRENT) throw new UpdateFailure("up_to_date", currentMapsText()); if (decision != MapUpdateEntryController.AVAILABLE) throw new UpdateFailure("api_error", errorText()); spaceCheck = MapStorageSelection.checkSpace(this, info, 0L); MapStorageSelection.requireSpace(this, spaceCheck); return local; }

    private JSONObject sessionRequest() throws Exception { return new JSONObject().put("request_id", requestId).put("session_token", sessionToken); }
    /**
     * Stages sent here are downloaded, verified, extracted and error, all for the single file id
     * maps.
     */
    private JSONObject component(String stage) throws Exception { return sessionRequest().put("file_id", "maps").put("stage", stage); }
    /**
     * With a session the error goes to the server and any failure of that report is ignored;
     * without one, FailureReporter handles it locally. Space facts are attached when a check has
     * run.
     */
    private void reportError(String code, String message) { JSONObject facts = spaceCheck == null ? new JSONObject() : MapStorageSelection.facts(spaceCheck); if (requestId != null && sessionToken != null) try { call("component", component("error").put("error", code).put("message", FailureReporter.message(this, code, facts))); } catch (Exception ignored) {} else FailureReporter.report(this, true, code, facts); }
    /**
     * Uses the first ArchiveException in the cause chain and offers its actual hash as verified. A
     * sha_mismatch rejection is the expected answer and is swallowed, other API errors propagate,
     * and an accepted hash raises bad_stage.
     */
    private void reportMismatchingHash(Exception failure) throws Exception { for (Throwable cause = failure; cause != null; cause = cause.getCause()) if (cause instanceof MapDirectoryReplacer.ArchiveException) { String sha = ((MapDirectoryReplacer.ArchiveException) cause).actualSha256; if (sha == null) return; try { call("component", component("verified").put("sha256", sha)); throw new UpdateFailure("bad_stage", errorText()); } catch (MapUpdateTransport.ApiException e) { if (!"sha_mismatch".equals(e.code)) throw e; } return; } }

    private File igoDirectory() throws Exception { return MapStorageSelection.selectedFile(this); }
    private File archiveFile() throws Exception { return MapStorageSelection.archiveFile(this); }
    /**
     * Links are not followed. A missing file counts as cleaned, while a directory at the path or
     * any exception leaves cleanup_pending true, which the start job checks to try again.
     */
    private void cleanupArchive() { boolean pending = true; try { File f = archiveFile(); if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) { if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) pending = true; else { Files.delete(f.toPath()); pending = false; } } else pending = false; } catch (Exception ignored) { pending = true; } prefs().edit().putBoolean("cleanup_pending", pending).commit(); }
    /**
     * Removes every request, session and archive key but leaves cleanup_pending and retry_after,
     * then resets the fields so the entry checks run again on the next start.
     */
    private void clearSession() throws Exception { persist(prefs().edit().remove("request_id").remove("request_number").remove("client_request_key").remove("session_key").remove("session_token").remove("pending_code").remove("paused").remove("installed_sha256").remove("archive_sha256").remove("archive_size").remove("min_free_bytes")); requestId = sessionToken = null; requestNumber = 0; entryAllowed = false; initialized = false; }

    /**
     * Statuses after which a request or code cannot be used again; they stop polling and wipe the
     * session.
     */
    private boolean terminal(String code) { return "expired".equals(code) || "revoked".equals(code) || "stopped".equals(code) || "rejected".equals(code) || "not_found".equals(code) || "not_owned".equals(code) || "already_used".equals(code); }
    /**
     * Called on the worker thread from both jobs and polls. Disabled, up-to-date and upstream
     * cases are handled first, then state is cleaned per code, the failure is reported, and
     * finally the UI is updated on the main thread.
     */
    private void handleFailure(Exception e) {
        // After destruction or shutdownNow's interrupt nothing is shown, and cancelled failures
        // are dropped on the next line.
        if (destroyed || Thread.currentThread().isInterrupted()) return;
        if (MapFix.cancelled(e)) return;
        String code = errorCode(e);
        // Being up to date before entry opens is not an error: the current-version dialog closes
        // the activity.
        if ("up_to_date".equals(code) && !entryAllowed) { main.post(() -> { if (!destroyed) { message.setText(currentMapsText()); updateControls(); HomeChoice.currentDialog(this, new AlertDialog.Builder(this).setMessage(currentMapsText()).setPositiveButton(okText(), (d, w) -> PageTransitions.finish(this))); } }); return; }
        if (ServiceAvailability.isDisabledCode(code) || "sales_off".equals(code) || "no_release".equals(code)) { main.post(() -> { if (!destroyed) { String disabled = ServiceAvailability.disabledMessage(e, lang, true); message.setText(disabled); updateControls(); if (!ServiceAvailability.showIfDisabled(this, e, true)) showError(messageOf(e)); } }); return; }
        // Example: an upstream failure at time T sets retry_after to T+30000; at T+31000 the
        // buttons re-enable and a foreground session resumes by itself. Handling continues below,
        // because there is no return.
        if ("upstream".equals(code)) { prefs().edit().putLong("retry_after", System.currentTimeMillis() + 30000).commit(); main.postDelayed(() -> { if (!destroyed) { updateControls(); if (foreground && sessionToken != null) resumeUpdate(); } }, 31000); }
        // Terminal codes restore the directory, delete the archive and wipe the session; code
        // rejections forget pending_code so it is not replayed; no_session drops only the token
        // and closes entry. Archive and file-change codes below delete the partial archive.
        if (terminal(code)) { try { MapDirectoryReplacer.recoverPending(igoDirectory()); } catch (Exception ignored) {} cleanupArchive(); try { clearSession(); } catch (Exception ignored) {} } else if ("invalid_code".equals(code) || "other_device".equals(code) || "not_paid".equals(code) || "locked_code".equals(code) || "locked_ip".equals(code) || "session_active".equals(code)) prefs().edit().remove("pending_code").commit(); else if ("no_session".equals(code)) { prefs().edit().remove("session_token").commit(); sessionToken = null; entryAllowed = false; initialized = false; }
        else if ("sha_mismatch".equals(code) || "bad_archive".equals(code) || "archive_size_mismatch".equals(code) || "file_changed".equals(code)) cleanupArchive();
        // Reported only while nothing is installed, outside the complete stage, and for
        // non-terminal codes.
        if (!prefs().contains("installed_sha256") && !"complete".equals(currentStage) && !terminal(code)) reportError(code, messageOf(e));
        // With entry open the normal text returns; storage failures get their own dialog whose
        // retry resumes the session or reruns the start, and all others get an error dialog with
        // details and a help button.
        main.post(() -> { if (!destroyed) { if (entryAllowed) refreshCopy(); else { message.setText(messageOf(e)); updateControls(); } if (e instanceof MapStorageSelection.Failure) MapStorageSelection.showFailure(this, e, () -> { if (sessionToken != null) resumeUpdate(); else { initialized = false; startWhenReady(); } }); else DialogStyle.showError(ErrorVisibility.updateNeutralDetails(new AlertDialog.Builder(this).setMessage(messageOf(e)).setPositiveButton(okText(), null), MapStorageText.details(this), (d, w) -> FailureReporter.showDetails(this, code, failureFacts(e)), code).setNegativeButton(MapStorageText.help(this), (d, w) -> ContactUi.show(this, lang, MapStorageText.help(this)))); } });
    }

    /**
     * Ignored while a job runs. Without a session it closes at once; with one it restores the
     * directory and sets paused on the worker, so the next start does not resume automatically.
     */
    private void closeFlow() { if (busy.get()) return; if (sessionToken == null) { PageTransitions.finish(this); return; } cancelling = true; updateControls(); main.removeCallbacks(paymentPoll); worker.execute(() -> { try { MapDirectoryReplacer.recoverPending(igoDirectory()); } catch (Exception ignored) {} prefs().edit().putBoolean("paused", true).commit(); main.post(() -> PageTransitions.finish(this)); }); }
    public void dratavioTransitionOriginal_onBackPressed() { closeFlow(); }
    /**
     * Back is routed through PageTransitions.nativeBack with the name of the public method above,
     * which ends in closeFlow.
     */
    @Override public void onBackPressed() { PageTransitions.nativeBack(this, "dratavioTransitionOriginal_onBackPressed"); }

    /**
     * Runs on the UI thread because workers call it; the overlay is created once and reused.
     */
    private void showLoader() { runOnUiThread(() -> { lastPercent.set(0); if (loader == null) loader = new MapUpdateProgressOverlay(this); loader.show(); loader.setPercent(0); }); }
    private void hideLoader() { runOnUiThread(() -> { if (loader != null) loader.dismiss(); }); }
    /**
     * Values are clamped, so 150 becomes 100; a value equal to the last one posts nothing.
     */
    private void showPercent(int value) { int percent = Math.max(0, Math.min(100, value)); if (lastPercent.getAndSet(percent) == percent) return; runOnUiThread(() -> { if (loader != null) loader.setPercent(percent); }); }
    private void showError(String text) { if (destroyed || isFinishing()) return; DialogStyle.showError(new AlertDialog.Builder(this).setMessage(text).setPositiveButton(okText(), null)); }

    /**
     * destroyed is set first so posted callbacks and handleFailure bail out; shutdownNow
     * interrupts a job blocked in confirmFilesClosed, which then throws InterruptedIOException.
     */
    @Override protected void onDestroy() { destroyed = true; ConsentController.destroy(this); SlowConnectionMonitor.unbind(this); if (downloadMonitorId != null) SlowConnectionMonitor.end(downloadMonitorId); main.removeCallbacksAndMessages(null); if (loader != null) loader.dismiss(); worker.shutdownNow(); super.onDestroy(); }

    /**
     * Lets jobs throw checked exceptions, which runWork passes to handleFailure.
     */
    private interface Work { void run() throws Exception; }


    static final class ServiceGate {
        /**
         * Actions whose replies must also carry an enabled-service signal.
         */
        static boolean requiresEnabledResponse(String action) {
            return "reserve".equals(action) || "activate".equals(action)
                    || "files".equals(action) || "link".equals(action);
        }

        /**
         * Availability may sit at the top level or under data when the top level lacks it, and it
         * must be a Boolean, otherwise IOException. Example: {"data":{"available":true}} passes,
         * and {"available":"yes"} throws.
         */
        static void require(JSONObject info, String lang, boolean requireSales)
                throws IOException {
            ServiceAvailability.requireEnabled(info, lang, true);
            JSONObject body = info.optJSONObject("data");
            if (body != null && !info.has("available")) info = body;
            Object available = info.opt("available");
            if (!(available instanceof Boolean)) throw new IOException("Invalid maps availability response");
            // Sales are treated as off when the service is unavailable or sales_enabled is
            // explicitly false; a missing sales_enabled passes.
            if (requireSales && (!((Boolean) available) || Boolean.FALSE.equals(info.opt("sales_enabled")))) {
                throw new ServiceAvailability.DisabledException(lang, true);
            }
        }
    }

    /**
     * Carries the string code that errorCode returns for it, so handleFailure can branch on it.
     */
    private static final class UpdateFailure extends IOException {
        private static final long serialVersionUID = 1L;
        final String code;
        UpdateFailure(String code, String message) { super(message); this.code = code; }
    }

    /**
     * Returns the first non-blank message from a typed exception in the cause chain, else the
     * expired text for expired, else the generic error text.
     */
    private String rawMessageOf(Exception exception) {
        for (Throwable cause=exception; cause != null; cause=cause.getCause()) {
            if (cause instanceof MapUpdateTransport.ApiException || cause instanceof UpdateFailure || cause instanceof MapStorageSelection.Failure) {
                String message=cause.getMessage(); if (message != null && !message.trim().isEmpty()) return message;
            }
        }
        if ("expired".equals(errorCode(exception))) return expiredText();
        return errorText();
    }
    private String messageOf(Exception exception) { String raw = rawMessageOf(exception); return MapFix.general(this, errorCode(exception), raw, errorText()); }
    /**
     * Order matters: a disabled or storage cause wins over an API or archive cause found deeper in
     * the same chain. FailureDetail.remember is called on every lookup.
     */
    private String errorCode(Exception exception) {
        FailureDetail.remember(exception);
        for (Throwable cause=exception; cause!=null; cause=cause.getCause()) {
            if (cause instanceof ServiceAvailability.DisabledException) return ((ServiceAvailability.DisabledException) cause).code;
            if (cause instanceof MapStorageSelection.Failure) return ((MapStorageSelection.Failure) cause).code;
            if ("roadblocks_locked".equals(cause.getMessage())) return "roadblocks_locked";
            if (cause instanceof MapUpdateTransport.ApiException) return ((MapUpdateTransport.ApiException) cause).code;
            if (cause instanceof MapDirectoryReplacer.ArchiveException) return ((MapDirectoryReplacer.ArchiveException) cause).code;
            if (cause instanceof UpdateFailure) return ((UpdateFailure) cause).code;
        }
        // Without a typed cause, the stage that was running decides the code.
        if ("download".equals(currentStage)) return "download_failed"; if ("archive".equals(currentStage)) return "extract_failed"; if ("storage".equals(currentStage)) return "no_space"; return "api_error";
    }
    /**
     * A missing class or field leaves the key empty, and requests are still sent with it.
     */
    private void loadAppKey() { try { Field f = Class.forName("com.dratavio.plus.WordPressBackend").getDeclaredField("APP_KEY"); f.setAccessible(true); appKey = String.valueOf(f.get(null)); } catch (Exception ignored) { appKey = ""; } }
    private String rootPath() throws Exception { Method m = Class.forName("com.dratavio.plus.StorageAccess").getDeclaredMethod("root"); m.setAccessible(true); return((File)m.invoke(null)).getCanonicalPath(); }
    /**
     * A null Android ID is sent as an empty string.
     */
    private String deviceId() { String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); return id == null ? "" : id; }
    private String currentMaps() { return MapUpdateEntryController.currentVersion(this); }
    private String currentMapsText() { return HomeChoice.filesCurrentText(this); }
    /**
     * Each byte becomes two lowercase hex digits after masking, so -1 gives ff; 16 bytes give 32
     * characters and 32 give 64.
     */
    private String randomHex(int bytes) { byte[] b = new byte[bytes]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder(); for(byte value:b) s.append(String.format(Locale.ROOT,"%02x",value&255)); return s.toString(); }
    /**
     * Rounds to the nearest pixel: 18dp at density 2.75 is 49.5 + 0.5, which gives 50.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private LinearLayout.LayoutParams buttonParams() { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(8); return p; }
    private Button button(String text, boolean primaryButton) { Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(18); b.setMinHeight(dp(56)); b.setMinimumHeight(dp(56)); b.setTypeface(null, Typeface.BOLD); b.setTextColor(Color.WHITE); b.setPadding(dp(12),dp(10),dp(12),dp(10)); b.setBackground(roundRect(primaryButton ? -14124614 : -11306859, 5470357, 17)); return b; }
    /**
     * A stroke colour of 0 means no border.
     */
    private GradientDrawable roundRect(int fill, int stroke, int radiusDp) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radiusDp)); if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable; }
    private String title() { return localize("Обновление файлов", "Оновлення файлів", "Aktualizacja plików", "File update"); }
    /**
     * Shows the chosen folder name, a volume label that differs when the volume is not primary,
     * the local version, the available version and space details when known, and ends with the
     * code hint.
     */
    private String selectedOffer() { String name = new File(prefs().getString("selected_root","")).getName(); String volume = MapStorageText.volume(this, !"primary".equals(prefs().getString("selected_volume_id","primary"))); String offer=localize("Найдена папка: ", "Знайдено папку: ", "Znaleziono folder: ", "Folder found: ") + name + " (" + volume + ")\n" + MapStorageText.version(this, currentMaps()) + (availableVersion == null ? "" : "\n" + localize("Доступна версия файлов: ", "Доступна версія файлів: ", "Dostępna wersja plików: ", "Available file version: ") + availableVersion); offer += "\n\n" + (spaceCheck == null ? "" : MapStorageText.offer(this, spaceCheck) + "\n\n"); return offer + codeHint(); }

    /**
     * Storage failures carry their own facts; otherwise the last space check is used, or an empty
     * object.
     */
    private JSONObject failureFacts(Exception e) { return e instanceof MapStorageSelection.Failure ? ((MapStorageSelection.Failure) e).facts : spaceCheck == null ? new JSONObject() : MapStorageSelection.facts(spaceCheck); }
    // Blocks the worker thread until the user confirms on the main thread that the files are not in use.
    private void confirmFilesClosed() throws IOException { CountDownLatch latch=new CountDownLatch(1); AtomicBoolean confirmed=new AtomicBoolean(); main.post(() -> { if (destroyed || isFinishing()) { latch.countDown(); return; } AlertDialog dialog=new AlertDialog.Builder(this).setMessage(localize("Закройте приложение, которое использует эти файлы, если оно открыто.", "Закрийте застосунок, який використовує ці файли, якщо він відкритий.", "Zamknij aplikację korzystającą z tych plików, jeśli jest otwarta.", "Close the app that uses these files if it is open.")).setPositiveButton(localize("Установить обновление в папке ", "Установити оновлення в папці ", "Zainstaluj aktualizację w folderze ", "Install the update in folder ") + new File(prefs().getString("selected_root","")).getName(), (d,w)->{confirmed.set(true);latch.countDown();}).setNegativeButton(MapStorageText.close(MapUpdateActivity.this), (d,w)->latch.countDown()).create(); dialog.setOnCancelListener(d->latch.countDown()); DialogStyle.show(dialog); }); try { latch.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); } if (!confirmed.get()) throw new IOException("cancelled"); }

    private String codeHint() { return localize("Введите код доступа", "Введіть код доступу", "Wpisz kod dostępu", "Enter the access code"); }
    private String buyText() { return localize("Купить код доступа", "Купити код доступу", "Kup kod dostępu", "Buy access code"); }
    private String activateText() { return localize("Активировать доступ", "Активувати доступ", "Aktywuj dostęp", "Activate access"); }
    private String waitingText(long number) { return localize("Запрос №" + number + " создан. Оплатите заказ в браузере. Затем введите код доступа.", "Запит №" + number + " створено. Оплатіть замовлення у браузері. Потім введіть код доступу.", "Utworzono zamówienie nr " + number + ". Opłać je w przeglądarce. Następnie wpisz kod dostępu.", "Request #" + number + " created. Complete payment in your browser. Then enter the access code."); }
    private String paidText(long number) { return localize("Оплачено. Введите код доступа ниже.", "Оплачено. Введіть код доступу нижче.", "Opłacono. Wpisz kod dostępu poniżej.", "Paid. Enter the access code below."); }
    private String genericWorking() { return localize("Загрузка…", "Завантаження…", "Ładowanie…", "Loading…"); }
    private String successText(String version) { return localize("Работа с файлами завершена. Версия файлов: " + version, "Роботу з файлами завершено. Версія файлів: " + version, "Praca z plikami zakończona. Wersja plików: " + version, "File operations completed. File version: " + version); }
    private String errorText() { return localize("Не удалось выполнить обновление. Проверьте подключение и попробуйте ещё раз.", "Не вдалося виконати оновлення. Перевірте підключення та спробуйте ще раз.", "Nie udało się zaktualizować plików. Sprawdź połączenie i spróbuj ponownie.", "The update could not be completed. Check your connection and try again."); }
    private String okText() { return localize("Закрыть", "Закрити", "Zamknij", "Close"); }
    private String expiredText() { return localize("Срок действия кода доступа истёк", "Термін дії коду доступу минув", "Kod dostępu wygasł", "The access code has expired"); }
    /**
     * Any unknown or null language falls back to English.
     */
    private String localize(String ru, String uk, String pl, String en) { if ("uk".equals(lang)) return uk; if ("pl".equals(lang)) return pl; if ("ru".equals(lang)) return ru; return en; }
}
