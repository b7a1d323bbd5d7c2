/*
 * Decides when to check a remote endpoint for a newer build of the running app, and when to show
 * the result as a dialog. The activity drives it: resume and pause bracket visibility, refresh is
 * polled to present queued results or start an hourly automatic check, and checkManually starts a
 * user check. Fetches run on one daemon thread and are handed back to the main looper, where a
 * generation counter drops stale results. Before any dialog appears, safe gathers the activity's
 * screen, busy flags and install phase and lets UpdatePolicy decide. The offer's download is
 * re-verified against the installed signer at click time.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class UpdateController {
    /**
     * A fetch outcome waiting to be presented. A failed result carries null metadata. manual marks
     * a user-started check, which widens the allowed screens and produces a notice even when no
     * newer build exists.
     */
    private static final class Pending {
        final UpdatePolicy.Metadata metadata;
        final boolean manual;
        final boolean failed;

        Pending(UpdatePolicy.Metadata metadata, boolean manual, boolean failed) {
            this.metadata = metadata;
            this.manual = manual;
            this.failed = failed;
        }
    }

    /**
     * Installed package name, version code and the set of lowercase hex SHA-256 digests of its
     * signing certificates, built once by installed().
     */
    private static final class Identity {
        final String packageName;
        final long versionCode;
        final Set<String> signers;

        Identity(String packageName, long versionCode, Set<String> signers) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.signers = signers;
        }
    }

    private final Activity activity;
    private final Runnable interaction;
    private final UpdateClient client;
    /**
     * Fetch results are posted to this handler, so controller state is only changed on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs fetches in order; it is a daemon so it never keeps the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DrataVio-update-check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Reflective handles into the activity and related classes, filled once by initialize() and
     * reused by safe().
     */
    private Field busy;
    private Field requested;
    private Field closing;
    private Field navigation;
    private Field snapshotState;
    private Method current;
    private Method coordinator;
    private Method snapshot;
    private Method matching;
    private Method worker;
    private boolean resumed;
    private boolean destroyed;
    private boolean initialized;
    private boolean running;
    private boolean manualRequested;
    private boolean autoConsidered;
    /**
     * Incremented for every check and on destroy. A completed fetch compares this with the value
     * it captured and drops its result when they differ.
     */
    private long generation;
    /**
     * pending holds a result not yet shown. shown is the Pending behind the visible dialog, so
     * refresh can put it back into pending when the screen stops allowing it.
     */
    private Pending pending;
    private Pending shown;
    private AlertDialog dialog;
    private Future<?> task;
    private Identity identity;

    /**
     * These are static, so the last metadata and timestamps outlive this controller and apply to
     * any later instance in the process; -1 means never.
     */
    private static UpdatePolicy.Metadata cachedMetadata;
    private static long lastAutoCheck = -1L;
    /**
     * Version code the user last answered or cancelled in an offer. Automatic offers for that same
     * code are suppressed; manual ones are not.
     */
    private static long lastAutomaticOffer = -1L;

    UpdateController(
        Activity activity,
        Runnable interaction,
        String endpoint
    ) {
        this.activity = activity;
        this.interaction = interaction;
        client = new UpdateClient(endpoint);
    }

    /**
     * Clearing autoConsidered lets the first refresh after each resume consider an automatic check
     * or cached offer once.
     */
    void resume() {
        if (destroyed) {
            return;
        }
        resumed = true;
        autoConsidered = false;
    }

    void pause() {
        resumed = false;
        dismiss();
    }

    /**
     * Bumping generation makes any already posted fetch callback return early. The executor is
     * shut down for good, so the controller cannot check again afterwards.
     */
    void destroy() {
        destroyed = true;
        pause();
        generation += 1L;
        pending = null;
        if (task != null) {
            task.cancel(true);
        }
        client.cancel();
        io.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }

    boolean checking() {
        return running;
    }

    /**
     * Meant to be called repeatedly. Each call does at most one thing: track the open dialog,
     * present a queued result, or start an automatic check or re-offer.
     */
    void refresh(LinearLayout controls, String screen) {
        if (
            destroyed
            || !resumed
            || activity.isFinishing()
            || activity.isDestroyed()
        ) {
            return;
        }
        try {
            if (dialog != null) {
                // The dialog was closed by the user or the system: forget it, and wait for the
                // next call before doing anything else.
                if (!dialog.isShowing()) {
                    dialog = null;
                    shown = null;
                    return;
                }

                boolean manual = shown != null && shown.manual;
                // The visible dialog counts as focus here. If the gate now fails, its result goes
                // back into pending so it is shown again once the screen allows.
                if (!safe(true, manual)) {
                    pending = shown;
                    dismiss();
                }
                return;
            }
            if (pending != null) {
                present();
                return;
            }
            if (!safe(false, false) || autoConsidered || running) {
                return;
            }
            // Set before the time test, so a check or cached re-offer is attempted at most once
            // per resume.
            autoConsidered = true;
            long now = SystemClock.elapsedRealtime();
            // Example with the one-hour interval and a last check at 10 000 ms: a refresh at 3 609
            // 999 ms re-offers cached metadata if that version was not already answered, while a
            // refresh at 3 610 000 ms starts a new fetch.
            if (UpdatePolicy.autoDue(now, lastAutoCheck)) {
                lastAutoCheck = now;
                check(false);
            } else if (
                cachedMetadata
                    != null
                && cachedMetadata.versionCode != lastAutomaticOffer
            ) {
                pending = new Pending(cachedMetadata, false, false);
                present();
            }
        } catch (Exception ignored) {
        }
    }

    void checkManually() {
        if (
            destroyed
            || !resumed
            || activity.isFinishing()
            || activity.isDestroyed()
        ) {
            return;
        }
        // interaction runs even when the check is then refused or fails.
        interaction.run();
        try {
            if (!safe(false, true)) {
                toast("busy");
                return;
            }
            // A check already in flight is reused, and its result will be treated as manual when
            // it arrives.
            if (running) {
                manualRequested = true;
                toast("checking");
                return;
            }
            // Drops any queued automatic result so the fresh manual result replaces it.
            pending = null;
            check(true);
            toast("checking");
        } catch (Exception ignored) {
            toast("unavailable");
        }
    }

    /**
     * lastAutoCheck is updated for manual checks too, so a manual check also postpones the next
     * automatic one by the full interval.
     */
    private void check(boolean manual) {
        if (running || destroyed) {
            return;
        }

        running = true;
        manualRequested = manual;
        autoConsidered = true;
        lastAutoCheck = SystemClock.elapsedRealtime();
        long expected = ++generation;
        // A fetch exception is swallowed and becomes a null result, which turns into a failed
        // Pending.
        task = io.submit(() -> {
            UpdatePolicy.Metadata metadata = null;
            try {
                metadata = client.fetch();
            } catch (Exception ignored) {
            }
            final UpdatePolicy.Metadata result = metadata;
            handler.post(() -> {
                // Generation only moves without a new check on destroy, so a late result is
                // discarded there without touching any state.
                if (destroyed || expected != generation) {
                    return;
                }

                running = false;
                task = null;
                if (result != null) {
                    // Only successful results replace the cache, so a failed check keeps the
                    // previous metadata for later automatic re-offers.
                    cachedMetadata = result;
                }
                // manualRequested is read at completion, not at submit, so a manual request that
                // arrived mid-fetch makes this result manual.
                pending = new Pending(
                    result,
                    manualRequested,
                    result == null
                );
                manualRequested = false;
                present();
            });
        });
    }

    /**
     * pending is consumed only after the gate passes. If the gate fails, the result stays queued
     * for a later refresh.
     */
    private void present() {
        Pending result = pending;
        if (result == null
            || dialog != null
            || destroyed) {
            return;
        }

        boolean validated = false;
        try {
            if (!safe(false, result.manual)) {
                return;
            }

            validated = true;
            pending = null;
            Identity local = installed();
            UpdatePolicy.Result decision;
            // A failed fetch has null metadata, so it goes straight to INCOMPATIBLE without
            // calling compare.
            if (result.failed) {
                decision = UpdatePolicy.Result.INCOMPATIBLE;
            } else {
                decision = UpdatePolicy.compare(
                    result.metadata,
                    local.packageName,
                    local.versionCode,
                    local.signers
                );
            }
            // Automatic results surface only when NEWER and not already answered. CURRENT and
            // INCOMPATIBLE are reported only to manual checks, as the current or unavailable
            // notice.
            if (decision == UpdatePolicy.Result.NEWER) {
                if (
                    !result.manual
                    && result.metadata.versionCode == lastAutomaticOffer
                ) {
                    return;
                }
                showOffer(result);
            } else if (result.manual) {
                showNotice(
                    decision == UpdatePolicy.Result.CURRENT
                        ? "current"
                        : "unavailable",
                    result
                );
            }
        } catch (Exception ignored) {
            // validated tells whether the gate passed. After the gate, a manual check gets a
            // notice dialog. Before it, a manual check gets only a toast, and only if the activity
            // is still resumed and focused.
            pending = null;
            if (result.manual && validated) {
                showNotice("unavailable", result);
            } else if (
                result.manual
                && resumed
                && activity.hasWindowFocus()
            ) {
                toast("unavailable");
            }
        }
    }

    /**
     * Every way of closing the offer (later, download or cancel) records its version code, which
     * silences later automatic offers of that version.
     */
    private void showOffer(Pending result) {
        interaction.run();
        shown = result;
        AlertDialog created = new AlertDialog.Builder(activity)
            .setTitle(words("available"))
            .setMessage(String.format(Locale.ROOT, words("offer"), result.metadata.versionName))
            .setNegativeButton(words("later"), (ignored, which) -> {
                lastAutomaticOffer = result.metadata.versionCode;
            })
            .setPositiveButton(words("download"), (ignored, which) -> {
                lastAutomaticOffer = result.metadata.versionCode;
                openDownload(result.metadata);
            })
            .create();
        created.setOnCancelListener(ignored -> {
            lastAutomaticOffer = result.metadata.versionCode;
        });
        show(created);
    }

    private void showNotice(String key, Pending result) {
        interaction.run();
        shown = result;
        show(new AlertDialog.Builder(activity)
            .setTitle(words("check"))
            .setMessage(words(key))
            .setPositiveButton(android.R.string.ok, null)
            .create());
    }

    /**
     * The dismiss listener clears state only if this dialog is still the tracked one, so a dialog
     * already replaced or cleared cannot wipe a newer one.
     */
    private void show(AlertDialog created) {
        dialog = created;
        created.setOnDismissListener(ignored -> {
            if (dialog == created) {
                dialog = null;
                shown = null;
            }
        });
        DialogStyle.show(created);
        // style ignores a null button, so a notice that has no negative button is handled.
        style(created.getButton(AlertDialog.BUTTON_POSITIVE), true);
        style(created.getButton(AlertDialog.BUTTON_NEGATIVE), false);
    }

    /**
     * Everything is checked again at click time: the tracked dialog must still be showing, the
     * gate must pass, the metadata must still compare NEWER against the installed signer, and the
     * URL must embed the declared hash. Otherwise the click does nothing.
     */
    private void openDownload(UpdatePolicy.Metadata metadata) {
        try {
            boolean verified = false;
            if (dialog != null && dialog.isShowing()) {
                boolean manual = shown != null && shown.manual;
                if (safe(true, manual)) {
                    Identity local = installed();
                    verified = UpdatePolicy.compare(
                        metadata,
                        local.packageName,
                        local.versionCode,
                        local.signers
                    ) == UpdatePolicy.Result.NEWER
                        && UpdatePolicy.downloadUrlAllowed(metadata.downloadUrl, metadata.sha256);
                }
            }
            if (verified) {
                interaction.run();
                PageTransitions.start(
                    activity,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(metadata.downloadUrl))
                );
            }
        } catch (Exception ignored) {
            toast("browser_error");
        }
    }

    /**
     * A destroyed, paused or finishing activity, a closing flag or a null navigator refuses
     * outright. Otherwise the screen, focus, busy and service-request flags, worker status and
     * install snapshot go to UpdatePolicy, and manual selects the wider manual screen list.
     */
    private boolean safe(boolean visibleDialog, boolean manual) throws Exception {
        if (destroyed || !resumed || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        initialize();
        if (closing.getBoolean(activity)) {
            return false;
        }

        Object navigator = navigation.get(activity);
        if (navigator == null) {
            return false;
        }

        // answered is passed as UpdatePolicy's installation flag and the snapshot's state as its
        // phase. So when matchesPending is true, the phase must be IDLE, SUCCEEDED or FAILED. A
        // null snapshot gives an empty phase.
        Object local = snapshot.invoke(coordinator.invoke(null, activity));
        boolean answered = Boolean.TRUE.equals(matching.invoke(activity, local));
        String visible = String.valueOf(current.invoke(navigator));
        // Showing a dialog can take window focus from the activity, so when visibleDialog is true
        // the controller's own showing dialog counts as focus.
        boolean focused = activity.hasWindowFocus()
            || (visibleDialog && dialog != null && dialog.isShowing());
        boolean localBusy = busy.getBoolean(activity);
        boolean localRequested = requested.getBoolean(activity);
        boolean service = Boolean.TRUE.equals(worker.invoke(null));
        String installation = local == null
            ? ""
            : String.valueOf(snapshotState.get(local));

        if (manual) {
            return UpdatePolicy.safeManual(
                visible,
                resumed,
                focused,
                localBusy,
                localRequested,
                service,
                answered,
                installation
            );
        }
        return UpdatePolicy.safeIdle(
            visible,
            resumed,
            focused,
            localBusy,
            localRequested,
            service,
            answered,
            installation
        );
    }

    // Reads the main activity's private state by reflection to decide when a dialog may be shown.
    private void initialize() throws Exception {
        // initialized is set only after every lookup succeeds, so a failed lookup is retried on
        // the next call and surfaces as an exception in the caller's catch.
        if (initialized) {
            return;
        }

        Class<?> owner = activity.getClass();
        ClassLoader loader = activity.getClassLoader();
        if (!"com.dratavio.plus.MainActivity".equals(owner.getName())) {
            throw new IllegalStateException("Unexpected activity");
        }
        busy = field(owner, "busy");
        requested = field(owner, "serviceRequested");
        closing = field(owner, "closing");
        navigation = field(owner, "navigation");
        current = method(
            loader.loadClass("com.dratavio.plus.core.ScreenFlow"),
            "current"
        );
        Class<?> flow = loader.loadClass(
            "com.dratavio.plus.install.InstallCoordinator"
        );
        Class<?> state = loader.loadClass(
            "com.dratavio.plus.install.InstallCoordinator$Snapshot"
        );
        coordinator = method(
            flow,
            "get",
            Context.class
        );
        snapshot = method(flow, "snapshot");
        matching = method(owner, "matchesPending", state);
        snapshotState = field(state, "state");
        worker = method(
            loader.loadClass("com.dratavio.plus.DemoWorkService"),
            "isRunning"
        );
        initialized = true;
    }

    /**
     * Computed on first use and cached in identity for the controller's life.
     */
    private Identity installed() throws Exception {
        if (identity != null) {
            return identity;
        }

        PackageInfo info = activity.getPackageManager().getPackageInfo(
            activity.getPackageName(),
            Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES
        );
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            signatures = Api28.signatures(info);
        } else {
            signatures = info.signatures;
        }
        // An empty set, which results from null signatures, makes compare return INCOMPATIBLE
        // because it requires exactly one signer.
        Set<String> signers = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                // Each certificate becomes 64 lowercase hex characters. Masking with 0xff turns a
                // negative byte such as -1 into 255, printed as ff, and 10 prints as 0a.
                byte[] encoded = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder(64);
                for (byte value : encoded) {
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                signers.add(hex.toString());
            }
        }
        identity = new Identity(
            info.packageName,
            Build.VERSION.SDK_INT >= 28
                ? Api28.code(info)
                : info.versionCode,
            signers
        );
        return identity;
    }

    /**
     * dialog is cleared before dismissing, so the listener set in show() sees a different dialog
     * and does nothing.
     */
    private void dismiss() {
        AlertDialog old = dialog;
        dialog = null;
        shown = null;
        if (old != null && old.isShowing()) {
            old.dismiss();
        }
    }

    private void style(Button button, boolean primary) {
        if (button == null) {
            return;
        }
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : 0xff174e78);
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primary ? 0xff15558c : 0xffeef6fc);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(
            dp(1),
            primary ? 0xff15558c : 0xff90b5d1
        );
        button.setBackgroundTintList(null);
        button.setBackground(drawable);
    }

    /**
     * Converts density-independent units to pixels: at density 2.0, dp(14) is 28; at 1.5, dp(1)
     * rounds 1.5 up to 2.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private String words(String key) {
        return UpdateTexts.get(ContactUi.language(activity), key);
    }

    private void toast(String key) {
        InstallLook.notice(activity, key, words(key));
    }

    /**
     * Only members declared on the given class are found, not inherited ones. setAccessible lets
     * private members be read and invoked.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Method method(Class<?> owner, String name, Class<?>... types) throws Exception {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    /**
     * Holds the API 28 calls, which are reached only behind SDK_INT >= 28 checks. A null
     * signingInfo yields null, which is treated as no signers.
     */
    private static final class Api28 {
        static Signature[] signatures(PackageInfo info) {
            return info.signingInfo == null
                ? null
                : info.signingInfo.getApkContentsSigners();
        }

        static long code(PackageInfo info) {
            return info.getLongVersionCode();
        }
    }
}
