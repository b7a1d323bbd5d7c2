/*
 * Manages a fixed set of files under a resolved iGO folder: it lists profile settings files, reads
 * them with a size cap and a stability check, installs two validated icons, and publishes a KML
 * file while removing listed side files. Every path is resolved to its real path and must stay
 * under the root. Names are matched exactly first, then by a single case-insensitive match, and
 * ambiguity is rejected. All writes go through replaceManaged, which writes a temp file, verifies
 * it, rechecks the target, moves the temp over the target, verifies again and rolls back on
 * failure. All byte reads, writes, moves and deletes go through Ops.
 */
package com.dratavio.plus.kml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class KmlFileStore {
    /**
     * Size caps in bytes: 4 << 20 = 4,194,304 for settings reads, 1 << 20 for icons, 8 << 20 for
     * any managed file.
     */
    private static final int MAX_SETTINGS = 4 << 20, MAX_ICON = 1 << 20, MAX_MANAGED = 8 << 20;
    private static final String KML = "DLX_allow.kml", NORMAL = "DLX_allow_normal.bmp", MAP = "DLX_allow_map.bmp";
    /**
     * Deleted from the poi folder after each KML publish; a name that is absent is skipped.
     */
    private static final String[] CACHE = {"DLX_allow.kix", "DLX_allow.kns", "DLX_allow.kst", "DLX_allow.kix_checksum"};

    /**
     * Thin I/O layer used by every read, write, move and delete, and replaceable through the
     * package-private constructor.
     */
    static class Ops {
        byte[] read(Path p, int max) throws IOException {
            try (InputStream in = Files.newInputStream(p)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 8192));
                byte[] b = new byte[8192];
                for (int k; (k = in.read(b)) != -1; ) {
                    if (k == 0) continue;
                    // Written as size > max - k so the sum is never formed: with max 10, size 8
                    // and k 3, 8 > 7 throws, while a file of exactly max bytes passes.
                    if (out.size() > max - k) throw new IOException("Файл превышает допустимый размер: " + p);
                    out.write(b, 0, k);
                }
                return out.toByteArray();
            }
        }
        void writeNew(Path p, byte[] b) throws IOException {
            // No CREATE option, so the file must already exist; callers pass a temp made by
            // Files.createTempFile. force(true) flushes content and metadata before the caller
            // moves it.
            try (FileChannel c = FileChannel.open(p, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // A channel write may consume only part of the buffer, so it loops until nothing
                // remains.
                for (ByteBuffer bb = ByteBuffer.wrap(b); bb.hasRemaining(); ) c.write(bb);
                c.force(true);
            }
        }
        void move(Path a, Path b, CopyOption... o) throws IOException { Files.move(a, b, o); }
        void delete(Path p) throws IOException { Files.deleteIfExists(p); }
    }

    private final Path igoRoot; private final Ops ops;

    public KmlFileStore(Path root) throws IOException { this(root, new Ops()); }
    /**
     * The root is resolved once, and every later existingInside check compares real paths against
     * it.
     */
    KmlFileStore(Path root, Ops ops) throws IOException {
        if (root == null || ops == null) throw new IOException("Не указан путь к папке iGO");
        igoRoot = root.toRealPath();
        if (!Files.isDirectory(igoRoot)) throw new IOException("Путь iGO не является папкой: " + igoRoot);
        this.ops = ops;
    }

    /**
     * Resolves the chosen storage, finds its iGO child (exact name or a single case-insensitive
     * match), and rejects it if its real path leaves the storage, as a link pointing elsewhere
     * would.
     */
    public static Path defaultRoot(Path selected) throws IOException {
        if (selected == null) throw new IOException("Общее хранилище недоступно");
        Path r = selected.toRealPath();
        if (!Files.isDirectory(r)) throw new IOException("Общее хранилище не является папкой");
        Path p = child(r, "iGO");
        if (p == null) throw new IOException("Папка iGO не найдена в " + r + ". Укажите её реальный путь.");
        Path igo = p.toRealPath();
        if (!igo.startsWith(r) || !Files.isDirectory(igo))
            throw new IOException("Папка iGO находится вне выбранного общего хранилища");
        return igo;
    }

    /**
     * Returns system.ini from each folder under save/profiles, sorted. Only when none is found
     * does it fall back to save/system.ini. A missing save folder gives an empty list and is not
     * created.
     */
    public List<Path> profiles() throws IOException {
        Path save = directory(igoRoot, "save", false);
        if (save == null) return Collections.emptyList();
        List<Path> out = new ArrayList<>();
        Path root = directory(save, "profiles", false);
        if (root != null)
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
                for (Path p : ds) {
                    Path rp = existingInside(p);
                    // existingInside throws for an entry whose real path leaves the root, so one
                    // such entry aborts the whole listing instead of being skipped.
                    if (!Files.isDirectory(rp)) continue;
                    Path ini = child(rp, "system.ini");
                    if (ini != null) { ini = existingInside(ini); if (Files.isRegularFile(ini)) out.add(ini); }
                }
            }
        // Sorting full path strings makes the order independent of directory stream order.
        Collections.sort(out, new Comparator<Path>() {
            public int compare(Path a, Path b) { return a.toString().compareTo(b.toString()); }
        });
        if (out.isEmpty()) { Path ini = child(save, "system.ini"); if (ini != null) { ini = existingInside(ini); if (Files.isRegularFile(ini)) out.add(ini); } }
        return out;
    }

    public byte[] readSettingsSnapshot(Path item) throws IOException {
        if (item == null) throw new IOException("Не выбран файл настроек iGO");
        Path p = existingInside(item);
        // The name is checked on the real path, so a link called system.ini that points to a file
        // with another name is refused.
        if (!p.getFileName().toString().equalsIgnoreCase("system.ini") || !Files.isRegularFile(p))
            throw new IOException("Ожидался файл настроек активного профиля iGO");
        return ops.read(p, MAX_SETTINGS);
    }

    /**
     * Reads twice 200 ms apart and accepts only identical bytes, returning the second read. An
     * interrupt restores the thread's flag and then fails.
     */
    public byte[] stableRead(Path file) throws IOException {
        byte[] a = readSettingsSnapshot(file);
        try { Thread.sleep(200L); } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new IOException("Проверка сохранения настроек iGO прервана", e);
        }
        byte[] b = readSettingsSnapshot(file);
        if (!Arrays.equals(a, b))
            throw new IOException("iGO ещё сохраняет настройки. Подождите и повторите.");
        return b;
    }

    /**
     * The map must hold exactly the two icon keys, each passing validIcon. An existing icon is
     * kept only if it is a regular file within MAX_ICON and valid; otherwise it is replaced.
     * Missing content/userdata/usericon folders are created.
     */
    public synchronized void ensureIcons(Map<String, byte[]> icons) throws IOException {
        if (icons == null || !icons.containsKey(NORMAL) || !icons.containsKey(MAP))
            throw new IOException("В комплекте отсутствуют две иконки DLX_allow");
        for (String k : icons.keySet())
            if (!NORMAL.equals(k) && !MAP.equals(k))
                throw new IOException("Неизвестная иконка в комплекте: " + k);
        for (String k : new String[]{NORMAL, MAP}) if (!validIcon(icons.get(k), k)) throw new IOException("Повреждена иконка в комплекте: " + k);
        Path ud = directory(directory(directory(igoRoot, "content", true), "userdata", true), "usericon", true);
        for (String k : new String[]{NORMAL, MAP}) {
            Path p = exactChild(ud, k);
            if (p != null) {
                requireRegularManaged(p);
                // The size is checked first, so an oversized existing icon is replaced instead of
                // making read throw.
                if (Files.size(p) <= MAX_ICON && validIcon(ops.read(existingInside(p), MAX_ICON), k)) continue;
            }
            replaceManaged(ud, k, icons.get(k));
        }
    }

    public synchronized void publish(byte[] kml) throws IOException {
        if (kml == null || kml.length == 0 || kml.length > MAX_MANAGED)
            throw new IOException("Некорректный размер нового KML");
        Path poi = directory(directory(directory(igoRoot, "content", true), "userdata", true), "poi", true);
        // Any differently cased copy of the KML name fails here, because replaceManaged matches
        // the KML name only exactly.
        rejectCaseAlias(poi, KML); replaceManaged(poi, KML, kml);
        for (String n : CACHE) {
            Path p = exactChild(poi, n);
            if (p != null) try {
                    // A cache name that is a folder or a link is refused, so delete never acts
                    // through a link.
                    requireRegularManaged(p); ops.delete(p);
                } catch (IOException e) {
                    throw new IOException("KML сохранён и проверен, но не удалось убрать его служебный файл " + n + ". Повторите обновление при закрытой iGO.", e);
                }
        }
    }

    /**
     * Only the three managed names may be written. The data is cloned, so changes the caller makes
     * afterwards cannot alter the bytes that are written and verified.
     */
    private void replaceManaged(Path dir, String name, byte[] data) throws IOException {
        if (!KML.equals(name) && !NORMAL.equals(name) && !MAP.equals(name))
            throw new IOException("Запись постороннего файла запрещена: " + name);
        if (data == null || data.length > MAX_MANAGED)
            throw new IOException("Некорректные данные для управляемого файла");
        byte[] copy = data.clone(), old = null;
        Path directory = existingInside(dir), target = directory.resolve(name), current = exactChild(directory, name);
        // For icons, a differently cased existing file is read as the old content, but the write
        // still targets the exact name.
        if (current == null && !KML.equals(name)) current = child(directory, name);
        boolean existed = current != null;
        if (existed) {
            requireRegularManaged(current);
            old = ops.read(existingInside(current), MAX_MANAGED);
        }
        // The temp is created in the target folder itself before being moved onto the target. For
        // the KML file its name looks like ".DLX_allow_kml.<random>.tmp".
        Path temp = Files.createTempFile(directory, "." + name.replace('.', '_') + ".", ".tmp");
        // the target is rolled back only once the move onto it has been attempted
        boolean restore = false, moved = false;
        IOException failure;
        try {
            existingInside(temp);
            ops.writeNew(temp, copy);
            verify(temp, copy);
            // Rechecks just before the move: an existing target must still hold the old bytes, and
            // an absent one must still be absent, so changes made by another process meanwhile are
            // caught.
            Path before = child(directory, name);
            if (existed) {
                if (before == null) throw new IOException("Исходный файл изменился во время обновления");
                requireRegularManaged(before);
                if (!Arrays.equals(old, ops.read(existingInside(before), MAX_MANAGED)))
                    throw new IOException("Исходный файл изменился во время обновления");
            } else if (before != null) throw new IOException("Файл появился во время обновления; он сохранён без изменений");
            restore = true;
            moveReplacing(temp, target);
            moved = true;
            requireRegularManaged(target);
            verify(target, copy);
            return;
        } catch (IOException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = new IOException("Ошибка безопасной записи " + name, e);
        } catch (Error e) {
            // For an Error, only the unmoved temp is removed and the Error is rethrown; no
            // rollback is attempted.
            if (!moved)
                try {
                    ops.delete(temp);
                } catch (IOException ignored) {
                }
            throw e;
        }
        // After a completed move the temp no longer exists, so it is deleted only when the move
        // did not happen.
        if (!moved)
            try {
                ops.delete(temp);
            } catch (IOException cleanupError) {
                failure.addSuppressed(cleanupError);
            }
        // An existing target is rewritten from the old bytes. A newly created one is deleted if it
        // is still an exact-named regular file.
        if (restore) {
            try {
                if (existed) restore(directory, target, old);
                else {
                    Path created = exactChild(directory, name);
                    if (created != null) {
                        requireRegularManaged(created);
                        ops.delete(created);
                    }
                }
            } catch (IOException recovery) {
                failure.addSuppressed(recovery);
                throw new IOException("Не удалось проверить новый файл и восстановить прежний: "
                        + name + ". " + failure.getMessage(), failure);
            }
        }
        // The message says whether the previous file was kept or the new one removed.
        throw new IOException(failure.getMessage() + (existed
                ? " Прежний файл сохранён." : " Незавершённый новый файл убран."), failure);
    }

    /**
     * Uses the same write, verify and move steps. temp is set to null after the move so finally
     * does not delete a path that has already been moved.
     */
    private void restore(Path dir, Path target, byte[] old) throws IOException {
        Path temp = Files.createTempFile(dir, ".DLX_allow_restore.", ".tmp");
        try {
            ops.writeNew(temp, old); verify(temp, old); moveReplacing(temp, target); temp = null;
            requireRegularManaged(target); verify(target, old);
        } finally {
            if (temp != null) ops.delete(temp);
        }
    }

    /**
     * Tries an atomic replace first, then falls back to a plain replacing move where atomic moves
     * are unsupported.
     */
    private void moveReplacing(Path source, Path target) throws IOException {
        try { ops.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { ops.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
    }
    private void verify(Path p, byte[] expected) throws IOException {
        if (!Arrays.equals(expected, ops.read(existingInside(p), MAX_MANAGED)))
            throw new IOException("Проверка содержимого нового файла не пройдена");
    }
    /**
     * toRealPath requires the path to exist and resolves links. Path.startsWith compares whole
     * name elements, so /a/iGO2 is not inside /a/iGO.
     */
    private Path existingInside(Path p) throws IOException {
        Path r = p.toRealPath(); if (!r.startsWith(igoRoot)) throw new IOException("Путь находится вне выбранной папки iGO: " + p); return r;
    }
    /**
     * The link test does not follow links. The real path must then still lie under the root.
     */
    private void requireRegularManaged(Path p) throws IOException {
        if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Управляемый файл заменён папкой или ссылкой: " + p.getFileName());
        existingInside(p);
    }
    /**
     * Creates the folder only when neither an exact nor an alias match exists; createDirectory
     * throws if something appears meanwhile.
     */
    private Path directory(Path parent, String name, boolean create) throws IOException {
        Path base = existingInside(parent);
        Path p = child(base, name);
        if (p == null) { if (!create) return null; p = base.resolve(name); Files.createDirectory(p); }
        p = existingInside(p); if (!Files.isDirectory(p)) throw new IOException("Вместо папки найден файл: " + name); return p;
    }
    /**
     * An exact match wins. Otherwise a single case-insensitive match is returned. Looking for iGO
     * when both igo and IGO exist throws.
     */
    private static Path child(Path parent, String name) throws IOException {
        Path exact = null, alias = null; int aliases = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent)) {
            for (Path p : ds) { String n = p.getFileName().toString(); if (n.equals(name)) exact = p; if (n.equalsIgnoreCase(name)) { alias = p; aliases++; } }
        }
        if (exact != null) return exact; if (aliases > 1) throw new IOException("Неоднозначные имена папок/файлов: " + name); return alias;
    }
    /**
     * Case-sensitive only; returns null when there is no exact match.
     */
    private static Path exactChild(Path parent, String name) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent)) {
            for (Path p : ds) if (p.getFileName().toString().equals(name)) return p;
        }
        return null;
    }
    private static void rejectCaseAlias(Path parent, String name) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent)) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                if (n.equalsIgnoreCase(name) && !n.equals(name))
                    throw new IOException("Найдена другая копия имени " + n + ". Уберите неоднозначность перед обновлением " + name);
            }
        }
    }

    /**
     * Checks header bytes 'R','L'. Fields at offsets 2 to 10 are unsigned 16-bit little-endian; d
     * must be 0 or 1. A table of cols 2-byte entries follows, then for d = 1 another cols bytes,
     * each at most 32. Then come row lengths and row data.
     */
    static boolean validIcon(byte[] data, String name) {
        if (data == null || data.length < 15 || data.length > MAX_ICON || data[0] != 'R' || data[1] != 'L') return false;
        int d = u16(data, 2), h = u16(data, 4), w = u16(data, 6), cols = u16(data, 8), rows = u16(data, 10);
        int expected = NORMAL.equals(name) ? 50 : MAP.equals(name) ? 59 : -1;
        if (d > 1 || h != 50 || w != expected || cols == 0 || rows == 0) return false;
        int p = 12 + cols * 2; if (p > data.length) return false;
        if (d == 1) { if (p + cols > data.length) return false; for (int k = 0; k < cols; k++) if ((data[p + k] & 0xff) > 32) return false; p += cols; }
        int[] rowLen = new int[rows]; long rowBytes = 0;
        for (int r = 0; r < rows; r++) {
            if (p >= data.length) return false; int c = data[p++] & 0xff;
            // Length byte 255 escapes to a big-endian 16-bit length: bytes 255, 1, 2 give 258.
            if (c == 255) { if (p + 1 >= data.length) return false; c = ((data[p++] & 0xff) << 8) | (data[p++] & 0xff); }
            rowLen[r] = c; rowBytes += c;
        }
        // The row lengths must add up to exactly the rest of the array.
        if (p + rowBytes != data.length) return false;
        long pixels = 0;
        // palette offset set by 253 commands, kept across rows
        int base = 0;
        for (int r = 0; r < rows; r++) {
            int end = p + rowLen[r];
            while (p < end) {
                int cmd = data[p++] & 0xff, index, run;
                // 253 sets a two-byte base that persists into later rows. 254 gives index byte +
                // base and a run byte. 255 gives a run of index 0. Any other byte is one pixel at
                // cmd + base, except that 0 stays index 0.
                if (cmd == 253) { if (p + 1 >= end) return false; base = u16(data, p); p += 2; continue; }
                if (cmd == 254) { if (p + 1 >= end) return false; index = (data[p++] & 0xff) + base; run = data[p++] & 0xff; }
                else if (cmd == 255) { if (p >= end) return false; run = data[p++] & 0xff; index = 0; }
                else { index = cmd == 0 ? 0 : cmd + base; run = 1; }
                // With cols 4 and base 2, cmd 3 gives index 5, which is rejected; zero-length runs
                // are rejected too.
                if (index >= cols || run == 0) return false;
                pixels += run;
                // Stops as soon as the count passes w * h, which is computed as a long.
                if (pixels > (long) w * h) return false;
            }
        }
        // The pixel total must equal w * h exactly: 50 * 59 = 2950 for the map icon.
        return pixels == (long) w * h && p == data.length;
    }
    /**
     * Reads an unsigned little-endian 16-bit value from bytes i and i + 1.
     */
    private static int u16(byte[] a, int i) { return (a[i] & 0xff) | ((a[i + 1] & 0xff) << 8); }
}
