/*
 * Replaces the five map content folders and the licence files inside an iGO folder from a ZIP
 * archive, as a journaled transaction that can be resumed or undone after a crash. installInternal
 * checks the archive's size and SHA-256 and then its ZIP central directory and every entry. It
 * extracts everything into a hidden staging folder and plans a list of Operation records, which it
 * writes to a properties journal. Only then does it move old items into a backup folder, move
 * staged items into place, and remove every ROADBLOCKS.sav under save. The journal phase (staging,
 * prepared, committed) tells recoverPending whether to discard leftovers or undo the moves in
 * reverse, and every install calls recoverPending first. Both public entry points are synchronized
 * on the class, so only one transaction runs at a time within the process.
 */
package com.dratavio.plus.maps;

import com.dratavio.plus.look.MapFix;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Static-only utility with a private constructor. All state lives on disk: the journal file and
 * the per-transaction stage and backup folders under the iGO folder.
 */
public final class MapDirectoryReplacer {

    /**
     * Receives extraction progress in bytes: done rises from the first read chunk up to total,
     * which is the declared unpacked size. It is called only while pass 2 writes entries into
     * staging.
     */
    public interface Progress { void onProgress(long done, long total); }
    /**
     * Called once, after the archive has been fully extracted and checked and the journal has been
     * validated, but before anything in the iGO folder is moved. If it throws, the transaction is
     * still in the staging phase, so recovery only deletes the stage, backup and journal.
     */
    public interface VerifiedCallback { void onVerified() throws IOException; }

    /**
     * 19 GiB, that is 19 × 1,073,741,824 = 20,401,094,656 bytes, used as the floor in
     * requiredFreeBytes.
     */
    public static final long APP_MIN_FREE_BYTES = 19L * 1024L * 1024L * 1024L;

    /**
     * Carries a short machine-readable code next to the message. The codes thrown here are
     * archive_size_mismatch, bad_archive and sha_mismatch, and only sha_mismatch sets
     * actualSha256.
     */
    public static final class ArchiveException extends IOException {
        private static final long serialVersionUID = 1L;
        public final String code;
        public final String actualSha256;
        public ArchiveException(String code, String message) { this(code, message, null, null); }
        public ArchiveException(String code, String message, Throwable cause) { this(code, message, cause, null); }
        public ArchiveException(String code, String message, Throwable cause, String actualSha256) {
            super(message, cause); this.code = code; this.actualSha256 = actualSha256;
        }
    }

    /**
     * Summary returned after a committed install. installedBytes is the declared unpacked size,
     * and replacedDirectories is always the five CONTENT_DIRS names.
     */
    public static final class Result {
        public final long installedBytes;
        public final List<String> replacedDirectories;
        public final int removedRoadblocksFiles;
        public final int licenseFiles;
        /**
         * True when the install committed but deleting the stage, backup or journal failed. The
         * journal is then left on disk, and the next recoverPending call retries the cleanup.
         */
        public final boolean cleanupPending;
        private Result(long bytes, List<String> dirs, int roadblocks, int licenses, boolean cleanupPending) {
            installedBytes = bytes;
            replacedDirectories = Collections.unmodifiableList(new ArrayList<>(dirs));
            removedRoadblocksFiles = roadblocks;
            licenseFiles = licenses;
            this.cleanupPending = cleanupPending;
        }
    }

    /**
     * Journal file name directly under the iGO folder. It is written through a sibling ".new"
     * temporary file.
     */
    private static final String JOURNAL = ".dratavio-map-journal.properties";
    /**
     * The exact lower-case folder names that an archive must supply and that each install
     * replaces, in this order.
     */
    private static final List<String> CONTENT_DIRS = Collections.unmodifiableList(Arrays.asList(
            "building", "map", "phoneme", "poi", "speedcam"));
    /**
     * Caps both the ZIP entry count and, plus the five content operations, the journal operation
     * count.
     */
    private static final int MAX_ENTRIES = 100_000;
    private static final long MAX_NAME_LENGTH = 4096;
    /**
     * 16 MiB ceiling for the ZIP central directory, checked before ZipFile builds its own index.
     */
    private static final long MAX_CENTRAL_DIRECTORY_BYTES = 16L * 1024L * 1024L;

    private MapDirectoryReplacer() {}

    /**
     * Returns the larger of the app floor and the server figure. For example, 5 GiB expected
     * returns 19 GiB, and 25 GiB expected returns 25 GiB. A negative figure is rejected rather
     * than clamped.
     */
    public static long requiredFreeBytes(long expectedInstalledBytes) throws IOException {
        if (expectedInstalledBytes < 0L) throw new IOException("Invalid server storage requirement");
        return Math.max(APP_MIN_FREE_BYTES, expectedInstalledBytes);
    }

    /**
     * No licence-count check (-1) and any archive layout (container mode -1).
     */
    public static Result install(File archive, File iGoFolder, String expectedSha256,
                                 long archiveSize, long unpackedSize, int wrapperMode,
                                 Progress progress, VerifiedCallback verified) throws IOException {
        return install(archive, iGoFolder, expectedSha256, archiveSize, unpackedSize,
                wrapperMode, -1, progress, verified);
    }

    /**
     * expectedLicenseFiles of -1 skips the licence count check. Container mode -1 accepts both the
     * flat layout and the content/ layout.
     */
    public static Result install(File archive, File iGoFolder, String expectedSha256,
                                 long archiveSize, long unpackedSize, int wrapperMode,
                                 int expectedLicenseFiles, Progress progress,
                                 VerifiedCallback verified) throws IOException {
        return installInternal(archive, iGoFolder, expectedSha256, archiveSize, unpackedSize,
                wrapperMode, expectedLicenseFiles, -1, progress, verified);
    }

    /**
     * contentLayoutFlag selects container mode 1, where paths must sit under content/ once the
     * wrapper is removed, or mode 0, where they must not.
     */
    public static Result install(File archive, File iGoFolder, String expectedSha256,
                                 long archiveSize, long unpackedSize, int wrapperMode,
                                 int expectedLicenseFiles, boolean contentLayoutFlag,
                                 Progress progress, VerifiedCallback verified) throws IOException {
        return installInternal(archive, iGoFolder, expectedSha256, archiveSize, unpackedSize,
                wrapperMode, expectedLicenseFiles, contentLayoutFlag ? 1 : 0, progress, verified);
    }

    /**
     * Shares the class lock with recoverPending, so a recovery can never run in the middle of an
     * install. The order is validate metadata, recover, hash, journal, extract, plan, prepare,
     * move, commit, clean up.
     */
    private static synchronized Result installInternal(File archive, File iGoFolder,
                                 String expectedSha256, long archiveSize,
                                 long unpackedSize, int wrapperMode, int expectedLicenseFiles,
                                 int containerMode, Progress progress,
                                 VerifiedCallback verified) throws IOException {
        if (archive == null || !archive.isFile()) throw new IOException("Map archive is missing");
        // The size check runs before hashing, so a truncated or oversized download fails without
        // reading the whole file.
        if (archiveSize <= 0L || archive.length() != archiveSize) {
            throw new ArchiveException("archive_size_mismatch", "Map archive size does not match server metadata");
        }
        // wrapperMode is limited to 0, 1 and 2, matching the branches in validateEntry.
        if (unpackedSize <= 0L || wrapperMode < 0 || wrapperMode > 2 || expectedLicenseFiles < -1) {
            throw new ArchiveException("bad_archive", "Invalid archive metadata");
        }

        Path iGo = archiveRoot(iGoFolder);
        recoverPending(iGoFolder);                  // finish or roll back an earlier interrupted transaction
        // recoverPending throws when it cannot clean a staging or prepared transaction. A journal
        // still present here therefore means a committed transaction whose leftover cleanup failed
        // again.
        if (exists(iGo.resolve(JOURNAL))) throw new IOException("Previous map transaction cleanup is still pending");
        verifySha256(archive, expectedSha256);      // untrusted archive is not copied before this

        // The random UUID names both hidden folders, and recoverPending later rebuilds those names
        // from the journal id, which must match this lower-case UUID form.
        String id = UUID.randomUUID().toString();
        Path staging = iGo.resolve(".dratavio-map-stage-" + id);
        Path backup = iGo.resolve(".dratavio-map-backup-" + id);
        Properties journal = new Properties();
        journal.setProperty("id", id);
        journal.setProperty("phase", "staging");
        journal.setProperty("count", "0");
        // The journal is written before the folders are created, so a crash at any later point
        // leaves a record that names them for recovery.
        writeJournal(iGo, journal);

        int licenseFiles;
        int removedRoadblocks = 0;
        try {
            Files.createDirectory(staging);
            Files.createDirectory(backup);
            // Returns the number of licence files found in the archive; extraction writes only
            // into staging.
            licenseFiles = extractAndVerify(archive, staging, unpackedSize, wrapperMode,
                    containerMode, expectedLicenseFiles, progress);
            // Planning reads the live folder to decide which content folders, licence files and
            // ROADBLOCKS.sav files already exist.
            List<Operation> operations = planOperations(iGo, staging, licenseFiles);

            // These two lookups return the spelling already present on disk, or a plain child path
            // when the parent is missing.
            Path contentRoot = caseDirectory(iGo, "content");
            Path licenseRoot = caseDirectory(iGo, "license");
            journal.setProperty("contentRoot", contentRoot.getFileName().toString());
            journal.setProperty("licenseRoot", licenseRoot.getFileName().toString());
            journal.setProperty("createdContent", String.valueOf(!exists(contentRoot)));
            // A licence root is created only when the archive carries licence files, so it is
            // recorded as created only in that case.
            journal.setProperty("createdLicense", String.valueOf(licenseFiles > 0 && !exists(licenseRoot)));
            journal.setProperty("count", String.valueOf(operations.size()));
            // Each operation becomes op.N.source, target, oldTarget, tree and old keys, which
            // readOperations parses back in the same index order.
            for (int i = 0; i < operations.size(); i++) operations.get(i).write(journal, i);
            readOperations(journal); // strict parser validates exactly what recovery can trust

            // Everything from here to the commit is undone by recovery, because the phase becomes
            // prepared before the first change to the live folder.
            if (verified != null) verified.onVerified();
            journal.setProperty("phase", "prepared");
            writeJournal(iGo, journal);
            if (!exists(contentRoot)) Files.createDirectory(contentRoot);
            if (licenseFiles > 0 && !exists(licenseRoot)) Files.createDirectory(licenseRoot);

            for (Operation op : operations) {
                checkInterrupted();
                // target is the new location, and oldTarget is the existing spelling, which may
                // differ in case for content folders. oldBackup mirrors oldTarget inside the
                // backup folder, so recovery can find it again.
                Path target = safeTarget(iGo, op.target, op.tree);
                Path oldTarget = safeTarget(iGo, op.oldTarget, op.tree);
                Path oldBackup = safeTarget(backup, op.oldTarget, op.tree);
                if (op.hadOld) {
                    Files.createDirectories(oldBackup.getParent());
                    // An empty source marks a ROADBLOCKS.sav removal. Only that move is retried
                    // once, and a second failure surfaces with the message roadblocks_locked.
                    if (op.source.isEmpty()) {
                        try {
                            move(oldTarget, oldBackup);
                        } catch (IOException first) {
                            // One retry before the file is reported as locked.
                            checkInterrupted();
                            try { move(oldTarget, oldBackup); }
                            catch (IOException second) { throw new IOException("roadblocks_locked", second); }
                        }
                    } else {
                        move(oldTarget, oldBackup);
                    }
                }
                // For a removal there is nothing to move in; the file stays in the backup and is
                // counted.
                if (op.source.length() > 0) move(staging.resolve(op.source), target);
                else removedRoadblocks++;
            }
            // Scans save again after all moves. Any ROADBLOCKS.sav still present throws, which
            // sends the transaction to the catch block and a full rollback.
            verifyRoadblocksAbsent(iGo);
            journal.setProperty("phase", "committed");
            // Writing committed is the point of no return: from here recovery no longer undoes
            // moves and only deletes leftovers.
            writeJournal(iGo, journal);
        } catch (IOException | RuntimeException failure) {
            // Rolls back according to the phase last written. A recovery failure is attached to
            // the original error, so both reach the caller.
            try { recoverPending(iGoFolder); }
            catch (IOException recoverFailure) { failure.addSuppressed(recoverFailure); }
            if (failure instanceof IOException) throw (IOException) failure;
            throw new IOException("Map replacement failed", failure);
        }
        // Once committed, a failure no longer rolls the installation back.
        boolean cleanupPending = false;
        // A cleanup IOException only sets cleanupPending. The journal stays in the committed
        // phase, so a later recoverPending finishes the deletion.
        try { cleanupTransaction(iGo, staging, backup); }
        catch (IOException cleanup) { cleanupPending = true; }
        catch (RuntimeException cleanupFailure) { throw new IOException("Map replacement failed", cleanupFailure); }
        return new Result(unpackedSize, CONTENT_DIRS, removedRoadblocks,
                licenseFiles, cleanupPending);
    }

    /** Rolls back a prepared transaction or cleans up a committed one; returns whether it was committed. */
    public static synchronized boolean recoverPending(File iGoFolder) throws IOException {
        // Runs before the journal is read, on every recovery and therefore on every install.
        MapFix.heal(iGoFolder);
        Path iGo = archiveRoot(iGoFolder);
        Path journalPath = iGo.resolve(JOURNAL);
        // Without a journal there is no transaction to resume. Only a stray ".new" temporary file
        // from an interrupted journal write is removed, and the method returns false.
        if (!exists(journalPath)) {
            Path temp = iGo.resolve(JOURNAL + ".new");
            if (exists(temp)) {
                if (Files.isSymbolicLink(temp) || !Files.isRegularFile(temp, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unsafe journal temporary file");
                }
                Files.delete(temp);
            }
            return false;
        }
        // The journal must be a plain regular file of at most 8 MiB, the same limit writeJournal
        // enforces when storing it.
        if (!Files.isRegularFile(journalPath, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(journalPath) || Files.size(journalPath) > 8L * 1024L * 1024L) {
            throw new IOException("Unsafe map-update journal");
        }

        Properties journal = new Properties();
        try (InputStream in = Files.newInputStream(journalPath)) { journal.load(in); }
        String id = journal.getProperty("id", "");
        // The id must be a lower-case UUID because it is concatenated into the stage and backup
        // folder names; this pattern admits no separators or dots.
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("Invalid map-update journal identifier");
        }
        Path staging = iGo.resolve(".dratavio-map-stage-" + id);
        Path backup = iGo.resolve(".dratavio-map-backup-" + id);
        // Both folders may be absent, but if present they must be real directories and not links,
        // since cleanup deletes their whole trees.
        safeDirectoryIfPresent(staging);
        safeDirectoryIfPresent(backup);
        String phase = journal.getProperty("phase", "");
        // A staging phase needs no undo, because nothing in the live folder has moved yet; it
        // falls through to cleanup only.
        boolean committed = phase.equals("committed");
        if (!committed && !phase.equals("staging") && !phase.equals("prepared")) {
            throw new IOException("Invalid map-update journal phase");
        }
        if (phase.equals("prepared")) {
            // Operations are parsed by the same strict rules used before the prepared phase was
            // written, so tampered entries stop recovery instead of steering moves.
            List<Operation> operations = readOperations(journal);
            IOException failure = null;
            // Undo the operations in reverse order.
            for (int i = operations.size() - 1; i >= 0; i--) {
                Operation op = operations.get(i);
                try {
                    Path target = safeTarget(iGo, op.target, op.tree);
                    Path oldTarget = safeTarget(iGo, op.oldTarget, op.tree);
                    Path oldBackup = safeTarget(backup, op.oldTarget, op.tree);
                    Path source = op.source.isEmpty() ? null : staging.resolve(op.source);
                    // A saved original means the operation got at least as far as its backup move.
                    // Any new item at the target is deleted before the original is moved back. For
                    // a ROADBLOCKS.sav removal, a file at the target means something new appeared,
                    // which is reported rather than deleted.
                    if (exists(oldBackup)) {
                        if (exists(target)) {
                            if (source == null) throw new IOException("Saved ROADBLOCKS conflicts with a new file during recovery");
                            deleteTree(target);
                        }
                        // Recovery must not overwrite a file that appeared at the
                        // differently spelled original path.
                        if (!oldTarget.equals(target) && exists(oldTarget)) {
                            throw new IOException("Original target conflicts during recovery");
                        }
                        move(oldBackup, oldTarget);
                    }
                    else if (!op.hadOld && source != null && !exists(source)) deleteTree(target);
                } catch (IOException e) { failure = combine(failure, e); }
            }
            // Every operation is attempted even after one fails. The journal then stays in place,
            // because cleanup below is not reached, so the backup keeps the originals for another
            // try.
            if (failure != null) throw new IOException(
                    "Recovery incomplete; original files remain in the update backup", failure);
            // Root folders are removed only when the journal says this transaction created them,
            // and only if empty.
            if (Boolean.parseBoolean(journal.getProperty("createdLicense"))) {
                deleteDirectoryIfEmpty(journalRoot(iGo, journal, "license"));
            }
            if (Boolean.parseBoolean(journal.getProperty("createdContent"))) {
                deleteDirectoryIfEmpty(journalRoot(iGo, journal, "content"));
            }
        }
        // A failed leftover cleanup must not undo a committed transaction.
        if (committed) {
            // Leftover cleanup after a commit is best effort. For staging and prepared
            // transactions, a cleanup failure propagates so the caller knows the journal is still
            // pending.
            try { cleanupTransaction(iGo, staging, backup); }
            catch (IOException cleanup) { /* pending journal remains visible and recoverable */ }
        } else cleanupTransaction(iGo, staging, backup);
        return committed;
    }

    /**
     * Rebuilds the operation list from journal keys and rejects anything that planOperations could
     * not have produced. Content folders need tree=true, a content/ target naming one of the five
     * folders, a source equal to that lower-cased path, and an oldTarget that differs only in
     * case. Licence files need a single simple name under license/. Removals need an empty source
     * and a save/ path ending in ROADBLOCKS.sav.
     */
    private static List<Operation> readOperations(Properties journal) throws IOException {
        int count;
        try { count = Integer.parseInt(journal.getProperty("count", "-1")); }
        catch (NumberFormatException e) { throw new IOException("Invalid journal operation count", e); }
        // The upper bound is 100,005: one operation per archive entry plus the five content
        // folders.
        if (count < 0 || count > MAX_ENTRIES + CONTENT_DIRS.size()) {
            throw new IOException("Invalid journal operation count");
        }
        List<Operation> operations = new ArrayList<>();
        Set<String> targets = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String key = "op." + i + ".";
            String target = journal.getProperty(key + "target", "");
            String source = journal.getProperty(key + "source", "");
            // A missing oldTarget defaults to target, which matches the four-argument Operation
            // constructor.
            String oldTarget = journal.getProperty(key + "oldTarget", target);
            boolean tree = Boolean.parseBoolean(journal.getProperty(key + "tree"));
            boolean hadOld = Boolean.parseBoolean(journal.getProperty(key + "old"));
            String lowerTarget = target.toLowerCase(Locale.ROOT);
            // Example of a valid tree entry: target Content/map, source content/map, oldTarget
            // Content/MAP. Lower-casing gives content/map, and the first eight characters of
            // target and oldTarget are both Content/.
            boolean valid = tree
                    ? lowerTarget.startsWith("content/") && CONTENT_DIRS.contains(lowerTarget.substring(8))
                        && source.equals(lowerTarget)
                        && oldTarget.equalsIgnoreCase(target)
                        && oldTarget.substring(0, 8).equals(target.substring(0, 8))
                        && simpleName(target.substring(0, 7))
                        && simpleName(oldTarget.substring(0, 7))
                    : lowerTarget.startsWith("license/")
                        ? simpleName(target.substring("license/".length()))
                            && source.startsWith("license/")
                            && simpleName(source.substring("license/".length()))
                            && oldTarget.equals(target)
                        : source.isEmpty() && lowerTarget.startsWith("save/")
                            && oldTarget.equals(target)
                            && target.split("/", -1).length > 1
                            && target.split("/", -1)[target.split("/", -1).length - 1]
                                    .equalsIgnoreCase("ROADBLOCKS.sav")
                            && Arrays.stream(target.split("/", -1))
                                    .allMatch(part -> !part.isEmpty()
                                            && !part.equals(".") && !part.equals(".."));
            // Each destination may appear only once.
            if (source.isEmpty()) lowerTarget = "save:" + target;
            // Non-removal targets are deduplicated case-insensitively. Removals use a
            // case-sensitive save: key, because each comes from a distinct file found on disk.
            // Backslashes are refused so that no platform can read a journal path as nested
            // folders.
            if (!valid || !targets.add(lowerTarget) || target.indexOf('\\') >= 0
                    || oldTarget.indexOf('\\') >= 0) {
                throw new IOException("Unsafe map-update journal operation");
            }
            operations.add(new Operation(source, target, oldTarget, tree, hadOld));
        }
        return operations;
    }

    /**
     * Builds the ordered operation list: the five content folders first, then licence files, then
     * ROADBLOCKS.sav removals. The install moves follow this order, and recovery walks it in
     * reverse.
     */
    private static List<Operation> planOperations(Path iGo, Path staging, int licenseFiles)
            throws IOException {
        List<Operation> operations = new ArrayList<>();
        Path contentRoot = caseDirectory(iGo, "content");
        for (String directory : CONTENT_DIRS) {
            String source = "content/" + directory;
            if (!Files.isDirectory(staging.resolve(source), LinkOption.NOFOLLOW_LINKS)) {
                throw new ArchiveException("bad_archive", "Missing map directory: " + directory);
            }
            // When the content root already exists, the folder keeps its on-disk spelling as
            // oldTarget, while targetKey always uses the lower-case name. For example, an existing
            // content/MAP is backed up under that name, and the new folder arrives as content/map.
            Path target = exists(contentRoot) ? caseDirectory(contentRoot, directory)
                    : contentRoot.resolve(directory);
            String targetKey = contentRoot.getFileName() + "/" + directory;
            // Called only for its checks: a path escaping iGO, a linked parent or a non-directory
            // target throws here, before the journal records it.
            safeTarget(iGo, targetKey, true);
            // oldTarget keeps the spelling of the existing directory for rollback.
            operations.add(new Operation(source, targetKey,
                    iGo.relativize(target).toString().replace(File.separatorChar, '/'),
                    true, exists(target)));
        }

        Path stagedLicense = staging.resolve("license");
        // Licence planning is skipped when the archive has no licence files, so an existing
        // licence folder is left untouched.
        if (licenseFiles > 0) {
        Path license = caseDirectory(iGo, "license");
        Map<String, Path> caseInsensitiveTargets = new HashMap<>();
        Set<String> ambiguousTargets = new HashSet<>();
        if (exists(license)) {
            try (DirectoryStream<Path> existing = Files.newDirectoryStream(license)) {
                for (Path path : existing) {
                    String key = path.getFileName().toString().toLowerCase(Locale.ROOT);
                    // Two existing names that differ only in case make that lower-case key
                    // ambiguous. For example, A.lyc and a.lyc both map to a.lyc.
                    if (caseInsensitiveTargets.put(key, path) != null) ambiguousTargets.add(key);
                }
            }
        }
        try (DirectoryStream<Path> staged = Files.newDirectoryStream(stagedLicense)) {
            for (Path path : staged) {
                String name = path.getFileName().toString();
                // A staged file whose name matches an ambiguous key cannot choose which existing
                // file to replace, so the install stops.
                if (ambiguousTargets.contains(name.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Ambiguous case-insensitive target license filename");
                }
                Path existing = caseInsensitiveTargets.get(name.toLowerCase(Locale.ROOT));
                // The new file takes the existing file's spelling. Staged foo.LYC replacing
                // existing FOO.lyc lands as FOO.lyc, and the old FOO.lyc goes to the backup.
                String targetKey = license.getFileName() + "/"
                        + (existing == null ? name : existing.getFileName().toString());
                safeTarget(iGo, targetKey, false);
                operations.add(new Operation("license/" + name, targetKey, false, existing != null));
            }
        }
        }

        Path save = caseDirectory(iGo, "save");
        if (exists(save)) {
            safeDirectoryIfPresent(save);
            // Collects every ROADBLOCKS.sav under save, at any depth and in any letter case, as a
            // removal with no source. walkFileTree does not follow links, so a linked entry shows
            // up as non-regular and is refused.
            Files.walkFileTree(save, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    checkInterrupted();
                    return FileVisitResult.CONTINUE;
                }

                @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    checkInterrupted();
                    if (path.getFileName().toString().equalsIgnoreCase("ROADBLOCKS.sav")) {
                        if (!attrs.isRegularFile() || Files.isSymbolicLink(path)) {
                            throw new IOException("ROADBLOCKS.sav is not a regular file");
                        }
                        String target = iGo.relativize(path).toString().replace(File.separatorChar, '/');
                        operations.add(new Operation("", target, false, true));
                    }
                    return FileVisitResult.CONTINUE;
                }

                // Any unreadable path aborts planning instead of being skipped silently.
                @Override public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
                    throw exc;
                }
            });
        }
        return operations;
    }


    private static Path caseDirectory(Path parent, String name) throws IOException {
        if (!exists(parent)) return parent.resolve(name);
        // Finds the child of parent whose name matches, using MapStoragePaths, then insists that
        // any match is a real directory.
        Path result = MapStoragePaths.child(parent.toFile(), name, false).toPath();
        safeDirectoryIfPresent(result);
        return result;
    }

    /**
     * Reads back the root spelling saved at install time. It accepts only a simple name equal to
     * the kind ignoring case, so Content passes and content2 is refused.
     */
    private static Path journalRoot(Path iGo, Properties journal, String kind) throws IOException {
        String name = journal.getProperty(kind + "Root", kind);
        if (!name.equalsIgnoreCase(kind) || !simpleName(name)) {
            throw new IOException("Unsafe journal root");
        }
        return safeTarget(iGo, name, true);
    }
    private static void verifyRoadblocksAbsent(Path iGo) throws IOException {
        Path save = caseDirectory(iGo, "save");
        if (!exists(save)) return;
        Files.walkFileTree(save, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                checkInterrupted();
                if (path.getFileName().toString().equalsIgnoreCase("ROADBLOCKS.sav")) {
                    throw new IOException("roadblocks_locked");
                }
                return FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
                throw exc;
            }
        });
    }
    /**
     * Accepts one path segment of 1 to 255 characters. It rejects . and .., a trailing dot or
     * space, slash, backslash, colon and control characters.
     */
    private static boolean simpleName(String name) {
        if (name.length() == 0 || name.length() > 255 || name.equals(".") || name.equals("..")
                || name.endsWith(".") || name.endsWith(" ")) return false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '/' || ch == '\\' || ch == ':' || Character.isISOControl(ch)) return false;
        }
        return true;
    }

    /**
     * Checks existence without following links, so a dangling link still counts as present. Errors
     * other than a missing file propagate.
     */
    private static boolean exists(Path path) throws IOException {
        try { Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); return true; }
        catch (NoSuchFileException missing) { return false; }
    }

    /**
     * Absent is allowed; present must be a directory reached without a link.
     */
    private static void safeDirectoryIfPresent(Path path) throws IOException {
        if (exists(path) && (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path))) {
            throw new IOException("Unsafe update directory: " + path.getFileName());
        }
    }

    /**
     * Resolves a relative path under iGO and confines it there. Every existing intermediate folder
     * must be a real directory, and an existing final item must be a directory or a regular file
     * as requested.
     */
    private static Path safeTarget(Path iGo, String relative, boolean directory) throws IOException {
        Path target = iGo.resolve(relative).normalize();
        // After normalize, ../x resolves outside iGO and content/../x resolves to iGO/x. An empty
        // or . path resolves to iGO itself; that and any escape are refused.
        if (!target.startsWith(iGo) || target.equals(iGo)) throw new IOException("Update path escapes iGO");
        Path current = iGo;
        Path partialRelative = iGo.relativize(target);
        // The loop stops before the last name, so only parent folders are checked here; the final
        // item is checked separately.
        for (int i = 0; i < partialRelative.getNameCount() - 1; i++) {
            current = current.resolve(partialRelative.getName(i));
            safeDirectoryIfPresent(current);
        }
        if (exists(target) && (Files.isSymbolicLink(target) || (directory
                ? !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)
                : !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)))) {
            throw new IOException("Update target has an unexpected type");
        }
        return target;
    }

    /**
     * Refuses a link at the given path, then canonicalizes it so every later startsWith comparison
     * uses one fixed absolute root.
     */
    private static Path archiveRoot(File folder) throws IOException {
        if (folder == null || Files.isSymbolicLink(folder.toPath())) throw new IOException("iGO folder is missing or unsafe");
        Path canonical = folder.getCanonicalFile().toPath();
        if (!Files.isDirectory(canonical, LinkOption.NOFOLLOW_LINKS)) throw new IOException("iGO folder is missing or unsafe");
        return canonical;
    }

    /**
     * Replaces the journal through a temporary file: encode in memory, write it, force it to disk,
     * then rename it over the old journal. A crash therefore leaves either the previous journal or
     * the complete new one.
     */
    private static void writeJournal(Path iGo, Properties properties) throws IOException {
        Path target = iGo.resolve(JOURNAL);
        Path temp = iGo.resolve(JOURNAL + ".new");
        // FileOutputStream would write through a link, so an existing temporary file must be a
        // plain regular file.
        if (exists(temp) && (Files.isSymbolicLink(temp) || !Files.isRegularFile(temp, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException("Unsafe journal temporary file");
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        properties.store(encoded, "DrataVio map transaction");
        // The same 8 MiB limit recoverPending applies on load, so any journal written here can be
        // read back.
        if (encoded.size() > 8L * 1024L * 1024L) {
            throw new IOException("Map transaction journal exceeds supported size");
        }
        try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
            out.write(encoded.toByteArray());
            out.getFD().sync();
        }
        // When the file system cannot rename atomically, a plain replacing move is used instead.
        try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Removes a root folder only when it is empty; a folder that is absent or still has files is
     * left as it is.
     */
    private static void deleteDirectoryIfEmpty(Path path) throws IOException {
        try { Files.deleteIfExists(path); }
        catch (DirectoryNotEmptyException nonEmpty) { /* a directory that still has files is kept */ }
    }

    /**
     * Deletes the stage and backup trees, tries both even if the first fails, and deletes the
     * journal only when both are gone. While any leftover remains, the journal survives so the
     * deletion can be retried.
     */
    private static void cleanupTransaction(Path iGo, Path staging, Path backup) throws IOException {
        IOException result = null;
        try { deleteTree(staging); } catch (IOException e) { result = e; }
        try { deleteTree(backup); } catch (IOException e) { result = combine(result, e); }
        if (result != null) throw result;
        Files.deleteIfExists(iGo.resolve(JOURNAL + ".new"));
        Files.deleteIfExists(iGo.resolve(JOURNAL));
    }

    /**
     * Checks the archive in two passes, with extraction only in the second. Pass 1 checks
     * metadata, layout, totals and every entry's CRC by decompressing it. Pass 2 decompresses
     * again into staging and rechecks size and CRC as it writes. maxTotal is the declared unpacked
     * size, and the result is the licence file count.
     */
    private static int extractAndVerify(File archive, Path staging, long maxTotal, int wrapperMode,
                                        int containerMode, int expectedLicenseFiles,
                                        Progress progress) throws IOException {
        try { inspectCentralDirectory(archive); }
        catch (EOFException truncated) { throw new ArchiveException("bad_archive", "Truncated ZIP metadata", truncated); }

        // defaultTargets holds every lower-cased relative path for duplicate checks, and
        // zipEntries holds only the files among them. requiredFiles and allowedRoots track which
        // content folders occur and which contain files.
        Set<String> defaultTargets = new HashSet<>();
        Set<String> zipEntries = new HashSet<>();
        Set<String> requiredFiles = new HashSet<>();
        Set<String> allowedRoots = new HashSet<>();
        List<ZipEntry> entries = new ArrayList<>();
        int totalLicenseFiles = 0;

        try (ZipFile zip = new ZipFile(archive)) {
            // Pass 1: reject bombs and unsafe layouts before a byte reaches iGO.
            long totalDeclared = 0;
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                checkInterrupted();
                ZipEntry entry = all.nextElement();
                // Counts only entries kept for extraction, because wrapper-only entries continue
                // before being added.
                if (entries.size() >= MAX_ENTRIES) throw new ArchiveException("bad_archive", "Too many ZIP entries");
                String relative = validateEntry(entry, wrapperMode, containerMode);
                if (entry.getSize() < 0L || entry.getCrc() < 0L) {
                    throw new ArchiveException("bad_archive", "ZIP entry metadata is missing");
                }
                // A directory entry must declare zero size and CRC.
                if (entry.isDirectory() && (entry.getSize() != 0L || entry.getCrc() != 0L)) {
                    throw new ArchiveException("bad_archive", "Directory entry contains data");
                }
                // An empty result marks a wrapper or content root directory, which is neither
                // extracted nor counted.
                if (relative.isEmpty()) continue;
                String key = relative.toLowerCase(Locale.ROOT);
                // Keys are lower-cased, so map/a.dat and map/A.dat count as a duplicate, since
                // they would collide on case-insensitive storage.
                if (!defaultTargets.add(key)) throw new ArchiveException("bad_archive", "Duplicate ZIP path: " + relative);
                if (!entry.isDirectory()) zipEntries.add(key);
                String[] parts = relative.split("/");
                if (parts.length >= 2 && parts[0].equals("content")
                        && CONTENT_DIRS.contains(parts[1])) {
                    allowedRoots.add(parts[1]);
                    if (!entry.isDirectory()) requiredFiles.add(parts[1]);
                }
                // Only direct files under license count, which validateEntry already enforces.
                if (parts.length == 2 && parts[0].equals("license")
                        && !entry.isDirectory()) {
                    totalLicenseFiles++;
                }
                if (entry.getSize() < 0L || entry.getCrc() < 0L) {
                    throw new ArchiveException("bad_archive", "ZIP entry metadata is missing");
                }
                if (entry.isDirectory() && entry.getSize() != 0L) {
                    throw new ArchiveException("bad_archive", "Directory entry contains data");
                }
                if (!entry.isDirectory()) {
                    // Subtracting first keeps the check free of overflow. With maxTotal 100, a
                    // running total of 90 and an entry of 20, 90 > 80 rejects the entry.
                    if (totalDeclared > maxTotal - entry.getSize()) {
                        throw new ArchiveException("bad_archive", "Archive exceeds declared unpacked size");
                    }
                    totalDeclared += entry.getSize();
                }
                entries.add(entry);
            }
            // Each of the five folders must appear and hold at least one file; an empty directory
            // entry alone is not enough.
            for (String required : CONTENT_DIRS) {
                if (!allowedRoots.contains(required) || !requiredFiles.contains(required)) {
                    throw new ArchiveException("bad_archive", "Archive is missing files in content/" + required);
                }
            }
            // Walks each path's prefixes to catch a file whose name is also used as a folder. For
            // content/map/a, the prefixes are content and content/map, and a file entry at either
            // one rejects the archive.
            for (String key : defaultTargets) {
                int slash = key.indexOf('/');
                while (slash >= 0) {
                    if (zipEntries.contains(key.substring(0, slash))) {
                        throw new ArchiveException("bad_archive",
                                "ZIP file conflicts with a parent directory");
                    }
                    slash = key.indexOf('/', slash + 1);
                }
            }
            if (expectedLicenseFiles >= 0 && totalLicenseFiles != expectedLicenseFiles) {
                throw new ArchiveException("bad_archive", "License count does not match server metadata");
            }
            // Declared sizes must add up exactly to the server figure, not merely stay under it.
            if (totalDeclared != maxTotal) throw new ArchiveException("bad_archive", "Unpacked size does not match server metadata");
            // Decompresses every entry once without writing, so a corrupt entry fails before
            // staging receives any bytes.
            for (ZipEntry entry : entries) verifyEntry(zip, entry, null, null, 0, maxTotal);

            // Pass 2: extract the verified entries into the staging directory.
            byte[] buffer = new byte[131072];
            long written = 0;
            for (ZipEntry entry : entries) {
                checkInterrupted();
                String relative = validateEntry(entry, wrapperMode, containerMode);
                // Normalizing and checking the prefix keeps the output inside staging, on top of
                // the segment checks in validateEntry.
                Path output = staging.resolve(relative).normalize();
                if (!output.startsWith(staging)) throw new ArchiveException("bad_archive", "Archive path escapes staging area");
                if (entry.isDirectory()) { Files.createDirectories(output); continue; }
                Files.createDirectories(output.getParent());
                if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ArchiveException("bad_archive", "Duplicate destination path");
                }
                CRC32 crc = new CRC32();
                long entryWritten = 0;
                // CREATE_NEW refuses to open a file that already exists, so an entry can never
                // overwrite another.
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW,
                             StandardOpenOption.WRITE)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        checkInterrupted();
                        entryWritten += read;
                        // Both limits are checked before the bytes are written. With maxTotal 100,
                        // written 95 and a 10-byte read, 95 > 90 stops extraction even if the
                        // entry's own size allows it.
                        if (entryWritten > entry.getSize() || written > maxTotal - read) {
                            throw new ArchiveException("bad_archive", "ZIP entry exceeded declared size");
                        }
                        crc.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                        written += read;
                        if (progress != null) progress.onProgress(written, maxTotal);
                    }
                }
                // Rechecked after writing, because the bytes on disk must be the ones the CRC
                // describes.
                if (entryWritten != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new ArchiveException("bad_archive", "ZIP entry CRC mismatch: " + relative);
                }
            }
            if (written != maxTotal) throw new ArchiveException("bad_archive", "Extracted size does not match server metadata");
        } catch (ZipException | EOFException invalidZip) {
            throw new ArchiveException("bad_archive", "Invalid ZIP payload", invalidZip);
        }
        return totalLicenseFiles;
    }

    /**
     * Maps one ZIP entry name to a path relative to staging: content/<folder>/..., license/<name>,
     * or an empty string for wrapper directories. Example: in wrapper mode 2,
     * iGO/content/map/a.dat becomes map/a.dat and returns content/map/a.dat. In mode 1,
     * iGO/content/map/a.dat is stripped to content/map/a.dat and returns the same.
     */
    private static String validateEntry(ZipEntry entry, int wrapperMode, int containerMode)
            throws IOException {
        String name = entry.getName();
        if (name == null || name.length() == 0 || name.length() > MAX_NAME_LENGTH || name.startsWith("/")) {
            throw new ArchiveException("bad_archive", "Unsafe ZIP path");
        }
        // A trailing slash marks a directory entry and is dropped, so every remaining segment must
        // pass simpleName. An empty segment from // is refused.
        String path = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (!simpleName(segment)) throw new ArchiveException("bad_archive", "Unsafe ZIP path: " + name);
        }
        // Only stored and deflated entries can be read back, matching the central directory check.
        if (!entry.isDirectory() && entry.getMethod() != ZipEntry.STORED && entry.getMethod() != ZipEntry.DEFLATED) {
            throw new ArchiveException("bad_archive", "Unsupported ZIP compression");
        }

        // Mode 1 removes one leading folder, which must be content or iGO, and a bare wrapper must
        // be a directory.
        if (wrapperMode == 1) {
            if (!segments[0].equals("content") && !segments[0].equals("iGO")) {
                throw new ArchiveException("bad_archive", "Unexpected archive wrapper");
            }
            if (segments.length == 1) {
                if (!entry.isDirectory()) throw new ArchiveException("bad_archive", "Archive wrapper is a file");
                return "";
            }
            path = path.substring(segments[0].length() + 1);
        } else if (wrapperMode == 2) {
            if (!segments[0].equals("iGO") || segments.length > 1 && !segments[1].equals("content")) {
                throw new ArchiveException("bad_archive", "Expected iGO/content archive wrapper");
            }
            if (segments.length <= 2) {
                if (!entry.isDirectory()) throw new ArchiveException("bad_archive", "Archive wrapper is a file");
                return "";
            }
            path = path.substring("iGO/content/".length());
        }
        // Container mode 0 forbids a content/ prefix once the wrapper is removed, mode 1 requires
        // it, and -1 accepts both.
        boolean contentLayout = path.equals("content") || path.startsWith("content/");
        // The layout must match the roots the server allows.
        if (containerMode == 0 && contentLayout || containerMode == 1 && !contentLayout) {
            throw new ArchiveException("bad_archive",
                    "ZIP layout does not match server allowed_roots");
        }
        if (path.equals("content")) {
            if (entry.isDirectory()) return "";
            throw new ArchiveException("bad_archive", "Unexpected content root file");
        }
        // Removing the optional content/ prefix makes both layouts look alike. Example:
        // content/license/k.lyc and license/k.lyc both become license/k.lyc.
        if (path.startsWith("content/")) path = path.substring("content/".length());
        segments = path.split("/", -1);
        // Licence entries are the license directory itself or files directly inside it, and they
        // are returned without a content/ prefix.
        if (segments[0].equals("license")) {
            if (segments.length == 1 && entry.isDirectory()) return "license";
            if (segments.length == 2 && !entry.isDirectory()) return path;
            throw new ArchiveException("bad_archive", "License folder may contain only direct files");
        }
        if (!CONTENT_DIRS.contains(segments[0])) {
            throw new ArchiveException("bad_archive", "Unexpected archive root folder: " + segments[0]);
        }
        // A top-level name such as map must be a directory, since it is replaced as a whole
        // folder.
        if (segments.length == 1 && !entry.isDirectory()) {
            throw new ArchiveException("bad_archive", "Map root is a file");
        }
        return "content/" + path;
    }

    /**
     * Reads an entry to its end, updating a CRC and optionally copying bytes and reporting
     * progress offset by baseDone. It fails once more bytes arrive than the declared size, or if
     * the final count or CRC differs.
     */
    private static void verifyEntry(ZipFile zip, ZipEntry entry, OutputStream out,
                                    Progress progress, long baseDone, long total) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[131072];
        long entryRead = 0;
        try (InputStream in = zip.getInputStream(entry)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                checkInterrupted();
                entryRead += read;
                if (entryRead > entry.getSize()) {
                    throw new ArchiveException("bad_archive", "ZIP entry exceeds declared size");
                }
                crc.update(buffer, 0, read);
                if (out != null) out.write(buffer, 0, read);
                if (progress != null) progress.onProgress(baseDone + entryRead, total);
            }
        }
        if (entryRead != entry.getSize() || crc.getValue() != entry.getCrc()) {
            throw new ArchiveException("bad_archive", "ZIP entry CRC mismatch");
        }
    }

    /** Validate the ZIP central directory before ZipFile materializes its index. */
    private static void inspectCentralDirectory(File archive) throws IOException {
        // Reads the central directory with plain file access, so counts, sizes and flags are
        // checked before ZipFile reads the file.
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r")) {
            long fileLength = raf.length();
            if (fileLength < 22L) throw new ArchiveException("bad_archive", "Truncated ZIP archive");
            long eocd = -1L;
            // The end record is at least 22 bytes long, and its comment can add up to 65,535 more,
            // so the search scans backward across that window only.
            long firstCandidate = fileLength - 22L;
            long lastCandidate = Math.max(0L, fileLength - (65_535L + 22L));
            for (long candidate = firstCandidate; candidate >= lastCandidate; candidate--) {
                raf.seek(candidate);
                if (readUnsignedIntLe(raf) == 0x06054b50L) {
                    raf.seek(candidate + 20L);
                    int commentLength = readUnsignedShortLe(raf);
                    // A signature match alone is not enough: its comment length must reach exactly
                    // the end of file. In a 1,000-byte file with no comment, the candidate at 978
                    // passes because 978 + 22 + 0 = 1,000.
                    if (candidate + 22L + commentLength == fileLength) { eocd = candidate; break; }
                }
            }
            if (eocd < 0L) throw new ArchiveException("bad_archive", "ZIP end record not found");
            raf.seek(eocd + 4L);
            // Both the disk number and the disk holding the directory must be zero.
            if (readUnsignedShortLe(raf) != 0 || readUnsignedShortLe(raf) != 0) {
                throw new ArchiveException("bad_archive", "Split ZIP is unsupported");
            }
            long diskEntries = readUnsignedShortLe(raf);
            long entryCount = readUnsignedShortLe(raf);
            long directorySize = readUnsignedIntLe(raf);
            long directoryOffset = readUnsignedIntLe(raf);
            if (diskEntries != entryCount) throw new ArchiveException("bad_archive", "Split ZIP is unsupported");

            // A field at its maximum value means the real count, size or offset lives in the ZIP64
            // end record, which is found through the 20-byte locator just before the end record.
            if (entryCount == 0xffffL || directorySize == 0xffffffffL || directoryOffset == 0xffffffffL) {
                if (eocd < 20L) throw new ArchiveException("bad_archive", "ZIP64 locator missing");
                raf.seek(eocd - 20L);
                if (readUnsignedIntLe(raf) != 0x07064b50L || readUnsignedIntLe(raf) != 0L) {
                    throw new ArchiveException("bad_archive", "Invalid ZIP64 locator");
                }
                long zip64Offset = readUnsignedLongLe(raf);
                // The locator must report exactly one disk, and the ZIP64 record must start at
                // least 56 bytes, its fixed part, before the end record.
                if (readUnsignedIntLe(raf) != 1L || zip64Offset > eocd - 56L) {
                    throw new ArchiveException("bad_archive", "Split or invalid ZIP64 archive");
                }
                raf.seek(zip64Offset);
                if (readUnsignedIntLe(raf) != 0x06064b50L || readUnsignedLongLe(raf) < 44L) {
                    throw new ArchiveException("bad_archive", "Invalid ZIP64 end record");
                }
                // Skips the two version fields; the disk numbers that follow must both be zero.
                readUnsignedShortLe(raf); readUnsignedShortLe(raf);
                if (readUnsignedIntLe(raf) != 0L || readUnsignedIntLe(raf) != 0L) {
                    throw new ArchiveException("bad_archive", "Split ZIP64 is unsupported");
                }
                long diskEntries64 = readUnsignedLongLe(raf);
                entryCount = readUnsignedLongLe(raf);
                directorySize = readUnsignedLongLe(raf);
                directoryOffset = readUnsignedLongLe(raf);
                if (diskEntries64 != entryCount) {
                    throw new ArchiveException("bad_archive", "Split ZIP64 is unsupported");
                }
                // From here the ZIP64 record marks the end of the directory, so the directory must
                // finish before it.
                eocd = zip64Offset;
            }
            // The directory must lie wholly between its offset and the end record and stay within
            // the entry and 16 MiB limits.
            if (entryCount == 0L || entryCount > MAX_ENTRIES
                    || directorySize > MAX_CENTRAL_DIRECTORY_BYTES
                    || directoryOffset > eocd || directorySize > eocd - directoryOffset) {
                throw new ArchiveException("bad_archive", "Invalid ZIP central directory");
            }
            raf.seek(directoryOffset);
            for (long i = 0; i < entryCount; i++) {
                long position = raf.getFilePointer();
                // Each record needs its 46-byte fixed header inside the declared directory,
                // followed by the central header signature.
                if (position > directoryOffset + directorySize - 46L
                        || readUnsignedIntLe(raf) != 0x02014b50L) {
                    throw new ArchiveException("bad_archive", "Invalid ZIP central record");
                }
                int madeBy = readUnsignedShortLe(raf); readUnsignedShortLe(raf);
                int generalFlag = readUnsignedShortLe(raf);
                int method = readUnsignedShortLe(raf);
                // Any of these flag bits causes rejection as encryption, before the method check.
                if ((generalFlag & 0x2041) != 0) {
                    throw new ArchiveException("bad_archive", "Encrypted ZIP is unsupported");
                }
                if (method != ZipEntry.STORED && method != ZipEntry.DEFLATED) {
                    throw new ArchiveException("bad_archive", "Unsupported ZIP compression");
                }
                // Jumps to the name, extra and comment lengths, then reads the start disk, skips
                // internal attributes, and reads external attributes.
                raf.seek(position + 28L);
                int nameLength = readUnsignedShortLe(raf);
                int extraLength = readUnsignedShortLe(raf);
                int commentLength = readUnsignedShortLe(raf);
                int diskStart = readUnsignedShortLe(raf); readUnsignedShortLe(raf);
                long externalAttributes = readUnsignedIntLe(raf);
                int mode = (int) ((externalAttributes >>> 16) & 0xf000L);
                int createdBy = madeBy >>> 8;
                // For creator hosts 3 and 19, the high half of the external attributes carries a
                // file type. Only none, regular (0x8000) or directory (0x4000) is accepted, which
                // excludes symbolic links and device files.
                if ((createdBy == 3 || createdBy == 19) && mode != 0 && mode != 0x8000 && mode != 0x4000) {
                    throw new ArchiveException("bad_archive", "Symlink or special file in map archive");
                }
                if (diskStart != 0) throw new ArchiveException("bad_archive", "Split ZIP entry is unsupported");
                // The variable-length fields must also fit; the loop then jumps to the next
                // record.
                long next = position + 46L + nameLength + extraLength + commentLength;
                if (next > directoryOffset + directorySize) {
                    throw new ArchiveException("bad_archive", "Invalid ZIP record length");
                }
                raf.seek(next);
            }
            // The records must fill the declared directory exactly, with no bytes left over.
            if (raf.getFilePointer() != directoryOffset + directorySize) {
                throw new ArchiveException("bad_archive", "Unexpected ZIP central data");
            }
        }
    }

    /**
     * Little-endian: bytes 0x50 and 0x4b give 0x4b50.
     */
    private static int readUnsignedShortLe(RandomAccessFile raf) throws IOException {
        return raf.readUnsignedByte() | (raf.readUnsignedByte() << 8);
    }

    private static long readUnsignedIntLe(RandomAccessFile raf) throws IOException {
        return (long) readUnsignedShortLe(raf) | ((long) readUnsignedShortLe(raf) << 16);
    }

    /**
     * Two little-endian halves form the value. A set top bit is refused so that the result stays a
     * non-negative long.
     */
    private static long readUnsignedLongLe(RandomAccessFile raf) throws IOException {
        long low = readUnsignedIntLe(raf);
        long high = readUnsignedIntLe(raf);
        if ((high & 0x80000000L) != 0) {
            throw new ArchiveException("bad_archive", "Unsupported unsigned ZIP64 size");
        }
        return low | (high << 32);
    }

    /**
     * Hashes the whole file in 128 KiB chunks and checks the thread's interrupt flag between
     * reads. A mismatch carries the actual digest in lower-case hex.
     */
    private static void verifySha256(File archive, String expected) throws IOException {
        if (expected == null || !expected.matches("[0-9a-fA-F]{64}")) {
            throw new ArchiveException("bad_archive", "Invalid expected SHA-256");
        }
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        byte[] buffer = new byte[131072];
        try (InputStream in = Files.newInputStream(archive.toPath())) {
            int read;
            while ((read = in.read(buffer)) != -1) { checkInterrupted(); digest.update(buffer, 0, read); }
        }
        StringBuilder actual = new StringBuilder(64);
        // Each byte is masked to 0–255 and printed as two lower-case hex digits, giving 64
        // characters.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The expected value may use either case, since the comparison ignores case.
        if (!actual.toString().equalsIgnoreCase(expected)) {
            throw new ArchiveException("sha_mismatch", "Map archive SHA-256 mismatch", null, actual.toString());
        }
    }

    /**
     * Every move in install and recovery goes through this one method.
     */
    private static void move(Path source, Path destination) throws IOException {
        MapFix.move(source, destination);
    }

    /**
     * Deletes files first and each folder after its contents. A missing root is a no-op, and links
     * are removed themselves rather than followed.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!exists(root)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path); return FileVisitResult.CONTINUE;
            }
            // An error while listing a folder propagates instead of leaving it half deleted
            // without notice.
            @Override public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException {
                if (exc != null) throw exc;
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Only reads the interrupt flag, without clearing it, so the caller can still see it after
     * this exception.
     */
    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Map update was interrupted");
    }

    /**
     * Keeps the first failure as the one thrown and attaches later ones as suppressed.
     */
    private static IOException combine(IOException primary, IOException secondary) {
        if (primary == null) return secondary;
        primary.addSuppressed(secondary);
        return primary;
    }

    /**
     * One planned step. source is relative to staging and empty for a removal. target and
     * oldTarget are relative to iGO, tree marks a content folder, and hadOld records whether
     * something was there to back up.
     */
    private static final class Operation {
        final String source;
        final String target;
        final String oldTarget;
        final boolean tree;
        final boolean hadOld;
        /**
         * Used for licence files and removals, where the existing spelling already equals target.
         */
        Operation(String source, String target, boolean tree, boolean hadOld) {
            this(source, target, target, tree, hadOld);
        }
        Operation(String source, String target, String oldTarget, boolean tree, boolean hadOld) {
            this.source = source;
            this.target = target;
            this.oldTarget = oldTarget;
            this.tree = tree;
            this.hadOld = hadOld;
        }
        /**
         * The key names match exactly what readOperations reads; hadOld is stored under the key
         * old.
         */
        void write(Properties properties, int index) {
            String key = "op." + index + ".";
            properties.setProperty(key + "source", source);
            properties.setProperty(key + "target", target);
            properties.setProperty(key + "oldTarget", oldTarget);
            properties.setProperty(key + "tree", String.valueOf(tree));
            properties.setProperty(key + "old", String.valueOf(hadOld));
        }
    }
}
