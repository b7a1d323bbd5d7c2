/*
 * Runs one add or delete of a KML point for a profile on a background thread and reports the
 * result to a UI listener. start() takes the shared file lock, derives the request key and checks
 * that the stored request still matches it. It then either reuses the result that KmlPointEditor
 * replays for the same command id, or plans and applies a new add or delete. The result returns to
 * the UI thread, where a notice is shown; when the notice is dismissed, finish() tells the
 * listener at most once. A generation counter, raised by start, dispose and finish, makes late
 * worker results drop silently.
 */
package com.dratavio.plus.kml;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratavio.plus.poi.KmlPointEditor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns one local profile-folder add/delete point operation.
 *
 * <p>The edit runs on a worker thread under the shared file lock and reports its
 * outcome through a notice before the listener is told that it completed.</p>
 */
public final class PointEditWorkflow {

    /**
     * isActive is polled before, during and after the edit to decide whether to carry on. complete
     * gets true only when a successful result reported changed points, and false after an error.
     */
    public interface Listener {
        boolean isActive();
        void complete(boolean changed);
    }

    /**
     * show takes a callback run on dismissal, which is the only path to finish(); dismiss closes
     * the notice from dispose and finish.
     */
    interface Notice {
        void show(String message, boolean autoClose, Runnable dismissed);
        void dismiss();
    }

    private final Activity host;
    private final Path igoRoot;
    private final KmlFileStore store;
    private final Path profile;
    private final PointEditRequest request;
    private final SharedPreferences prefs;
    private final Object fileLock;
    private final Listener listener;
    private final Notice notice;
    /**
     * busy stops a second start until the UI callback clears it; finished is set by dispose and
     * finish and makes active() false for good.
     */
    private volatile boolean busy;
    private volatile boolean finished;
    private volatile boolean successful;
    /**
     * Each start takes a new token from generation; dispose and finish raise it so the worker and
     * its UI callback see a mismatch and stop.
     */
    private volatile long generation;
    /**
     * Set inside the lock by the worker; verifyCurrent and command read it, so they only work
     * after start has assigned it.
     */
    private String key;

    public PointEditWorkflow(Activity host, Path igoRoot, KmlFileStore store,
                             Path profile, PointEditRequest request,
                             SharedPreferences prefs, Object fileLock, Listener listener) {
        this(host, igoRoot, store, profile, request, prefs, fileLock, listener,
                new PointEditNotice(host));
    }

    /**
     * Lets a caller pass its own Notice; any null dependency is rejected up front.
     */
    PointEditWorkflow(Activity host, Path igoRoot, KmlFileStore store,
                      Path profile, PointEditRequest request,
                      SharedPreferences prefs, Object fileLock, Listener listener,
                      Notice notice) {
        if (host == null || igoRoot == null || store == null || profile == null
                || request == null || prefs == null || fileLock == null
                || listener == null || notice == null) {
            throw new IllegalArgumentException("Missing point workflow dependency");
        }
        this.host = host;
        this.igoRoot = igoRoot;
        this.store = store;
        this.profile = profile;
        this.request = request;
        this.prefs = prefs;
        this.fileLock = fileLock;
        this.listener = listener;
        this.notice = notice;
    }

    public void start() {
        // Ignored when inactive or when a run is already in progress.
        if (!active() || busy) return;
        busy = true;
        long token = ++generation;
        new Thread(() -> {
            Exception error = null;
            KmlPointEditor.Result result = null;
            try {
                synchronized (fileLock) {
                    // Rechecked after taking the lock, because dispose or finish may have run
                    // while the worker waited for it.
                    if (!active() || token != generation) throw new Stopped();
                    key = request.key(profile);
                    verifyCurrent();
                    KmlPointEditor editor = new KmlPointEditor(igoRoot);
                    // A label saved for this key by an earlier add is reused, so a retried command
                    // keeps its name. Without one, an add uses the category label and a delete
                    // uses the requested name.
                    String persistedName = prefs.getString("pe_label:" + key, null);
                    String effectiveName = persistedName != null ? persistedName :
                            ("add".equals(request.action) ? categoryName(request.category) : request.name);
                    KmlPointEditor.Request command = command(effectiveName);
                    // A non-null replayed result is used as is, skipping planning and applying;
                    // null means a new plan is built.
                    result = editor.replay(command);
                    if (result == null) {
                        KmlPointEditor.Plan plan;
                        if ("add".equals(request.action)) {
                            // The label is committed synchronously before planning, and a failed
                            // commit aborts the edit.
                            if (!prefs.edit().putString("pe_label:" + key,
                                    effectiveName).commit()) {
                                throw new IOException("Не удалось сохранить название точки.");
                            }
                            plan = editor.planAdd(command);
                        } else {
                            List<KmlPointEditor.Candidate> deleteCandidates =
                                    editor.findDeleteCandidates(command);
                            // A delete needs exactly one target; uniqueCandidate throws when there
                            // are none or several.
                            plan = editor.planDelete(command,
                                    uniqueCandidate(deleteCandidates, request.name, request.group));
                        }
                        // Checked again after planning so that a request that changed or a
                        // workflow that stopped in the meantime is never applied.
                        verifyCurrent();
                        if (!active() || token != generation) throw new Stopped();
                        result = editor.apply(plan);
                    }
                }
            } catch (Exception e) {
                // Every exception, including Stopped and Superseded, is carried over to the UI
                // thread instead of being thrown.
                error = e;
            }
            Exception failure = error;
            KmlPointEditor.Result settled = result;
            host.runOnUiThread(() -> {
                // A stale or inactive run returns here without showing anything.
                if (token != generation || !active()) return;
                busy = false;
                // Stopped is silent; Superseded carries a message and so reaches showError.
                if (failure instanceof Stopped) return;
                if (failure != null) {
                    showError(failure);
                    return;
                }
                successful = true;
                if (!settled.warnings.isEmpty()) {
                    Log.w("DrataVio-POI", settled.warnings.toString());
                }
                String message = settled.alreadyApplied ? "Точка уже обработана" :
                        "delete".equals(settled.action) ? "Точка удалена" : "Точка добавлена";
                // This becomes the listener's flag: changedPoints 1 gives complete(true),
                // changedPoints 0 gives complete(false).
                boolean navigationChanged = settled.changedPoints > 0;
                notice.show(message, true, () -> finish(navigationChanged));
            });
        }, "DrataVio-PointEdit").start();
    }

    /** Selects one exact unambiguous KML point target. */
    static KmlPointEditor.Candidate uniqueCandidate(
            List<KmlPointEditor.Candidate> candidates, String requestedName, String requestedFolder)
            throws IOException {
        // A null or empty list fails with a not-found IOException.
        if (candidates == null || candidates.isEmpty()) {
            throw new IOException("Точка не найдена в KML.");
        }
        List<KmlPointEditor.Candidate> exact = new ArrayList<>(candidates);
        // Name filtering applies only when a non-blank name was requested; a blank name keeps
        // every candidate.
        if (requestedName != null && !requestedName.trim().isEmpty()) {
            exact.removeIf(candidate -> !candidate.nameMatched);
            if (exact.isEmpty()) {
                throw new IOException("Имя выбранной точки не совпадает с KML.");
            }
        }
        // For example, three candidates with two name matches leave two, which throws; a blank
        // name with a single candidate returns that candidate.
        if (exact.size() != 1) {
            throw new IOException("Найдено несколько KML-точек. Выберите отдельную точку.");
        }
        return exact.get(0);
    }

    public boolean completedSuccessfully() { return successful; }

    /**
     * Marks the workflow finished and bumps the generation, so any pending worker result is
     * discarded and finish never notifies.
     */
    public void dispose() {
        finished = true;
        generation++;
        notice.dismiss();
    }

    /**
     * Rereads the request stored under key. An unreadable request, or one whose key differs, ends
     * the edit as Superseded.
     */
    private void verifyCurrent() throws Exception {
        if (!active()) throw new Stopped();
        PointEditRequest latest;
        try {
            latest = PointEditRequest.readStable(store, profile, key);
        } catch (PointEditRequest.InvalidRequest e) {
            throw new Superseded();
        }
        if (!key.equals(latest.key(profile))) throw new Superseded();
        if (!active()) throw new Stopped();
    }

    /**
     * The command id "point-edit:" plus the key is what lets replay recognise a repeat of the same
     * request.
     */
    private KmlPointEditor.Request command(String itemName) {
        return new KmlPointEditor.Request(request.action, request.category,
                request.latRaw, request.lonRaw, itemName, request.group, "point-edit:" + key);
    }

    private void showError(Exception error) {
        if (!active()) return;
        Log.w("DrataVio-POI", "Point edit failed", error);
        String message = error.getMessage();
        // A blank message falls back to a generic text; the raw message is saved as pe_last_error.
        // Text longer than 100 characters is replaced by a shorter notice that stays open until
        // dismissed.
        if (message == null || message.trim().isEmpty()) message = "Не удалось изменить точку";
        prefs.edit().putString("pe_last_error", message).commit();
        String userMessage = message.length() > 100 ? "Не удалось изменить точку. Повторите в iGO." : message;
        notice.show(userMessage, false, () -> finish(false));
    }

    private void finish(boolean navigationChanged) {
        // Runs once. shouldNotify is read before finished is set, because active() returns false
        // afterwards.
        if (finished) return;
        boolean shouldNotify = active();
        finished = true;
        generation++;
        notice.dismiss();
        if (shouldNotify) listener.complete(navigationChanged);
    }

    private boolean active() {
        return !finished && !host.isFinishing() && !host.isDestroyed() && listener.isActive();
    }

    /**
     * Unknown or null categories get the label "Point".
     */
    static String categoryName(String category) {
        if ("parking".equals(category)) return "Parking";
        if ("autohof".equals(category)) return "Autohof";
        if ("industrial".equals(category)) return "Promzona";
        if ("tir_market".equals(category)) return "TIR Supermarket";
        return "Point";
    }

    /**
     * Carries no message because a stopped run is never shown to the user.
     */
    private static final class Stopped extends IOException {}

    private static final class Superseded extends IOException {
        Superseded() {
            super("Команда изменилась. Повторите действие в iGO.");
        }
    }
}
