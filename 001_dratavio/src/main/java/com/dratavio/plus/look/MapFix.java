/*
 * Moves a file or folder to a new place during updates, first by one atomic rename and, when that
 * is refused, by moving each file into a sibling staging path whose name ends with a marker, then
 * renaming that staging path into place. A failed file-by-file move is rolled back by giveBack,
 * and the refusal is kept in shared static fields so that error text built within FRESH_MS can
 * name the folder. After a restart, heal scans a root for marked leftovers: parts of backups are
 * put back, new items are deleted, and ways back from a backup are finished when nothing still
 * holds the item. The remaining public methods turn failures and state objects into text or facts
 * for the user. Static test switches force refusals or kill the process in the middle of a
 * transfer.
 */
package com.dratavio.plus.look;

import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Moves map folders during updates. When the system refuses to rename a
 *  folder, the move is done file by file through a marked staging name, and
 *  such an unfinished move can be undone or finished after a process death. */
public final class MapFix {

    private static final String TAG = "DrataVioMapFix";

    /**
     * Prefixes of temporary folder names; heal looks only at top-level BACKUP folders, while shown
     * and suffix look for either prefix anywhere in a path.
     */
    private static final String STAGE = ".dratavio-map-stage-";
    private static final String BACKUP = ".dratavio-map-backup-";
    /**
     * Suffixes appended to the destination name to form the staging path, so heal can tell what
     * kind of move was left unfinished; e.g. moving into a backup folder stages at
     * ".../maps.dratavio-part".
     */
    private static final String S_OLD = ".dratavio-part";
    private static final String S_BACK = ".dratavio-back";
    private static final String S_NEW = ".dratavio-new";

    /**
     * Links are checked and moved as links themselves and are never followed.
     */
    private static final LinkOption[] NO_FOLLOW = {LinkOption.NOFOLLOW_LINKS};
    /**
     * Kinds for which general asks the reporter class for localized text; any other kind keeps its
     * details unchanged.
     */
    private static final Set<String> FILE_CODES = new HashSet<>(Arrays.asList(
            "extract_failed", "cleanup_failed", "state_write", "bad_archive",
            "sha_mismatch", "archive_size_mismatch", "download_size_mismatch",
            "roadblocks_locked", "no_write_access", "storage_unavailable",
            "unsafe_path", "forbidden_path"));

    private MapFix() {
    }

    /** Thrown when a folder could not be moved, even file by file. */
    public static final class Refused extends IOException {
        /** readable name of the folder shown to the user */
        public final String folder;

        /**
         * The folder is kept apart from the message so the UI can name it, while the message
         * carries the diagnostic codes.
         */
        Refused(String message, String folder, Throwable cause) {
            super(message, cause);
            this.folder = folder;
        }
    }

    /** How long a refusal stays fresh enough to replace the shown error text. */
    private static final long FRESH_MS = 10 * 60 * 1000L;

    /** the latest refusal */
    private static volatile Refused lastRefused;
    /** when it happened, by SystemClock.elapsedRealtime() */
    private static volatile long lastRefusedAt;

    /** test switch: refuses renaming whole folders */
    static volatile boolean trialNoRename;
    /** test switch: refuses renaming single files, so they are copied */
    static volatile boolean trialNoFileRename;
    /** test switch: kills the process after this many transferred files; 0 means never */
    static volatile int trialDieAfter;
    /**
     * Counts files moved or copied across all moves in this process; only tick reads it, comparing
     * it with trialDieAfter, and nothing shown here resets it.
     */
    private static int transferred;

    /** Test switch: records a refusal for the given folder, or clears it. */
    static void trialRefused(String folder) {
        // A null folder clears the refusal, but the time is still updated.
        lastRefused = folder != null ? new Refused("trial", folder, null) : null;
        lastRefusedAt = SystemClock.elapsedRealtime();
    }

    /** Moves a file or folder; if the atomic rename is refused, or a staged
     *  move is already there, it goes file by file through the staging name. */
    public static void move(Path from, Path to) throws IOException {
        // An existing destination is never overwritten or merged.
        if (present(to)) {
            throw new IOException("Update rename destination already exists");
        }
        // Example: moving to base/content/maps with neither path inside a backup folder gives
        // base/content/maps.dratavio-new.
        Path staged = to.resolveSibling(to.getFileName() + suffix(from, to));
        // A staging path that is already there means an earlier file-by-file move was interrupted;
        // going straight to slow resumes it, because existing staged folders are reused and
        // existing staged files are replaced.
        boolean wantsFileByFile = present(staged);
        IOException tried = null;
        if (!wantsFileByFile) {
            try {
                // The trial switch refuses only folders, so single files still rename normally.
                if (trialNoRename && Files.isDirectory(from, NO_FOLLOW)) {
                    throw new IOException("trial: rename refused");
                }
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (NoSuchFileException gone) {
                throw gone;
            } catch (IOException whyNot) {
                tried = whyNot;
            }
        }
        // tried is null when the rename was skipped; brief and errno then print "-".
        slow(from, to, staged, tried);
    }

    /** Marker for the staging name: a part of a backup, a way back from a
     *  backup, or a new item. */
    private static String suffix(Path from, Path to) {
        // The destination is checked first, so a move from one backup path to another still counts
        // as a part of a backup.
        if (under(to, BACKUP)) {
            return S_OLD;
        }
        if (under(from, BACKUP)) {
            return S_BACK;
        }
        return S_NEW;
    }

    /**
     * Every name element of the path is checked with startsWith, not only the last one.
     */
    private static boolean under(Path inside, String marker) {
        for (Path each : inside) {
            if (each.toString().startsWith(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters: all files go into part, the emptied source is removed, and only then does
     * one atomic rename put part at to, so until that last step to is absent and the marker on
     * part tells heal what was left.
     */
    private static void slow(final Path from, final Path to, final Path part, IOException tried)
            throws IOException {
        if (!present(from)) {
            throw new NoSuchFileException(from.toString());
        }
        Log.w(TAG, "rename refused, going file by file: " + brief(tried));
        final boolean folder = Files.isDirectory(from, NO_FOLLOW);
        // counts and error codes of the single-file moves
        final Stats st = new Stats();
        // why putting things back failed, kept apart from the main cause
        IOException undo = null;
        try {
            if (folder) {
                Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a)
                            throws IOException {
                        alive();
                        // The relative path of each folder is mirrored under part; the root folder
                        // maps to part itself, and folders left by an interrupted run are reused.
                        Path target = part.resolve(from.relativize(dir).toString());
                        if (!present(target)) {
                            Files.createDirectories(target);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes a)
                            throws IOException {
                        alive();
                        // only plain files are moved; anything else stops the move
                        if (!a.isRegularFile()) {
                            throw new IOException("unexpected kind of file: " + file.getFileName());
                        }
                        // mayDrop is true so that, when the original cannot be deleted, the copy
                        // is removed and each file stays in one place only.
                        transfer(file, part.resolve(from.relativize(file).toString()), st, true);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException e)
                            throws IOException {
                        // Rethrowing aborts the walk instead of skipping the unreadable entry.
                        throw e;
                    }
                });
                // Every file has left the source by now, so only empty folders should remain;
                // removeEmptyTree fails if any file appeared meanwhile.
                removeEmptyTree(from);
            } else {
                transfer(from, part, st, true);
            }
            // Marks that every file is in part and only the final rename remains, so the refusal
            // message adds that rename's error code.
            st.last = true;
            Files.move(part, to, StandardCopyOption.ATOMIC_MOVE);
            Log.i(TAG, "done file by file: " + st);
        } catch (IOException whyNot) {
            // put what was already moved back where it came from; the interrupt flag is set
            // aside meanwhile and restored afterwards, so the put-back runs to the end
            boolean stopped = Thread.interrupted();
            try {
                // Rollback runs only when something was staged; a failure before part existed
                // leaves nothing to put back.
                if (present(part)) {
                    giveBack(part, from);
                }
            } catch (IOException e) {
                undo = e;
            } finally {
                if (stopped) {
                    Thread.currentThread().interrupt();
                }
            }
            // An interruption is rethrown unchanged, without being recorded as a refusal, only if
            // the rollback succeeded; a failed rollback turns it into a Refused carrying UNDO
            // FAILED.
            if (whyNot instanceof InterruptedIOException && undo == null) {
                throw whyNot;
            }
            // the message keeps to names, codes and counts
            Refused refused = new Refused("refused " + shown(from, to, true) + "; dir " + errno(tried)
                    + "; file " + (st.moveErr.isEmpty() ? "-" : st.moveErr)
                    + "; del " + (st.delErr.isEmpty() ? "-" : st.delErr)
                    + "; st " + stat(from) + " in " + stat(from.getParent())
                    + " to " + stat(to.getParent())
                    + "; m" + st.moved + " c" + st.copied
                    + (st.last ? "; last name " + errno(whyNot) : "")
                    + (undo == null ? "" : "; UNDO FAILED " + errno(undo)),
                    shown(from, to, false), whyNot);
            if (undo != null) {
                refused.addSuppressed(undo);
            }
            // Recorded before throwing, so general and details can show refusedText for the next
            // FRESH_MS.
            lastRefused = refused;
            lastRefusedAt = SystemClock.elapsedRealtime();
            throw refused;
        }
    }

    /** Moves one file: by rename where possible, else by copying, checking the
     *  size and deleting the original. */
    private static void transfer(Path from, Path to, Stats st, boolean mayDrop) throws IOException {
        // An existing target, such as a file left by an interrupted run, is replaced.
        if (present(to)) {
            Files.delete(to);
        }
        // copyOnly lives in the Stats of one move: after the first refused rename, every later
        // file of that move is copied without trying to rename it again.
        if (trialNoFileRename && !st.copyOnly) {
            st.copyOnly = true;
            st.moveErr = "TRIAL";
        }
        if (!st.copyOnly) {
            try {
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                st.moved++;
                tick();
                return;
            } catch (IOException refused) {
                st.copyOnly = true;
                st.moveErr = errno(refused);
            }
        }
        copy(from, to);
        // Only the sizes are compared; the content is not checked.
        if (Files.size(from) != Files.size(to)) {
            quietDelete(to);
            throw new IOException("the copy has another size: " + from.getFileName());
        }
        try {
            Files.delete(from);
        } catch (IOException refused) {
            // the original stays, so the copy is dropped when allowed
            if (mayDrop) {
                quietDelete(to);
            }
            st.delErr = errno(refused);
            throw refused;
        }
        // The path is checked again after deleting, and a file that is still there counts as
        // "noeffect".
        if (present(from)) {
            if (mayDrop) {
                quietDelete(to);
            }
            st.delErr = "noeffect";
            throw new IOException("delete had no effect: " + from.getFileName());
        }
        st.copied++;
        tick();
    }

    /** Test switch: kills the process in the middle of a transfer, like a power cut. */
    private static void tick() {
        // Zero disables the switch; e.g. with 3 the process is killed right after the third
        // transferred file, counted across all moves.
        if (trialDieAfter > 0 && ++transferred >= trialDieAfter) {
            Log.w(TAG, "trial: process stopped in the middle of the transfer");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Copies with a 1 MiB buffer, stopping on interruption; a partial copy is
     *  deleted when the copy fails. */
    private static void copy(Path from, Path to) throws IOException {
        // 1 << 20 is 1,048,576 bytes, allocated anew for each copied file.
        byte[] buf = new byte[1 << 20];
        try (InputStream in = Files.newInputStream(from);
             OutputStream out = Files.newOutputStream(to, StandardOpenOption.CREATE_NEW,
                     StandardOpenOption.WRITE)) {
            int got;
            // read returns -1 at the end of the file; alive is checked for each chunk, so an
            // interrupted thread stops within one MiB.
            while ((got = in.read(buf)) > 0) {
                alive();
                out.write(buf, 0, got);
            }
        } catch (IOException failed) {
            quietDelete(to);
            throw failed;
        }
    }

    /**
     * Deletes folders bottom-up after their contents are visited; any file found is an error, so
     * nothing that was left unmoved is deleted.
     */
    private static void removeEmptyTree(Path dir) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
                throw new IOException("a file stayed in the old folder: " + file.getFileName());
            }

            @Override
            public FileVisitResult postVisitDirectory(Path folder, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(folder);
                return FileVisitResult.CONTINUE;
            }
        });
        // The folder is checked again after the walk, and one that still stays counts as a
        // failure.
        if (present(dir)) {
            throw new IOException("the emptied old folder stays: " + dir.getFileName());
        }
    }

    /** Puts a staged part back file by file to where it was taken from; items
     *  already present at the origin win and the staged ones are deleted. */
    private static void giveBack(final Path part, final Path from) throws IOException {
        // A fresh Stats means the put-back tries renames again even if the forward move had fallen
        // back to copying.
        final Stats st = new Stats();
        if (Files.isDirectory(part, NO_FOLLOW)) {
            Files.walkFileTree(part, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes a)
                        throws IOException {
                    Path target = from.resolve(part.relativize(file).toString());
                    // The item already at the origin wins, and the staged one is deleted.
                    if (present(target)) {
                        Files.delete(file);
                    } else {
                        // Parent folders are recreated because a failed final rename comes after
                        // removeEmptyTree has deleted the source folders.
                        Files.createDirectories(target.getParent());
                        transfer(file, target, st, false);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path folder, IOException e)
                        throws IOException {
                    if (e != null) {
                        throw e;
                    }
                    // Empty folders are recreated at the origin too, so the structure comes back
                    // before the staged folder is deleted; part itself comes last, and its target
                    // is from.
                    Path target = from.resolve(part.relativize(folder).toString());
                    if (!present(target)) {
                        Files.createDirectories(target);
                    }
                    Files.delete(folder);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else if (present(from)) {
            Files.delete(part);
        } else {
            transfer(part, from, st, false);
        }
        Log.i(TAG, "put back: " + st);
    }

    /** Undoes or finishes the moves left unfinished under the given root. */
    public static void heal(File root) throws IOException {
        // A null root, a missing root or a root that is not a folder leaves nothing to heal.
        if (root == null) {
            return;
        }
        Path base = root.toPath();
        if (!Files.isDirectory(base, NO_FOLLOW)) {
            return;
        }
        // The backup folders are collected first, because the way-back step below checks each of
        // them.
        List<Path> stages = new ArrayList<>();
        try (DirectoryStream<Path> several = Files.newDirectoryStream(base)) {
            for (Path one : several) {
                if (one.getFileName().toString().startsWith(BACKUP)
                        && Files.isDirectory(one, NO_FOLLOW)) {
                    stages.add(one);
                }
            }
        }
        for (Path stage : stages) {
            // Example: base/.dratavio-map-backup-x/content/maps.dratavio-part is put back at
            // base/content/maps.
            for (Path got : marked(stage, S_OLD, 8)) {
                Path from = base.resolve(stage.relativize(strip(got, S_OLD)).toString());
                Log.w(TAG, "unfinished backup of " + from.getFileName() + ": putting it back");
                giveBack(got, from);
            }
        }
        // unfinished new items are removed, unfinished ways back are finished
        for (String kept : new String[] {"content", "license", "save"}) {
            Path dir = child(base, kept);
            if (dir == null) {
                continue;
            }
            for (Path got : marked(dir, S_NEW, 8)) {
                Log.w(TAG, "unfinished new item " + got.getFileName() + ": removed");
                deleteTree(got);
            }
            for (Path got : marked(dir, S_BACK, 8)) {
                Path back = strip(got, S_BACK);
                boolean held = false;
                // finish only if no backup still holds the item and its place is free
                for (Path stage : stages) {
                    // An item is held if any backup folder has something at its relative path;
                    // e.g. back base/content/maps is checked as stage/content/maps in each backup.
                    held |= present(stage.resolve(base.relativize(back).toString()));
                }
                if (held || present(back)) {
                    continue;
                }
                Log.w(TAG, "finishing the way back of " + back.getFileName());
                // A failed rename is thrown and stops heal for all remaining items.
                Files.move(got, back, StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }

    /** Files and folders whose names end with the marker, up to the given
     *  depth; a marked folder is not entered. */
    private static List<Path> marked(Path dir, final String word, final int depth)
            throws IOException {
        // dir itself is depth 0; entries at the deepest level arrive at visitFile even when they
        // are folders, so a marked folder there is still found.
        final List<Path> bag = new ArrayList<>();
        // An empty option set means links are not followed.
        Files.walkFileTree(dir, new HashSet<>(), depth,
                new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path found, BasicFileAttributes a) {
                        if (found.getFileName().toString().endsWith(word)) {
                            bag.add(found);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path found, BasicFileAttributes a) {
                        if (found.getFileName().toString().endsWith(word)) {
                            bag.add(found);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path found, IOException e) {
                        return FileVisitResult.CONTINUE;
                    }
                });
        return bag;
    }

    /**
     * Assumes the name ends with word, which holds for every path that marked returns.
     */
    private static Path strip(Path of, String word) {
        String name = of.getFileName().toString();
        return of.resolveSibling(name.substring(0, name.length() - word.length()));
    }

    /**
     * Returns the first folder whose name matches case-insensitively, in the order the directory
     * lists them, or null.
     */
    private static Path child(Path parent, String name) throws IOException {
        try (DirectoryStream<Path> all = Files.newDirectoryStream(parent)) {
            for (Path it : all) {
                if (it.getFileName().toString().equalsIgnoreCase(name)
                        && Files.isDirectory(it, NO_FOLLOW)) {
                    return it;
                }
            }
        }
        return null;
    }

    /** Deletes a file or a whole folder tree, if present. */
    private static void deleteTree(Path dir) throws IOException {
        if (!present(dir)) {
            return;
        }
        if (!Files.isDirectory(dir, NO_FOLLOW)) {
            Files.delete(dir);
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path folder, IOException e)
                    throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(folder);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * With NO_FOLLOW a dangling link still counts as present.
     */
    private static boolean present(Path path) {
        return Files.exists(path, NO_FOLLOW);
    }

    private static void quietDelete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * The interrupt flag is read without being cleared, so callers further up still see it.
     */
    private static void alive() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }

    /**
     * Example: an IOException with message "/a/b: Permission denied" gives "IOException Permission
     * denied", because a slash comes before the last ": ".
     */
    private static String brief(Throwable error) {
        if (error == null) {
            return "-";
        }
        String msg = error.getMessage();
        if (msg == null) {
            msg = "";
        }
        // drop a leading path before the last ": " and cut long messages
        int at = msg.lastIndexOf(": ");
        if (at >= 0 && msg.indexOf('/') >= 0 && msg.indexOf('/') < at) {
            msg = msg.substring(at + 2);
        }
        if (msg.length() > 60) {
            msg = msg.substring(0, 60);
        }
        return error.getClass().getSimpleName() + (msg.isEmpty() ? "" : " " + msg);
    }

    /** Short error code by exception type or message text. */
    private static String errno(Throwable error) {
        if (error == null) {
            return "-";
        }
        // Exception types are checked before the message text; String.valueOf turns a null message
        // into "null", which matches no text below.
        String msg = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
        if (error instanceof AccessDeniedException) {
            return "EACCES";
        }
        if (error instanceof AtomicMoveNotSupportedException) {
            return "EXDEV";
        }
        if (error instanceof DirectoryNotEmptyException) {
            return "ENOTEMPTY";
        }
        if (error instanceof NoSuchFileException) {
            return "ENOENT";
        }
        if (msg.contains("not permitted")) {
            return "EPERM";
        }
        if (msg.contains("permission denied")) {
            return "EACCES";
        }
        if (msg.contains("cross-device")) {
            return "EXDEV";
        }
        if (msg.contains("read-only")) {
            return "EROFS";
        }
        if (msg.contains("no space")) {
            return "ENOSPC";
        }
        if (msg.contains("not empty")) {
            return "ENOTEMPTY";
        }
        if (msg.contains("busy")) {
            return "EBUSY";
        }
        if (msg.contains("no such file")) {
            return "ENOENT";
        }
        // The trial refusal "trial: rename refused" becomes TRIAL.
        if (msg.startsWith("trial")) {
            return "TRIAL";
        }
        return error.getClass().getSimpleName();
    }

    /** uid:gid:mode of a path, or "?" when it cannot be read. */
    private static String stat(Path of) {
        try {
            StructStat s = Os.stat(of.toString());
            // Masking with 07777 keeps only the permission bits; e.g. a folder with mode 040771
            // shows "771". Os.stat reports failures with its own exception, which is caught here
            // as well.
            return s.st_uid + ":" + s.st_gid + ":" + Integer.toOctalString(s.st_mode & 07777);
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** Readable name of the moved item without the temporary backup or stage
     *  folder: the full relative path, or only the top folder and its first child. */
    private static String shown(Path from, Path to, boolean full) {
        // The item is the destination when the source lies inside a temporary folder, else the
        // source; to is then pointed at the other path, which is the one searched for the
        // temporary folder.
        try {
            Path item = under(from, BACKUP) || under(from, STAGE) ? to : from;
            if (item != from) {
                to = from;
            }
            Path dir = to;
            while (dir != null && !dir.getFileName().toString().startsWith(BACKUP)
                    && !dir.getFileName().toString().startsWith(STAGE)) {
                dir = dir.getParent();
            }
            Path base = dir == null ? null : dir.getParent();
            // Without a temporary folder, or when the item lies outside the folder above it, only
            // the item's own name is shown.
            if (base == null || !item.startsWith(base)) {
                return String.valueOf(item.getFileName());
            }
            Path rest = base.relativize(item);
            if (full) {
                return rest.toString().replace(File.separatorChar, '/');
            }
            // Example: item base/content/maps gives "content/maps" in full, else the name of base
            // followed by "/content".
            return base.getFileName() + (rest.getNameCount() > 1 ? "/" + rest.getName(0) : "");
        } catch (RuntimeException ignored) {
            return String.valueOf(from.getFileName());
        }
    }

    /** The last refusal, not older than FRESH_MS, or null. */
    private static Refused fresh() {
        // The field is read once, so the null check and the returned value see the same refusal.
        Refused seen = lastRefused;
        if (seen == null || SystemClock.elapsedRealtime() - lastRefusedAt > FRESH_MS) {
            return null;
        }
        return seen;
    }

    /**
     * The same message in four languages, each with the folder name, is passed to HomeChoice.tr.
     */
    static String refusedText(Context context, String folder) {
        return HomeChoice.tr(context,
                "Android не разрешил заменить старые файлы в папке «" + folder
                + "».\n\nНажмите «Помощь» — мы подскажем, что сделать.",
                "Android не дозволив замінити старі файли в папці «" + folder
                + "».\n\nНатисніть «Допомога» — ми підкажемо, що зробити.",
                "Android nie pozwolił zastąpić starych plików w folderze „" + folder
                + "”.\n\nWybierz „Pomoc” — podpowiemy, co zrobić.",
                "Android did not allow the old files in the folder “" + folder
                + "” to be replaced.\n\nTap Help and we will tell you what to do.");
    }

    /**
     * Collected per call of slow or giveBack; last is set only once all files are staged.
     */
    private static final class Stats {
        int moved;
        int copied;
        boolean copyOnly;
        boolean last;
        String moveErr = "";
        String delErr = "";

        @Override
        public String toString() {
            return "moved " + moved + ", copied " + copied
                    + (moveErr.isEmpty() ? "" : ", file move " + moveErr)
                    + (delErr.isEmpty() ? "" : ", delete " + delErr);
        }
    }
    /**
     * Follows at most eight causes and reports true only for an IOException whose message is
     * exactly "cancelled" and whose top stack frame is a method named confirmFilesClosed.
     */
    public static boolean cancelled(Throwable failure) {
        for (int i = 0; failure != null && i < 8; i++, failure = failure.getCause()) {
            if (!(failure instanceof IOException)) continue;
            if (!"cancelled".equals(failure.getMessage())) continue;
            StackTraceElement[] trace = failure.getStackTrace();
            if (trace != null && trace.length > 0
                    && "confirmFilesClosed".equals(trace[0].getMethodName())) {
                return true;
            }
        }
        return false;
    }

    public static String general(Context context, String kind, String details, String raw) {
        try {
            // Details that differ from raw are returned as they are; only unchanged raw text is
            // replaced below.
            if (details == null || !details.equals(raw)) {
                return details;
            }
            if ("extract_failed".equals(kind)) {
                Refused refused = fresh();
                if (refused != null) {
                    return refusedText(context, refused.folder);
                }
            }
            if (kind == null || !FILE_CODES.contains(kind)) {
                return details;
            }
            // The reporter class is loaded by name and its static localizedDetails is called with
            // a null JSON object; any failure, a non-string or an empty result keeps details.
            Class<?> reporter = Class.forName("com.dratavio.plus.ui.FailureReporter", true,
                    context.getClassLoader());
            Object text = reporter.getMethod("localizedDetails", Context.class, String.class,
                    JSONObject.class).invoke(null, context, kind, null);
            if (text instanceof String && !((String) text).isEmpty()) {
                return (String) text;
            }
        } catch (Throwable ignored) {
        }
        return details;
    }

    /**
     * Returns state only when it shows a space shortage, otherwise null; an unexpected error
     * returns state.
     */
    public static JSONObject facts(String kind, JSONObject state) {
        if (state == null) {
            return null;
        }
        try {
            String code = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
            if (code.equals("no_space") || code.equals("space_required")) {
                return state;
            }
            // Missing keys give -1 and skip the check; e.g. required 500 and free 200 return
            // state.
            long required = state.optLong("required_bytes", -1L);
            long free = state.optLong("free_bytes", -1L);
            if (required >= 0L && free >= 0L && free < required) {
                return state;
            }
            // A missing sd_required gives -1, which no non-negative sd_free is below, so the check
            // fails.
            if ("sd".equals(state.optString("storage"))
                    && state.optLong("sd_free", -1L) >= 0L
                    && state.optLong("sd_free") < state.optLong("sd_required", -1L)) {
                return state;
            }
            return null;
        } catch (Throwable ignored) {
        }
        return state;
    }

    public static String details(Context context, String kind, String text) {
        try {
            // Unlike general, the kind is trimmed and lower-cased here, and only extract_failed
            // with a fresh refusal changes the text.
            String code = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
            if ("extract_failed".equals(code)) {
                Refused refused = fresh();
                if (refused != null) return refusedText(context, refused.folder);
            }
        } catch (Throwable ignored) {
        }
        return text;
    }
}
