/*
 * Installs a zip-delivered component into shared storage as an iGO tree, and tracks each attempt
 * with a per-session receipt whose stage moves from archive_preparing to archive_ready to
 * extracted. extract unpacks into a UUID-named staging directory and writes a private file index,
 * then publish moves the staged iGO directory into place. preflight and componentReceipt read the
 * receipt stage to resume or reject interrupted runs. verify checks installed files against an
 * index and, when files changed or vanished, recovers the original archive and repairs from it.
 * mark commits the owner and issue key to the "flow" preferences before each phase, and finished
 * removes the cached files for that key.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dratavio.plus.core.ArchiveIndex;
import com.dratavio.plus.core.Hashes;
import com.dratavio.plus.core.SafeZipExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class ArchiveInstall {
    /**
     * Receipt stage values; together with "extracted" they are the only stages the methods below
     * accept.
     */
    private static final String READY = "archive_ready", PREPARING = "archive_preparing";

    private static String sha(JSONObject component) throws Exception { return component.getString("sha256").toLowerCase(Locale.ROOT); }
    /**
     * save_mode defaults to "skip", so only an explicit "extract" sets the flag, which feeds the
     * key, the extractor and every index validation.
     */
    private static boolean withSave(JSONObject component) { return "extract".equals(component.optString("save_mode", "skip")); }

    /**
     * Joins session scope, component id, archive hash and save flag with newlines and hashes them,
     * so a change in any of them yields different receipt file names; SHA-256 gives 64 hex
     * characters, the shape finished checks before deleting.
     */
    private static String key(SessionStore session, JSONObject component) throws Exception {
        String source = DemoWorkService.scope(session) + "\n" + component.getString("id") + "\n" + sha(component) + "\n" + withSave(component);
        return Hashes.hex(ArchiveIndex.sha256().digest(source.getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * Creates archive-receipts under the app's private files directory on every call; the suffix
     * selects the cached artifact, such as ".idx", ".zip" or ".repair".
     */
    private static Path privatePath(Context context, SessionStore session, JSONObject component, String suffix) throws Exception {
        Path directory = context.getFilesDir().toPath().resolve("archive-receipts");
        Files.createDirectories(directory);
        return directory.resolve(key(session, component) + suffix);
    }
    private static SharedPreferences flow(Context context) { return context.getSharedPreferences("flow", Context.MODE_PRIVATE); }
    private static void mark(DemoWorkService service, SessionStore session, JSONObject component, String phase) throws Exception {
        // The owner and phase must be durable before any file or archive work starts.
        if (!flow(service).edit().putString("diag_component", component.getString("id"))
                .putString("current_id", component.getString("id"))
                .putString("archive_issue_key", key(session, component)).commit())
            throw new IOException("STATE_SAVE_FAILED");
        // The diagnostic is recorded only after the synchronous commit succeeded.
        DemoWorkService.recordDiagnostic(service, phase, null);
    }

    /**
     * Returns a receipt when the archive needs no extraction, returns null when extract should
     * run, and throws ARCHIVE_OWNERSHIP when the stored state contradicts the component; it sets
     * service.archiveComponent so beforeComplete later re-checks this archive.
     */
    static JSONObject preflight(DemoWorkService service, SessionStore session, JSONObject component) throws Exception {
        service.archiveComponent = component;
        mark(service, session, component, "CHECK_ARCHIVE_RECEIPT");
        JSONObject receipt = DemoWorkService.scopedReceipt(session, component);
        if ("skipped".equals(component.optString("stage")) && !component.optBoolean("required")) {
            service.archiveComponent = null;
            return receipt;
        }
        if (receipt == null) {
            // A component flagged installed must have a receipt in this session's scope, or the
            // files are not ours.
            if (component.optBoolean("installed")) throw new IOException("ARCHIVE_OWNERSHIP");
            return null;
        }
        switch (receipt.optString("stage")) {
            // An interrupted extraction; null sends the caller to extract, which discards the old
            // staging directory.
            case PREPARING: return null;
            case READY:
            // A READY receipt is returned unpublished here; componentReceipt finishes publication.
            case "extracted": return receipt;
            default: throw new IOException("ARCHIVE_OWNERSHIP");
        }
    }

    /**
     * For extract_zip components, completes a READY receipt by publishing it and re-verifies files
     * unless the component is flagged installed; other operations get the stored receipt
     * unchanged, possibly null.
     */
    static JSONObject componentReceipt(DemoWorkService service, SessionStore session, JSONObject component) throws Exception {
        JSONObject receipt = DemoWorkService.scopedReceipt(session, component);
        if ("extract_zip".equals(component.getString("operation")) && receipt != null) {
            if ("skipped".equals(component.optString("stage")) && !component.optBoolean("required")) return receipt;
            if (PREPARING.equals(receipt.optString("stage"))) return null;
            if (READY.equals(receipt.optString("stage"))) receipt = publish(service, session, component, receipt);
            if (!"extracted".equals(receipt.optString("stage"))) throw new IOException("ARCHIVE_OWNERSHIP");
            if (!component.optBoolean("installed")) verify(service, session, component, receipt);
        }
        return receipt;
    }

    static void releaseDownload(JSONObject component, File download) throws IOException {
        // An extracted archive keeps its download as a source for later repair.
        if (!"extract_zip".equals(component.optString("operation"))) DemoWorkService.deleteDownload(download);
    }
    /**
     * The commit result is not checked.
     */
    static void clearComponent(Context context) { flow(context).edit().remove("diag_component").commit(); }

    /**
     * The staging name must survive a UUID parse and print unchanged, so any other text, such as
     * uppercase hex or path segments, is rejected before it reaches resolve.
     */
    private static Path staging(JSONObject receipt) throws Exception {
        String value = receipt.getString("_staging");
        if (!UUID.fromString(value).toString().equals(value)) throw new IOException("ARCHIVE_OWNERSHIP");
        Path root = StorageAccess.root().getCanonicalFile().toPath();
        Path path = root.resolve(".dratavio-install-" + value);
        // An existing entry must be a real directory whose real path equals the resolved path, so
        // a symlink or a file at that name is refused.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                && (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || !path.toRealPath().equals(path)))
            throw new IOException("ARCHIVE_UNSAFE iGO");
        return path;
    }
    /**
     * Deletes bottom-up: files as they are visited, each directory after its contents; a missing
     * directory is a no-op and any traversal failure aborts.
     */
    private static void discardPartial(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) throw failure;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // The receipt stays PREPARING until the private file index is written; only
    // then is it marked ready and the extracted iGO tree published.
    static JSONObject extract(DemoWorkService service, SessionStore session, JSONObject component, File zip,
            SafeZipExtractor.Progress progress) throws Exception {
        // Order matters: the iGO destination must be absent, stale PREPARING staging is removed,
        // and the new receipt is saved before the staging directory exists.
        ArchiveContinuation.working(service, session);
        SafeZipExtractor.assertDestinationAbsent(StorageAccess.root());
        JSONObject receipt = DemoWorkService.scopedReceipt(session, component);
        if (receipt != null) {
            // Any receipt past PREPARING means an install already claimed this component, so a
            // fresh extraction is refused.
            if (!PREPARING.equals(receipt.optString("stage"))) throw new IOException("ARCHIVE_OWNERSHIP");
            discardPartial(staging(receipt));
        }
        // Each attempt gets a new UUID, so a rerun never reuses a half-written staging directory.
        receipt = new JSONObject().put("stage", PREPARING).put("_staging", UUID.randomUUID().toString());
        Path staging = staging(receipt);
        DemoWorkService.saveReceipt(session, component, receipt); // owns the directory before it exists
        // createDirectory fails if the path already exists, so staging always starts empty.
        Files.createDirectory(staging);
        ArchiveIndex.Recorder indexer = new ArchiveIndex.Recorder(sha(component), progress);
        long declaredSize = component.getLong("unpacked_size");
        SafeZipExtractor.Result extracted = SafeZipExtractor.extract(
                zip, staging.toFile(), sha(component),
                declaredSize, indexer, withSave(component));
        // Checks the recorded index against the declared unpacked size and the count of written
        // files before anything is trusted.
        indexer.index.validateReceipt(withSave(component), declaredSize, extracted.writtenFiles);
        indexer.index.write(privatePath(service, session, component, ".idx"));
        // READY is saved only after the index file exists; a crash after this point resumes in
        // componentReceipt, which publishes.
        receipt.put("stage", READY).put("unpacked_entries", extracted.writtenFiles).put("_file_index", true);
        DemoWorkService.saveReceipt(session, component, receipt);
        return publish(service, session, component, receipt);
    }

    /**
     * If the staged iGO is still present it is moved into place; otherwise an earlier move already
     * happened and the installed tree is verified instead. The saved receipt drops _staging and
     * becomes "extracted".
     */
    private static JSONObject publish(DemoWorkService service, SessionStore session, JSONObject component, JSONObject receipt) throws Exception {
        Path staging = staging(receipt), source = staging.resolve("iGO");
        File root = StorageAccess.root();
        Path destination = root.getCanonicalFile().toPath().resolve("iGO");
        if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) || !source.toRealPath().equals(source))
                throw new IOException("ARCHIVE_UNSAFE iGO");
            // Checked again right before the move, because the destination may have appeared since
            // extraction began.
            SafeZipExtractor.assertDestinationAbsent(root);
            // Moves the extracted tree from the staging directory into place.
            Files.move(source, destination);
        } else verify(service, session, component, receipt);
        JSONObject published = new JSONObject(receipt.toString());
        published.remove("_staging");
        published.put("stage", "extracted");
        DemoWorkService.saveReceipt(session, component, published);
        // deleteIfExists fails on a non-empty directory, and any failure is ignored, so leftover
        // staging never blocks completion.
        try { Files.deleteIfExists(staging); } catch (IOException ignored) {}
        return published;
    }

    private static SafeZipExtractor.Progress progress(DemoWorkService service, boolean repair) {
        // The phase label tells the UI whether files are being checked or repaired.
        String phase = repair ? "#archive-repair" : "#archive-verify";
        return new SafeZipExtractor.Progress() {
            long maximum;
            @Override public void onProgress(long done, long total) {
                // Keep the reported counter monotonic.
                maximum = Math.max(maximum, done);
                service.archiveProgress("VERIFYING_FILE", phase, maximum, total);
            }
        };
    }
    /**
     * Finds an index in order: the private .idx cache, the bundled asset named by the archive
     * hash, then one built from the verified original zip. Whichever source wins is validated
     * against the receipt and written back to the cache; a missing unpacked_entries field reads as
     * -1.
     */
    private static ArchiveIndex reference(DemoWorkService service, SessionStore session, JSONObject component, JSONObject receipt) throws Exception {
        Path saved = privatePath(service, session, component, ".idx");
        String archiveSha = sha(component);
        long unpackedSize = component.getLong("unpacked_size");
        int unpackedEntries = receipt.optInt("unpacked_entries", -1);
        if (Files.isRegularFile(saved)) {
            try {
                ArchiveIndex local = ArchiveIndex.read(Files.newInputStream(saved), archiveSha);
                local.validateReceipt(withSave(component), unpackedSize, unpackedEntries);
                return local;
            } catch (InterruptedIOException cancelled) { throw cancelled; }
            catch (IOException unusable) { /* An unusable private cache is rebuilt below. */ }
        }
        ArchiveIndex index;
        try (InputStream base = service.getAssets().open("dratavio_archive_receipts/" + archiveSha + ".idx")) {
            index = ArchiveIndex.read(base, archiveSha);
        } catch (FileNotFoundException missing) {
            // Without a bundled index, derive one from the original archive.
            index = ArchiveIndex.fromVerifiedZip(originalArchive(service, session, component),
                archiveSha, withSave(component), unpackedSize, unpackedEntries, progress(service, false));
        }
        index.validateReceipt(withSave(component), unpackedSize, unpackedEntries);
        index.write(saved);
        return index;
    }

    /**
     * The size is compared before hashing, so a file of the wrong length is never hashed.
     */
    private static boolean matches(File file, long size, String sha) throws IOException {
        return file.isFile() && file.length() == size && sha.equals(Hashes.sha256(file));
    }

    // Returns the original archive, checked by size and SHA-256, recovering it
    // from the bundled assets or the server when no local copy matches.
    private static File originalArchive(DemoWorkService service, SessionStore session, JSONObject component) throws Exception {
        // Checks the download, then an imported copy, then the repair cache, returning the first
        // whose size and hash match.
        long zipSize = component.getLong("size");
        String zipSha = sha(component);
        File download = DemoWorkService.downloadFile(service, component);
        if (matches(download, zipSize, zipSha)) return download;
        File importedZip = privatePath(service, session, component, ".zip").toFile();
        if (matches(importedZip, zipSize, zipSha)) return importedZip;
        File repair = privatePath(service, session, component, ".repair").toFile();
        if (matches(repair, zipSize, zipSha)) return repair;
        if (repair.isFile() && repair.length() >= zipSize) Files.delete(repair.toPath());   // an oversized cache cannot be a resumable prefix
        // A partial repair file counts toward the total; for a 100 MB archive with 40 MB already
        // cached, 60 MB of free space is required, and after a deletion the full size is.
        long missing = zipSize - repair.length();
        if (service.getFilesDir().getUsableSpace() < missing) {
            ArchiveContinuation.needSpace(service, missing);
            throw new IOException("ARCHIVE_SPACE");
        }
        mark(service, session, component, "RECOVER_ARCHIVE_SOURCE");
        Backend backend = DemoWorkService.backend(service);
        // Demo mode copies the bundled asset, overwriting the repair file and checking for
        // interruption after each 64 KiB read.
        if (backend.demo()) {
            String source = component.getString("asset");
            try (InputStream input = service.getAssets().open(source); OutputStream output = new FileOutputStream(repair)) {
                byte[] buffer = new byte[65536];
                for (int length; (length = input.read(buffer)) != -1;) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
                    output.write(buffer, 0, length);
                }
            }
        } else {
            try {
                ResumableDownload.fetch(repair, zipSize, zipSha,
                    () -> backend.call("archive-repair-link", session.auth().put("file_id", component.getString("id"))
                        .put("sha256", zipSha)),
                    Texts.language(service),
                    (done, total) -> service.archiveProgress("DOWNLOADING", "#archive-fetch", done, total));
            } catch (InterruptedIOException cancelled) {
                // Only a real cancellation passes through; other interrupted I/O, such as a
                // timeout, becomes a network error.
                if (Thread.currentThread().isInterrupted() || "CANCELLED".equals(cancelled.getMessage())) throw cancelled;
                throw new IOException("ARCHIVE_NETWORK", cancelled);
            } catch (WordPressBackend.ApiError denied) {
                int status = denied.status;
                // 401, 403, 410 or a repair_limit code mean access was refused; any other API
                // error is reported as a server fault.
                if (status == 401 || status == 403 || status == 410 || "repair_limit".equals(denied.code))
                    throw new IOException("ARCHIVE_ACCESS", denied);
                throw new IOException("ARCHIVE_SERVER", denied);
            } catch (IOException network) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
            // Free space is rechecked because the failed fetch may have left partial data that
            // reduces what remains.
            if (service.getFilesDir().getUsableSpace() < zipSize - repair.length()) {
                ArchiveContinuation.needSpace(service, zipSize - repair.length());
                throw new IOException("ARCHIVE_SPACE", network);
            }
            throw new IOException("ARCHIVE_NETWORK", network);
            }
        }
        // A final size and hash check; a mismatching file is deleted so the next attempt starts
        // from zero.
        if (!matches(repair, zipSize, zipSha)) {
            Files.deleteIfExists(repair.toPath());
            throw new IOException("ARCHIVE_SOURCE");
        }
        return repair;
    }

    /**
     * Runs a check-only pass first; only changed, missing or absent-root results trigger recovery
     * of the original archive and a second pass that repairs from it, and any other failure
     * propagates.
     */
    private static void verify(DemoWorkService service, SessionStore session, JSONObject component, JSONObject receipt) throws Exception {
        mark(service, session, component, "VERIFY_ARCHIVE_FILES");
        ArchiveContinuation.working(service, session);
        ArchiveIndex reference = reference(service, session, component, receipt);
        try {
            reference.verify(StorageAccess.root(), null, progress(service, false));
        } catch (IOException mismatch) {
            // A null message becomes empty, which matches no repairable reason, so it is rethrown.
            String reason = mismatch.getMessage() == null ? "" : mismatch.getMessage();
            if (!reason.startsWith("ARCHIVE_CHANGED ") && !reason.startsWith("ARCHIVE_MISSING ")
                    && !reason.equals("ARCHIVE_ROOT_MISSING")) throw mismatch;
            File source = originalArchive(service, session, component);
            mark(service, session, component, "REPAIR_ARCHIVE_FILES");
            try {
                reference.verify(StorageAccess.root(), source, progress(service, true));
            } catch (ArchiveIndex.RepairSpace full) {
                ArchiveContinuation.needSpace(service, full.bytes);
                throw new IOException("ARCHIVE_SPACE", full);
            }
        }
        // Upgrade an older extracted receipt to the file-index form.
        if (!receipt.optBoolean("_file_index") && "extracted".equals(receipt.optString("stage"))) {
            receipt.remove("_tree_snapshot");
            receipt.put("_file_index", true);
            DemoWorkService.saveReceipt(session, component, receipt);
        }
        DemoWorkService.recordDiagnostic(service, "ARCHIVE_FILES_CONFIRMED", null);
    }

    /**
     * Does nothing when no archive component is pending; otherwise it requires an extracted
     * receipt, verifies or repairs the files again, then clears diag_component.
     */
    static void beforeComplete(DemoWorkService service, SessionStore session) throws Exception {
        JSONObject component = service.archiveComponent;
        if (component == null) return;
        mark(service, session, component, "CHECK_ARCHIVE_BEFORE_COMPLETE");
        JSONObject receipt = DemoWorkService.scopedReceipt(session, component);
        if (receipt == null || !"extracted".equals(receipt.optString("stage"))) throw new IOException("ARCHIVE_OWNERSHIP");
        verify(service, session, component, receipt);
        clearComponent(service);
    }

    static void finished(Context context) {
        SharedPreferences state = flow(context);
        String key = state.getString("archive_issue_key", "");
        // Files are deleted only for a key shaped like a SHA-256 hex digest, so an empty or stored
        // arbitrary value never names a path.
        if (key.matches("[a-f0-9]{64}")) {
            Path directory = context.getFilesDir().toPath().resolve("archive-receipts");
            for (String suffix : new String[]{".idx", ".zip", ".import", ".repair"}) {
                try { Files.deleteIfExists(directory.resolve(key + suffix)); }
                catch (IOException ignored) {}
            }
        }
        String picker = state.getString("archive_picker_uri", "");
        // Failure to release the picker permission is ignored so cleanup still runs.
        if (!picker.isEmpty()) try {
            context.getContentResolver().releasePersistableUriPermission(Uri.parse(picker), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException ignored) {}
        // apply saves asynchronously, unlike the commits in mark.
        state.edit().remove("archive_issue_key").remove("archive_picker_uri").remove("archive_picker_key").remove("archive_open_key").apply();
        ArchiveContinuation.finished(context);
    }
}
