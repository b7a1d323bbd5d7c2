/*
 * Works out which storage directory holds the map data, saves that choice, and derives a download
 * cache path and free-space checks from it. Mounted volumes come from StorageManager. choose finds
 * candidates on one background thread, saves the picked root with its volume id and volume root in
 * shared preferences, probes it, then posts the continuation to the main thread, or shows a retry
 * dialog if any step fails. Later calls read those preferences again and match them against the
 * volumes mounted at that moment, so a removed card shows up as a Failure instead of a stale path.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.dratavio.plus.maps.MapDirectoryReplacer;
import com.dratavio.plus.maps.MapReleaseVersion;
import com.dratavio.plus.maps.MapSpacePolicy;
import com.dratavio.plus.maps.MapStoragePaths;
import com.dratavio.share.plus.ErrorVisibility;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapStorageSelection {
    private static final String PREF = "dratavio_map_update";
    /**
     * All work this class queues runs one task at a time in submission order, so discovery, the
     * dialog pick and the probes that follow it never overlap each other.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A subclass of IOException so it passes through the same throws clauses; showFailure reads
     * code and facts from it, and facts is never null.
     */
    public static final class Failure extends IOException {
        public final String code;
        public final JSONObject facts;

        Failure(String code, String message, JSONObject facts) {
            super(message);
            this.code = code;
            this.facts = facts == null ? new JSONObject() : facts;
        }
    }

    /**
     * The constructor throws when MapStoragePaths.directory rejects the root, and volumes() uses
     * that to drop unusable volumes; sd is true for every non-primary volume.
     */
    private static final class Volume {
        final File root;
        final String id;
        final boolean sd;

        Volume(File root, String id, boolean sd) throws IOException {
            this.root = MapStoragePaths.directory(root);
            this.id = id;
            this.sd = sd;
        }
    }

    private static final class Candidate {
        final File root;
        final Volume volume;

        Candidate(File root, Volume volume) {
            this.root = root;
            this.volume = volume;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * The primary volume always gets the fixed id "primary", and other volumes use their UUID.
     * Volumes that are unmounted, have no directory or have no UUID are skipped. If a secondary
     * root fails to normalise, only that volume is dropped, but the same failure on the primary
     * aborts the whole listing.
     */
    private static List<Volume> volumes(Context context) throws IOException {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) throw new IOException("Storage manager unavailable");
        ArrayList<Volume> result = new ArrayList<>();
        for (StorageVolume volume : manager.getStorageVolumes()) {
            if (!Environment.MEDIA_MOUNTED.equals(volume.getState()) || volume.getDirectory() == null) {
                continue;
            }
            String id = volume.isPrimary() ? "primary" : volume.getUuid();
            if (id == null || id.isEmpty()) continue;
            try {
                result.add(new Volume(volume.getDirectory(), id, !volume.isPrimary()));
            } catch (IOException error) {
                if (volume.isPrimary()) throw error;
            }
        }
        // Reaching this point with an empty list means no volume survived the filters, and callers
        // treat that as an error rather than as an empty choice.
        if (result.isEmpty()) throw new IOException("No writable mounted storage");
        return result;
    }

    /**
     * Both the saved id and the saved root path must match one current volume. For example, a card
     * that remounts under a different path fails here even when its UUID is the same. Missing
     * preferences give missing_igo, and no match gives no_write_access.
     */
    private static Volume selectedVolume(Context context) throws IOException {
        SharedPreferences preferences = prefs(context);
        String id = preferences.getString("selected_volume_id", null);
        String root = preferences.getString("selected_volume_root", null);
        if (id == null || root == null) throw missing(context);
        for (Volume volume : volumes(context)) {
            if (id.equals(volume.id) && root.equals(volume.root.getPath())) return volume;
        }
        throw new Failure("no_write_access", MapStorageText.unavailable(context), null);
    }

    /**
     * The saved root must normalise to exactly the saved string and sit directly under the
     * selected volume root. For example, "/storage/emulated/0/iGO" passes with volume root
     * "/storage/emulated/0", while "/storage/emulated/0/a/iGO" fails the parent check. Every
     * IOException inside the try, including one from content(), becomes no_write_access; a Failure
     * from selectedVolume is thrown before the try and keeps its own code.
     */
    public static File selectedFile(Context context) throws IOException {
        String saved = prefs(context).getString("selected_root", null);
        if (saved == null) throw missing(context);
        Volume volume = selectedVolume(context);
        try {
            File selected = MapStoragePaths.directory(new File(saved));
            if (!volume.root.equals(selected.getParentFile()) || !saved.equals(selected.getPath())
                    || selected.getName().startsWith(".")
                    || selected.getName().equalsIgnoreCase("content")) {
                throw new IOException("Invalid selected target");
            }
            // The content() call is made only so that it can throw; its return value is ignored.
            MapStoragePaths.content(selected);
            return selected;
        } catch (IOException error) {
            throw new Failure("no_write_access", MapStorageText.unavailable(context), null);
        }
    }

    public static boolean hasSelection(Context context) {
        return prefs(context).contains("selected_root");
    }

    /**
     * Any one of the four keys holding a value counts as pending, and while that is true
     * rememberLocked refuses to switch to a different root.
     */
    public static boolean hasPending(Context context) {
        SharedPreferences preferences = prefs(context);
        return MapAccessPolicy.hasValue(preferences.getString("request_id", null))
                || MapAccessPolicy.hasValue(preferences.getString("session_token", null))
                || MapAccessPolicy.hasValue(preferences.getString("pending_code", null))
                || MapAccessPolicy.hasValue(preferences.getString("client_request_key", null));
    }

    public static boolean isSd(Context context) throws IOException {
        return selectedVolume(context).sd;
    }

    public static File mapDirectory(Context context) throws IOException {
        return MapStoragePaths.maps(selectedFile(context));
    }

    /**
     * Every expected child is checked without being created, and the maps folder is listed only
     * when it is a real directory rather than a link. Any IOException, including a missing_igo
     * Failure from selectedFile, is rethrown as no_write_access with the no-write message.
     */
    public static void probe(Context context) throws IOException {
        try {
            File selected = selectedFile(context);
            File content = MapStoragePaths.content(selected);
            for (String category : new String[] { "building", "map", "phoneme", "poi", "speedcam" }) {
                MapStoragePaths.child(content, category, false);
            }
            MapStoragePaths.child(selected, "license", false);
            MapStoragePaths.child(selected, "save", false);
            File maps = MapStoragePaths.maps(selected);
            if (Files.isDirectory(maps.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // The stream is opened only to prove the folder can be listed, and it is closed at
                // once.
                DirectoryStream<Path> ignored = Files.newDirectoryStream(maps.toPath());
                if (ignored != null) ignored.close();
            }
            MapStoragePaths.probe(selected);
        } catch (IOException error) {
            throw new Failure("no_write_access", MapStorageText.noWrite(context), null);
        }
    }

    public static void choose(Activity activity, Runnable next) {
        IO.execute(() -> {
            try {
                // While pending state exists and a selection is saved, the saved root is only
                // checked again and the user is never asked to pick.
                if (hasPending(activity) && hasSelection(activity)) {
                    selectedFile(activity);
                    probe(activity);
                    post(activity, next);
                    return;
                }
                List<Volume> volumes = volumes(activity);
                // With pending state but no saved selection, the first non-SD volume's "iGO"
                // folder is taken without discovery. If every volume is SD, the loop falls through
                // to missing.
                if (hasPending(activity)) {
                    for (Volume volume : volumes) {
                        if (volume.sd) continue;
                        File selected = new File(volume.root, "iGO");
                        MapStoragePaths.content(selected);
                        remember(activity, new Candidate(selected.getCanonicalFile(), volume));
                        probe(activity);
                        post(activity, next);
                        return;
                    }
                    throw missing(activity);
                }
                ArrayList<Candidate> candidates = new ArrayList<>();
                for (Volume volume : volumes) {
                    for (File root : MapStoragePaths.discover(volume.root)) {
                        candidates.add(new Candidate(root, volume));
                    }
                }
                // Comparing the negated preferred() flag puts preferred roots first, because false
                // sorts before true. Ties are broken by folder name ignoring case, then by volume
                // id, so the order stays the same between runs.
                Collections.sort(candidates, Comparator
                        .comparing((Candidate candidate) -> !MapStoragePaths.preferred(candidate.root))
                        .thenComparing(candidate -> candidate.root.getName(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(candidate -> candidate.volume.id));
                if (candidates.isEmpty()) throw missing(activity);
                // A single candidate is saved without asking the user.
                if (candidates.size() == 1) {
                    remember(activity, candidates.get(0));
                    probe(activity);
                    post(activity, next);
                    return;
                }
                String[] labels = new String[candidates.size()];
                for (int index = 0; index < candidates.size(); index++) {
                    Candidate candidate = candidates.get(index);
                    // Each label shows the folder name, whether the volume is internal or SD, and
                    // the map version read from that candidate's maps folder.
                    String version = MapReleaseVersion.fromMapDirectory(MapStoragePaths.maps(candidate.root));
                    labels[index] = candidate.root.getName() + " — "
                            + MapStorageText.volume(activity, candidate.volume.sd) + "\n"
                            + MapStorageText.version(activity, version);
                }
                // The dialog's item handler runs on IO again, and a failure there offers a retry
                // that restarts choose from the beginning. Close only dismisses the dialog, so
                // next never runs on that path.
                post(activity, () -> DialogStyle.show(new AlertDialog.Builder(activity)
                        .setTitle(MapStorageText.choose(activity))
                        .setItems(labels, (dialog, which) -> IO.execute(() -> {
                            try {
                                remember(activity, candidates.get(which));
                                probe(activity);
                                post(activity, next);
                            } catch (Exception error) {
                                post(activity, () -> showFailure(activity, error,
                                        () -> choose(activity, next)));
                            }
                        }))
                        .setNegativeButton(MapStorageText.close(activity), null)));
            } catch (Exception error) {
                // Any exception, runtime errors included, ends in the retry dialog rather than
                // escaping the executor thread.
                post(activity, () -> showFailure(activity, error, () -> choose(activity, next)));
            }
        });
    }

    /**
     * The work runs under MapUpdateMaintenance.LOCK, so saving a selection does not interleave
     * with other code that synchronises on the same lock.
     */
    private static void remember(Context context, Candidate candidate) throws IOException {
        synchronized (MapUpdateMaintenance.LOCK) {
            rememberLocked(context, candidate);
        }
    }

    private static void rememberLocked(Context context, Candidate candidate) throws IOException {
        MapStoragePaths.content(candidate.root);
        String previous = prefs(context).getString("selected_root", null);
        // Switching to a different root while pending state exists is refused, because that state
        // belongs to the root saved before.
        if (previous != null && !previous.equals(candidate.root.getCanonicalPath()) && hasPending(context)) {
            throw new Failure("no_write_access", MapStorageText.unavailable(context), null);
        }
        // This cleanup must run before the commit below. selectedFile and archiveFile still read
        // the old selection here, so the recovery and the archive cleanup act on the previous
        // root.
        if (previous != null && !previous.equals(candidate.root.getCanonicalPath())
                && prefs(context).getBoolean("cleanup_pending", false)) {
            // Java monitors are reentrant, and this thread already holds the lock, so this nested
            // block does not block.
            synchronized (MapUpdateMaintenance.LOCK) {
                MapDirectoryReplacer.recoverPending(selectedFile(context));
                MapUpdateMaintenance.ArchiveCleanup.cleanFileIfRequired(
                        archiveFile(context), false, false, true);
                // The flag is cleared only after both cleanup steps succeed, so a failure leaves
                // it set and the cleanup runs again on the next switch.
                if (!prefs(context).edit().putBoolean("cleanup_pending", false).commit()) {
                    throw new IOException("state_write");
                }
            }
        }
        // All three keys go in one synchronous commit, so selectedFile never sees a root from one
        // pick paired with a volume from another. selected_root stores the canonical path, which
        // is the form selectedFile checks against.
        if (!prefs(context).edit()
                .putString("selected_root", candidate.root.getCanonicalPath())
                .putString("selected_volume_root", candidate.volume.root.getPath())
                .putString("selected_volume_id", candidate.volume.id)
                .commit()) {
            throw new IOException("Selection could not be saved");
        }
    }

    /**
     * An internal selection keeps the temporary archive inside the selected root. An SD selection
     * keeps it under the app's external files directory, which must lie under some non-SD volume
     * root.
     */
    public static File archiveFile(Context context) throws IOException {
        File selected = selectedFile(context);
        if (!isSd(context)) return new File(selected, ".dratavio-map-download.tmp");
        File external = context.getExternalFilesDir(null);
        if (external == null) throw new Failure("no_write_access", MapStorageText.unavailable(context), null);
        File parent = MapStoragePaths.directory(external);
        boolean internalParent = false;
        for (Volume volume : volumes(context)) {
            if (!volume.sd && parent.toPath().startsWith(volume.root.toPath())) {
                internalParent = true;
            }
        }
        if (!internalParent) throw new IOException("Download cache is not on internal storage");
        // Per-selection cache directory named after a hash of the selected root and its volume
        String key;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((selected.getPath() + "\n" + selectedVolume(context).id)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Only the first 12 digest bytes are used, giving 24 lowercase hex characters. The
            // folder name is therefore "dratavio-maps-" followed by 24 characters, and it is the
            // same for the same root and volume id.
            for (int index = 0; index < 12; index++) {
                result.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
            }
            key = result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        File root = new File(parent, "dratavio-maps-" + key);
        // The existence check does not follow links, and createDirectory throws if the path
        // appears between the check and the create. directory() then validates the result.
        if (!Files.exists(root.toPath(), LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(root.toPath());
        MapStoragePaths.directory(root);
        return new File(root, ".dratavio-map-download.tmp");
    }

    public static MapSpacePolicy.Check checkSpace(
            Context context, JSONObject offer, long cachedArchiveBytes) throws IOException {
        // The offer is unwrapped into "data" only when the top level has neither "size" nor
        // "files". A "files" array must hold exactly one object; without the array, the offer
        // itself is read as the file. For example,
        // {"data":{"files":[{"size":10,"unpacked_size":20}]}} reads 10 and 20 from the inner file.
        JSONObject dataObject = offer.optJSONObject("data");
        if (dataObject != null && !offer.has("size") && !offer.has("files")) offer = dataObject;
        JSONArray files = offer.optJSONArray("files");
        JSONObject file = files != null ? files.optJSONObject(0) : offer;
        if (files != null && (files.length() != 1 || file == null)) {
            throw new IOException("Invalid file count");
        }
        // min_free_bytes is optional and becomes null when absent, but when present it must be at
        // least 0. Both sizes must be at least 1.
        return checkSpace(context,
                offer.has("min_free_bytes") ? Long.valueOf(number(offer, "min_free_bytes", 0)) : null,
                number(file, "size", 1), number(file, "unpacked_size", 1), cachedArchiveBytes);
    }

    public static MapSpacePolicy.Check checkSpace(
            Context context, Long offeredMinimum, long archiveBytes, long unpackedBytes,
            long cachedArchiveBytes) throws IOException {
        File selected = selectedFile(context);
        boolean sd = isSd(context);
        long internalFree = -1;
        // The loop does not stop at the first match, so internalFree ends up as the usable space
        // of the last non-SD volume in list order. The value -1 means no internal volume was
        // found.
        for (Volume volume : volumes(context)) {
            if (!volume.sd) internalFree = volume.root.getUsableSpace();
        }
        if (internalFree < 0) throw new IOException("Internal storage unavailable");
        // SD free space is measured only when the selection is on SD, and 0 is passed otherwise.
        return MapSpacePolicy.check(offeredMinimum, archiveBytes, unpackedBytes, sd, internalFree,
                sd ? selected.getUsableSpace() : 0, cachedArchiveBytes);
    }

    /**
     * The value must already be a JSON Number, so a numeric string such as "5" is rejected.
     * longValueExact accepts 5.0 as 5, but rejects 5.5 with ArithmeticException and 1e20 as out of
     * range. A non-finite double's text such as "NaN" fails BigDecimal parsing with
     * NumberFormatException.
     */
    private static long number(JSONObject object, String name, long minimum) throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof Number)) throw new IOException("Missing storage metadata: " + name);
        try {
            long result = new BigDecimal(value.toString()).longValueExact();
            if (result < minimum) throw new IOException("Invalid storage metadata");
            return result;
        } catch (ArithmeticException | NumberFormatException error) {
            throw new IOException("Invalid storage integer", error);
        }
    }

    /**
     * If put throws part way, the exception is swallowed and the keys written before it are still
     * returned.
     */
    public static JSONObject facts(MapSpacePolicy.Check check) {
        JSONObject object = new JSONObject();
        try {
            object.put("required_bytes", check.required)
                    .put("free_bytes", check.internalFree)
                    .put("internal_required", check.internalRequired)
                    .put("internal_free", check.internalFree)
                    .put("sd_required", check.sdRequired)
                    .put("sd_free", check.sdFree)
                    .put("storage", check.sd ? "sd" : "internal");
        } catch (Exception ignored) {
        }
        return object;
    }

    public static void requireSpace(Context context, MapSpacePolicy.Check check) throws IOException {
        if (!check.sufficient) {
            // The facts from the check go with the Failure, so showFailure can report and display
            // the numbers behind the no_space result.
            throw new Failure("no_space", MapStorageText.space(context, check), facts(check));
        }
    }

    /**
     * An error that is not a Failure is shown with the generic unavailable message under code
     * no_write_access. A report is sent only when no session_token is stored, while the dialog is
     * always shown with retry and details actions.
     */
    public static void showFailure(Activity activity, Exception error, Runnable retry) {
        String message = error instanceof Failure ? error.getMessage() : MapStorageText.unavailable(activity);
        String code = error instanceof Failure ? ((Failure) error).code : "no_write_access";
        JSONObject facts = error instanceof Failure ? ((Failure) error).facts : new JSONObject();
        if (!MapAccessPolicy.hasValue(prefs(activity).getString("session_token", null))) {
            FailureReporter.report(activity, true, code, facts);
        }
        DialogStyle.showErrorClosable(ErrorVisibility.updateStorageDetails(new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(MapStorageText.retry(activity),
                                (dialog, which) -> retry.run()),
                MapStorageText.details(activity),
                (dialog, which) -> FailureReporter.showDetails(activity, code, facts), code));
    }

    private static Failure missing(Context context) {
        return new Failure("missing_igo", MapStorageText.missing(context), null);
    }

    /**
     * If the activity is finishing or destroyed by the time the main thread runs the task, the
     * runnable is dropped and nothing else is notified.
     */
    private static void post(Activity activity, Runnable next) {
        MAIN.post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) next.run();
        });
    }

    private MapStorageSelection() {
    }
}
