/*
 * Runs as a transparent, untouchable activity that either carries out a pending command found in
 * the navigation profiles or opens the main activity instead. routeLaunch checks the launch
 * referrer and intent flags through DispatchPolicy. dispatch then starts one background worker at
 * a time, guarded by the running and rerun flags and by the static FILE_JOB lock, which it also
 * shares with PointEditWorkflow. The worker picks the newest eligible profile command: it converts
 * and publishes map KML itself and hands point edits to the workflow. Finished command snapshots
 * are recorded in SharedPreferences under a hashed profile-path key so they are not processed
 * twice. Results come back on the UI thread, where completeJob, the profile chooser and the error
 * dialog choose between returning to the caller, retrying and opening the main activity, and
 * normalAppRequested or normalAppCommitted override any late result.
 */
package com.dratavio.plus.kml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import com.dratavio.plus.look.PointShare;
import com.dratavio.plus.ui.DialogStyle;
import com.dratavio.share.plus.PageTransitions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles a launch from iGO: picks the pending map or point command from the
 * iGO profiles, publishes the converted KML and returns to iGO. Other launches
 * open the main app.
 */
public final class KmlDispatchActivity extends Activity {
    /**
     * Package compared with the launch referrer host to confirm the caller, and whose launch
     * intent returnToIgo starts.
     */
    private static final String IGO_PACKAGE = "jp.pioneer.mbg.avicsync";
    /**
     * Class name matched against the base intent of existing app tasks, and used for the explicit
     * intent when no such task exists.
     */
    private static final String ORIGINAL_MAIN =
            "com.dratavio.plus.MainActivity";
    /**
     * Static, so every instance of this activity and the PointEditWorkflow it creates lock the
     * same object; profile reads, publishing and recording finished edits therefore never overlap,
     * even across two launches.
     */
    private static final Object FILE_JOB = new Object();

    /**
     * Holds the done: and pe_done: records, the remembered "profile" path and the last map
     * result's count and mode.
     */
    private SharedPreferences prefs;
    private boolean resumed;
    /**
     * Set just before the settings screen opens; onResume clears it and dispatches again once.
     */
    private boolean waitingStorageAccess;
    /**
     * Set when completeJob ran while the activity was not resumed; onResume replays completeJob
     * after it comes back.
     */
    private boolean completedWhilePaused;
    /**
     * Requested means a main-activity launch is waiting for the activity to be resumed; committed
     * means that launch was started. Either one stops every path from returning to the caller.
     */
    private boolean normalAppRequested;
    private boolean normalAppCommitted;
    /**
     * Keeps scheduleOriginalLaunch from posting a second launch callback before the first one
     * runs.
     */
    private boolean originalLaunchQueued;
    /**
     * True only when the referrer host equals IGO_PACKAGE. Failures then show a dialog, and empty
     * polls are retried, instead of quietly opening the main activity.
     */
    private boolean confirmedIgoCaller;
    /**
     * Elapsed-realtime at creation; the map path measures its minimum visible time from here.
     */
    private long openedAt;

    /**
     * These three are volatile because the UI thread writes them while the worker thread reads
     * them.
     */
    private volatile boolean rerun;
    private volatile boolean running;
    private volatile boolean destroyed;
    /**
     * Assigned and cleared only on the UI thread; onDestroy disposes it.
     */
    private PointEditWorkflow pointWorkflow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openedAt = SystemClock.elapsedRealtime();
        // prefs must exist before routeLaunch, because dispatch and choose read it straight away.
        prefs = getSharedPreferences("dratavio_kml_dispatch", MODE_PRIVATE);
        configureQuietWindow();
        routeLaunch();
    }

    private void configureQuietWindow() {
        try {
            // A transparent background leaves the caller's screen visible while the command runs.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Full screen and untouchable until a dialog needs input.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setWindowAnimations(android.R.style.Animation);
            hideStatusBar();
            overridePendingTransition(0, 0);
        } catch (RuntimeException | LinkageError e) {
            Log.w("DrataVio-KML", "Quiet window setup unavailable", e);
        }
    }

    private void hideStatusBar() {
        try {
            // The Api30 holder keeps WindowInsetsController references out of the code that runs
            // below SDK 30, and LinkageError is caught in case the class cannot be resolved.
            if (android.os.Build.VERSION.SDK_INT >= 30) Api30.hideStatusBar(this);
        } catch (RuntimeException | LinkageError e) {
            Log.w("DrataVio-KML", "Status bar setup unavailable", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Coming back from the settings screen opened by showStorageRequired, the job is retried
        // once.
        if (waitingStorageAccess) {
            waitingStorageAccess = false;
            dispatch();
        }
        // A main-activity launch that was requested while paused can only start now.
        scheduleOriginalLaunch();
        if (completedWhilePaused) getWindow().getDecorView().post(() -> {
            if (completedWhilePaused) {
                completedWhilePaused = false;
                completeJob();
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared before super so no callback that runs during pause still sees the activity as
        // resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus returns after dialogs or other windows, which may bring the status bar back,
            // so it is hidden again here.
            hideStatusBar();
            scheduleOriginalLaunch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, routeLaunch would keep reading the flags of the first intent.
        setIntent(intent);
        routeLaunch();
    }

    private void routeLaunch() {
        String referrerHost = null;
        try {
            Uri referrer = getReferrer();
            referrerHost = referrer == null ? null : referrer.getHost();
        } catch (RuntimeException e) {
            // Without a referrer the launch is treated as not coming from iGO.
            Log.w("DrataVio-KML", "Launch referrer unavailable", e);
        }
        // Any failure to read the referrer leaves referrerHost null, so the caller counts as not
        // confirmed.
        confirmedIgoCaller = IGO_PACKAGE.equals(referrerHost);
        // Launches replayed from recents or through a task reset carry an old intent; this,
        // together with the referrer, goes to DispatchPolicy to decide.
        boolean relaunchedFromHistory = getIntent() != null
                && (getIntent().getFlags()
                & (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) != 0;
        if (DispatchPolicy.useNormalApp(referrerHost, relaunchedFromHistory)) {
            openOriginal();
            return;
        }
        // A new command launch resets any earlier request to open the normal app.
        normalAppRequested = false;
        normalAppCommitted = false;
        dispatch();
    }

    private boolean storageGranted() {
        // From SDK 30 all-files access is needed; earlier versions only check the legacy write
        // permission.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void dispatch() {
        // When PointShare.outgoing returns true, this launch does no command work at all, not even
        // the storage check.
        if (PointShare.outgoing(this)) return;

        if (running) {
            // Let the running worker check the command again instead of
            // starting a second one.
            rerun = true;
            return;
        }
        // Without storage access, a confirmed caller gets a dialog that leads to settings; any
        // other caller gets a toast and the main activity.
        if (!storageGranted()) {
            if (confirmedIgoCaller) showStorageRequired();
            else {
                KmlDisplayText.makeText(this,
                        "Для обновления точек разрешите DrataVio Plus доступ к файлам "
                                + "и повторите действие в iGO.",
                        Toast.LENGTH_LONG).show();
                openOriginal();
            }
            return;
        }
        // These flags are set on the UI thread before the thread starts, so a second dispatch call
        // already sees running and only sets rerun.
        running = true;
        rerun = false;
        completedWhilePaused = false;

        new Thread(() -> {
            synchronized (FILE_JOB) {
                try {
                    Path igoRoot;
                    KmlFileStore store;
                    try {
                        // The store root is derived from the fixed primary external storage path.
                        igoRoot = KmlFileStore.defaultRoot(
                                Paths.get("/storage/emulated/0"));
                        store = new KmlFileStore(igoRoot);
                    } catch (IOException e) {
                        // Rethrowing sends a confirmed caller to the error dialog through the
                        // generic catch; other callers go to normalApp.
                        if (confirmedIgoCaller) throw e;
                        normalApp();
                        return;
                    }
                    // At most ten selection rounds. For example, a confirmed caller with no
                    // pending command sleeps 150 ms nine times, about 1.35 s, before normalApp
                    // reports the missing command; an unconfirmed caller gives up on the first
                    // empty result.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Choice choice = choose(store);
                            if (choice == null) {
                                if (confirmedIgoCaller && i < 9) {
                                    Thread.sleep(150L);
                                } else {
                                    normalApp();
                                    return;
                                }
                            }
                            else {
                                // A point command that failed to parse is only a candidate for a
                                // confirmed caller, and its error is shown here through the
                                // generic catch.
                                if (choice.requestError != null) throw choice.requestError;
                                if (choice.editRequest != null) {
                                    // Point edits leave the worker here. running stays true until
                                    // the workflow's completion reaches completeJob.
                                    startPointWorkflow(igoRoot, store, choice);
                                    return;
                                }
                                // The command is read again with the identity recorded during
                                // selection, so conversion works on a stable snapshot.
                                MapExportRequest first =
                                        MapExportRequest.readStable(store,
                                                choice.path,
                                                choice.mapIdentity,
                                                null);
                                MapConverter.Result result =
                                        MapConverter.convert(first.snapshot);
                                String after = key(choice.path, result.request);
                                // A key that differs from the one computed in choose means the
                                // command changed between selection and this read, so the loop
                                // selects again; this uses up one attempt.
                                if (!choice.snapshotKey.equals(after)) continue;
                                // This exact snapshot was already published earlier, so nothing
                                // new is sent. For a confirmed caller, normalApp then reports that
                                // no command arrived.
                                if (after.equals(prefs.getString(
                                        prefKey(choice.path), ""))) {
                                    normalApp();
                                    return;
                                }
                                // requireCurrent is called between each file step, so a command
                                // rewritten while icons or KML are being written is caught before
                                // anything is recorded; a Changed thrown here lands in the catch
                                // below.
                                first.requireCurrent(store, choice.path);
                                // Icon bitmaps are written only for "show" mode requests.
                                if ("show".equals(result.request.mode)) {
                                    store.ensureIcons(iconAssets());
                                }
                                first.requireCurrent(store, choice.path);
                                store.publish(result.kmlBytes);
                                first.requireCurrent(store, choice.path);
                                // A dispatch call that arrived during publishing set rerun, so
                                // selection runs again rather than recording a result that may be
                                // stale.
                                if (rerun) {
                                    rerun = false;
                                    continue;
                                }

                                // Keeps the activity up for at least 800 ms from openedAt.
                                // Finishing 300 ms after creation sleeps 500 ms; finishing after
                                // 900 ms gives a negative value and no sleep.
                                long remaining = 800L
                                        - (SystemClock.elapsedRealtime() - openedAt);
                                if (remaining > 0) Thread.sleep(remaining);
                                first.requireCurrent(store, choice.path);
                                if (rerun) {
                                    rerun = false;
                                    continue;
                                }

                                // Recording the key only after a successful publish means a failed
                                // run is picked up again next time; apply writes it
                                // asynchronously.
                                prefs.edit()
                                        .putString(prefKey(choice.path), after)
                                        .putString("profile", choice.path.toString())
                                        .putInt("last_count", result.pointCount())
                                        .putString("last_mode", result.request.mode)
                                        .apply();
                                // Other profiles that were candidates and have not changed are
                                // marked done as well, so a later launch does not pick them up.
                                baselineUnchangedOlderRequests(store, choice);
                                runOnUiThread(this::completeJob);
                                return;
                            }
                        } catch (MapExportRequest.Changed e) {
                            // The command changed while it was being read;
                            // select again after a short pause.
                            rerun = false;
                            if (i < 9) Thread.sleep(50L);
                        }
                    }
                    // After ten rounds that all saw the command change, the failure goes to the
                    // generic catch and then to the error dialog.
                    throw new IOException("\u041A\u043E\u043C\u0430\u043D\u0434\u0430 iGO \u043F\u0440"
                            + "\u043E\u0434\u043E\u043B\u0436\u0430\u0435\u0442 \u043C\u0435\u043D\u044F"
                            + "\u0442\u044C\u0441\u044F. \u041F\u043E\u0432\u0442\u043E\u0440\u0438\u0442"
                            + "\u0435 \u043D\u0443\u0436\u043D\u043E\u0435 \u0434\u0435\u0439\u0441\u0442"
                            + "\u0432\u0438\u0435 \u0432 \u043D\u0430\u0432\u0438\u0433\u0430\u0446\u0438"
                            + "\u0438.");
                } catch (ProfileChoice e) {
                    // A tie between profiles needs the user to choose, unless a main-activity
                    // launch was requested meanwhile, in which case that launch wins.
                    runOnUiThread(() -> {
                        if (!destroyed) {
                            running = false;
                            if (normalAppRequested || normalAppCommitted) {
                                scheduleOriginalLaunch();
                            } else {
                                chooseProfile(e.paths);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any other failure clears running on the UI thread and shows the error
                    // dialog, unless the main activity was requested or already started.
                    runOnUiThread(() -> {
                        if (!destroyed) {
                            running = false;
                            if (normalAppRequested || normalAppCommitted) {
                                scheduleOriginalLaunch();
                            } else {
                                showError(e);
                            }
                        }
                    });
                }
            }
        }, "DrataVio-KML").start();
    }

    private void completeJob() {
        // Result callbacks that are still posted after onDestroy do nothing.
        if (destroyed) return;
        running = false;
        // A late worker completion after the user requested the normal app must
        // not send the user back to iGO.
        if (normalAppRequested || normalAppCommitted) {
            scheduleOriginalLaunch();
            return;
        }
        // When not resumed, completion is deferred; onResume replays it.
        if (!resumed) {
            completedWhilePaused = true;
        } else if (rerun) {
            rerun = false;
            dispatch();
        } else {
            returnToIgo();
        }
    }

    private Choice choose(KmlFileStore store) throws Exception {
        List<Choice> candidates = new ArrayList<>();
        List<Path> profiles;
        try {
            profiles = store.profiles();
        } catch (IOException e) {
            // No readable profiles: report that there is no command.
            return null;
        }
        boolean waitingForStableCommand = false;
        for (Path candidate : profiles) {
            // modified stays -1 if reading the timestamp fails, and the invalid-point branch below
            // then ignores this profile.
            long modified = -1L;
            boolean poiManifest = false;
            boolean mapManifest = false;
            try {
                modified = Files.getLastModifiedTime(candidate).toMillis();
                byte[] manifest = store.readSettingsSnapshot(candidate);
                // The command kind in the settings manifest decides the parser: "poi" for point
                // edits, "" or "map" for map export; any other kind is skipped.
                String command = PointEditRequest.commandKind(manifest);
                poiManifest = "poi".equals(command);
                mapManifest = "map".equals(command);
                if ("poi".equals(command)) {
                    PointEditRequest request = PointEditRequest.readStable(
                            store, candidate, null, manifest);
                    // The timestamp is read again after the stable read, so eligibility and
                    // ordering use the time of the snapshot actually read.
                    modified = Files.getLastModifiedTime(candidate).toMillis();
                    if (!request.eligible(modified, System.currentTimeMillis(),
                            confirmedIgoCaller)) continue;
                    String after = request.key(candidate);
                    // A point snapshot already recorded under pe_done: is not offered again.
                    if (after.equals(prefs.getString(pePrefKey(candidate), ""))) {
                        continue;
                    }
                    candidates.add(new Choice(candidate, modified, after, request));
                    continue;
                }
                if (!("".equals(command) || "map".equals(command))) continue;
                MapExportRequest mapRequest = MapExportRequest.readStable(
                        store, candidate, null, manifest);
                modified = Files.getLastModifiedTime(candidate).toMillis();
                MapConverter.Request request = mapRequest.request;
                if (!DispatchPolicy.eligible(request, modified,
                        System.currentTimeMillis(), confirmedIgoCaller)) {
                    continue;
                }
                String after = key(candidate, request);
                // A map request whose key matches its done: record was already published and is
                // skipped.
                if (after.equals(prefs.getString(prefKey(candidate), ""))) continue;
                candidates.add(new Choice(candidate, modified, after, null, null,
                        mapRequest.identity));
            } catch (MapConverter.ConversionException e) {
                // A map command that cannot be converted yet may still be written.
                if (mapManifest) waitingForStableCommand = true;
            } catch (PointEditRequest.InvalidRequest e) {
                // A point request that is present but invalid becomes an error candidate with an
                // empty key, only for a confirmed caller with a known timestamp. An absent
                // request, or one without the poi manifest, counts as still being written.
                if (poiManifest && !e.absent) {
                    if (confirmedIgoCaller && modified > 0L) candidates.add(new Choice(
                            candidate, modified, "", null, e));
                } else {
                    waitingForStableCommand = true;
                }
            } catch (MapExportRequest.Changed e) {
                // Rethrown so dispatch's retry loop handles it rather than the per-profile skip.
                throw e;
            } catch (IOException e) {
                // An unreadable profile is skipped.
            }
        }
        if (candidates.isEmpty()) {
            // When the only reason for no candidates is a command still being written, throwing
            // Changed makes dispatch retry after 50 ms instead of treating it as no command.
            if (waitingForStableCommand) {
                throw new MapExportRequest.Changed(
                        "\u041A\u043E\u043C\u0430\u043D\u0434\u0430 iGO \u0435\u0449\u0451 \u0441"
                                + "\u043E\u0445\u0440\u0430\u043D\u044F\u0435\u0442\u0441\u044F; \u0432"
                                + "\u044B\u0431\u043E\u0440 \u043F\u0440\u043E\u0444\u0438\u043B\u044F "
                                + "\u0431\u0443\u0434\u0435\u0442 \u043F\u043E\u0432\u0442\u043E\u0440\u0451"
                                + "\u043D.");
            }
            return null;
        }

        // Newest first. With timestamps 2000 and 1500 the first one wins outright; with 2000 and
        // 2000 the tie rules below apply.
        candidates.sort((a, b) -> Long.compare(b.modified, a.modified));
        if (candidates.size() == 1 || candidates.get(0).modified > candidates.get(1).modified) {
            return withBaseline(candidates.get(0), candidates);
        }

        // With equal timestamps, prefer the remembered profile; otherwise
        // require an explicit choice.
        String remembered = prefs.getString("profile", "");
        // Among profiles tied at the newest time, the one remembered from an earlier choice or
        // success wins.
        long newest = candidates.get(0).modified;
        for (Choice c : candidates) {
            if (c.modified == newest && c.path.toString().equals(remembered)) {
                return withBaseline(c, candidates);
            }
        }
        // Only the profiles tied at the newest time are offered, and the worker passes them to
        // chooseProfile.
        List<Path> tied = new ArrayList<>();
        for (Choice c : candidates) if (c.modified == newest) tied.add(c.path);
        throw new ProfileChoice(tied);
    }

    private void chooseProfile(List<Path> profiles) {
        // The window must accept touches while the chooser is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        CharSequence[] labels = new CharSequence[profiles.size()];
        for (int i = 0; i < labels.length; i++) {
            // Each profile is labelled by the name of its parent folder.
            labels[i] = profiles.get(i).getParent().getFileName().toString();
        }
        DialogStyle.show(KmlDisplayText.setNegativeButton(KmlDisplayText.setTitle(new AlertDialog.Builder(this),
                        "Выберите активный профиль iGO")
                .setItems(labels, (dialog, which) -> {
                    // Remembering the choice lets the next choose resolve the same tie without
                    // asking.
                    prefs.edit().putString("profile", profiles.get(which).toString())
                            .apply();
                    // The window goes back to untouchable before the job runs again.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    dispatch();
                }), "Отмена", (dialog, which) -> returnToIgo())
                .setCancelable(false));
    }

    /**
     * The list passed in is the full candidate list, so every other candidate without an error,
     * older or tied, is attached to the selected Choice; this changes the selected object.
     */
    private static Choice withBaseline(Choice selected,
            List<Choice> tiedByTimestamp) {
        for (Choice older : tiedByTimestamp) {
            if (older.requestError == null
                    && !older.path.equals(selected.path)) {
                selected.olderRequests.put(older.path, older);
            }
        }
        return selected;
    }

    /**
     * Re-reads each attached candidate after the job finishes and marks it done only if its key is
     * unchanged since selection; a candidate that has changed stays pending for a later launch.
     */
    private void baselineUnchangedOlderRequests(KmlFileStore store, Choice completed) {
        for (Map.Entry<Path, Choice> entry : completed.olderRequests.entrySet()) {
            try {
                Choice older = entry.getValue();
                String after;
                if (older.editRequest != null) {
                    after = PointEditRequest.readStable(store, entry.getKey(),
                            older.snapshotKey).key(entry.getKey());
                } else {
                    MapExportRequest map = MapExportRequest.readStable(store,
                            entry.getKey(), older.mapIdentity, null);
                    after = key(entry.getKey(), map.request);
                }
                if (after.equals(older.snapshotKey)) {
                    // The record prefix matches the request kind, so a point edit and a map export
                    // of the same profile keep separate records.
                    prefs.edit().putString(older.editRequest != null
                            ? pePrefKey(entry.getKey()) : prefKey(entry.getKey()),
                            after).apply();
                }
            } catch (Exception ignored) {
                // Older requests must not invalidate the already published
                // current request.
            }
        }
    }

    /**
     * One selectable profile command together with what it needs for deduplication and later
     * baselining.
     */
    private static final class Choice {
        final Path path;
        final long modified;
        /**
         * The deduplication key computed at selection; it is empty for error candidates.
         */
        final String snapshotKey;
        /**
         * Non-null for point-edit commands; null for map commands and for error candidates.
         */
        final PointEditRequest editRequest;
        final Exception requestError;
        /**
         * Filled only by withBaseline; insertion order follows the sorted candidate list.
         */
        final java.util.Map<Path, Choice> olderRequests =
                new java.util.LinkedHashMap<>();

        /**
         * Set only for map commands; it is passed back to MapExportRequest.readStable to read the
         * same request again.
         */
        final String mapIdentity;

        Choice(Path path, long m, String key, PointEditRequest request,
                Exception requestError, String mapIdentity) {
            this.path = path;
            modified = m;
            snapshotKey = key;
            editRequest = request;
            this.requestError = requestError;
            this.mapIdentity = mapIdentity;
        }

        Choice(Path p, long m, String k, PointEditRequest r) {
            this(p, m, k, r, null);
        }

        Choice(Path p, long m, String k, PointEditRequest r, Exception error) {
            this(p, m, k, r, error, null);
        }
    }

    /**
     * Thrown to carry the tied profile paths out of the worker to the UI thread.
     */
    private static final class ProfileChoice extends Exception {
        final List<Path> paths;
        ProfileChoice(List<Path> paths) { this.paths = paths; }
    }

    /**
     * The record key is "done:" plus the SHA-256 hex of the path string, so its length does not
     * depend on the path; pePrefKey uses a separate namespace for the same hash.
     */
    private static String prefKey(Path profile) {
        return "done:" + digest(profile.toString());
    }

    private static String pePrefKey(Path profile) {
        return "pe_done:" + digest(profile.toString());
    }

    private static String key(Path profile, MapConverter.Request parameters) throws IOException {
        return DispatchPolicy.key(profile, parameters);
    }

    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff and %02x gives two lowercase hex digits per byte, 64 characters
            // for SHA-256; Locale.ROOT keeps the digits ASCII.
            for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // A missing SHA-256 or UTF-8 is not expected, so it surfaces as an unchecked failure.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads two bundled bitmaps completely into memory, keyed by file name, for store.ensureIcons.
     */
    private Map<String, byte[]> iconAssets() throws Exception {
        Map<String, byte[]> assets = new LinkedHashMap<>();
        for (String name : new String[] {
                "DLX_allow_normal.bmp", "DLX_allow_map.bmp" }) {
            try (InputStream in = getAssets().open("dratavio_kml/" + name);
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                assets.put(name, out.toByteArray());
            }
        }
        return assets;
    }

    private boolean commandActivityActive() {
        // False once the activity is destroyed or the main activity was requested or started; the
        // workflow callbacks stop at that point.
        return !destroyed && !normalAppRequested && !normalAppCommitted;
    }

    private void startPointWorkflow(Path igoRoot, KmlFileStore store,
            Choice choice) {
        // The workflow is built on the UI thread and receives FILE_JOB so its file work is
        // serialised with dispatch workers.
        runOnUiThread(() -> {
            if (!commandActivityActive()) return;
            pointWorkflow = new PointEditWorkflow(this, igoRoot, store,
                    choice.path, choice.editRequest, prefs, FILE_JOB,
                    new PointEditWorkflow.Listener() {
                @Override public boolean isActive() {
                    return commandActivityActive();
                }
                @Override public void complete(boolean committed) {
                    // Whether to record the edit is decided by
                    // pointWorkflow.completedSuccessfully, not by the committed argument.
                    if (!commandActivityActive()) return;
                    // Wait for the file lock before recording the finished edit.
                    new Thread(() -> {
                        synchronized (FILE_JOB) {
                            if (pointWorkflow != null
                                    && pointWorkflow.completedSuccessfully()) {
                                prefs.edit()
                                        .putString(pePrefKey(choice.path),
                                                choice.snapshotKey)
                                        .putString("profile",
                                                choice.path.toString())
                                        .commit();
                                baselineUnchangedOlderRequests(store, choice);
                            }
                        }
                        runOnUiThread(() -> {
                            // The activity may have been destroyed or redirected while the lock
                            // was held.
                            if (!commandActivityActive()) return;
                            pointWorkflow = null;
                            completeJob();
                        });
                    }, "DrataVio-POI-finish").start();
                }
            });
            pointWorkflow.start();
        });
    }

    private void showStorageRequired() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The settings button uses SDK 30 and above to pick the all-files screen; older versions
        // open the app details page.
        DialogStyle.show(KmlDisplayText.setNegativeButton(KmlDisplayText.setPositiveButton(KmlDisplayText.setMessage(KmlDisplayText.setTitle(
                                new AlertDialog.Builder(this),
                                "Нужен доступ к файлам iGO"),
                        "Разрешите DrataVio Plus доступ к внутренней памяти, чтобы "
                                + "обновлять KML и сохранять резервные копии."),
                "Открыть настройки", (dialog, which) -> {
                    // Set before the settings screen starts so onResume dispatches again on
                    // return.
                    waitingStorageAccess = true;
                    Intent intent = new Intent(
                            android.os.Build.VERSION.SDK_INT >= 30
                                    ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                                    : Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    try {
                        PageTransitions.start(this, intent);
                    } catch (RuntimeException e) {
                        // If the settings screen could not start, no retry is pending and the
                        // failure is shown instead.
                        waitingStorageAccess = false;
                        showError(e);
                    }
                }), "Вернуться в iGO", (dialog, which) -> returnToIgo())
                .setCancelable(false));
    }

    private void normalApp() {
        // Posted because the worker calls it from its own thread.
        runOnUiThread(() -> {
            // Once the main activity has started, a late empty poll must not show a dialog or
            // start it again.
            if (destroyed || normalAppCommitted) return;
            running = false;
            // iGO launched this activity without a command: report it instead
            // of opening the app.
            if (confirmedIgoCaller) {
                showError(new IOException(
                        "iGO не передал команду. Повторите действие в iGO."));
            } else openOriginal();
        });
    }

    private void openOriginal() {
        // Only records the request; the launch itself waits until the activity is resumed.
        normalAppRequested = true;
        scheduleOriginalLaunch();
    }

    private void scheduleOriginalLaunch() {
        // The launch needs a pending request, a resumed and live activity, and no callback already
        // queued.
        if (!normalAppRequested || !resumed || destroyed || originalLaunchQueued) return;
        originalLaunchQueued = true;
        try {
            // The posted callback checks the state again because the activity may pause or be
            // destroyed before it runs.
            boolean posted = getWindow().getDecorView().post(() -> {
                originalLaunchQueued = false;
                if (normalAppRequested && resumed && !destroyed) {
                    normalAppRequested = false;
                    normalAppCommitted = true;
                    openOriginalNow();
                }
            });
            // When the post is rejected, the queued flag is cleared so a later resume or focus
            // change can try again.
            if (!posted) originalLaunchQueued = false;
        } catch (RuntimeException e) {
            originalLaunchQueued = false;
            // Without a usable decor view, open the app right away.
            normalAppRequested = false;
            normalAppCommitted = true;
            openOriginalNow();
        }
    }

    private void openOriginalNow() {
        try {
            // An existing task rooted at the main activity is brought to the front instead of
            // starting a second instance.
            for (ActivityManager.AppTask task
                    : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info.baseIntent != null && info.baseIntent.getComponent() != null
                        && ORIGINAL_MAIN.equals(info.baseIntent.getComponent()
                        .getClassName())) {
                    task.moveToFront();
                    finishQuietly();
                    return;
                }
            }
            // An explicit launcher intent in a new task is used only when no such task exists.
            Intent main = new Intent().setClassName(getPackageName(), ORIGINAL_MAIN)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PageTransitions.start(this, main);
            finishQuietly();
        } catch (Exception e) {
            // A failure to open the main activity is shown in the error dialog, which offers retry
            // and return.
            showError(e);
        }
    }

    private void returnToIgo() {
        // The launch intent is null when the package cannot be launched, and then the manual-open
        // toast is shown.
        Intent launch = getPackageManager().getLaunchIntentForPackage(IGO_PACKAGE);
        if (launch != null) {
            try {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // NO_ANIMATION together with a zero custom animation keeps the switch instant.
                startActivity(launch, ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle());
                finishQuietly();
                return;
            } catch (Exception ignored) {
                // Fall through to a manual instruction.
            }
        }
        KmlDisplayText.makeText(this, "Откройте iGO вручную.", Toast.LENGTH_LONG).show();
        finishQuietly();
    }

    private void finishQuietly() {
        PageTransitions.finish(this);
        // Suppresses the exit animation after finishing.
        overridePendingTransition(0, 0);
    }

    private void showError(Exception error) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Exceptions without a message are shown by their simple class name.
        String message = error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getMessage();
        DialogStyle.show(KmlDisplayText.setNegativeButton(KmlDisplayText.setNeutralButton(KmlDisplayText.setPositiveButton(KmlDisplayText.setMessage(KmlDisplayText.setTitle(
                                        new AlertDialog.Builder(this),
                                        "Не удалось обновить точки"),
                                message + "\n\nРазрешения для маршрута сохранены. "
                                        + "Можно вернуться в iGO и повторить действие."),
                        "Повторить", (dialog, which) -> {
                            // Retry makes the window untouchable again before running the job once
                            // more.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            dispatch();
                        }), "Открыть DrataVio Plus", (dialog, which) -> openOriginal()),
                        "Вернуться в iGO", (dialog, which) -> returnToIgo())
                .setCancelable(false));
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a worker is running, so the job is never left half done.
        if (!running) returnToIgo();
    }

    @Override
    protected void onDestroy() {
        // Set first so every posted callback and workflow check sees the activity as gone; a local
        // copy is disposed because pointWorkflow is cleared elsewhere.
        destroyed = true;
        PointEditWorkflow workflow = pointWorkflow;
        if (workflow != null) workflow.dispose();
        super.onDestroy();
    }

    private static final class Api30 {
        static void hideStatusBar(Activity activity) {
            WindowInsetsController controller = activity.getWindow()
                    .getInsetsController();
            // getInsetsController can return null, for example before the decor view exists, so
            // the hide is skipped then.
            if (controller != null) controller.hide(WindowInsets.Type.statusBars());
        }
    }
}
