/*
 * Per-file index of an extracted iGO tree: for every written file its path under iGO, its size
 * and its SHA-256, tied to the SHA-256 of the archive it came from. The Recorder builds it while
 * SafeZipExtractor writes, fromVerifiedZip rebuilds it from the original archive, and write/read
 * keep it as a small text file. verify compares the installed tree with it and, given the
 * original archive, rewrites changed or missing files from it. Files the archive never had are
 * left alone.
 */
package com.dratavio.plus.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ArchiveIndex {
    private static final String HEADER = "dratavio-archive-index 1";
    private final String archiveSha256;
    private final List<Item> files = new ArrayList<>();

    private ArchiveIndex(String archiveSha256) { this.archiveSha256 = archiveSha256.toLowerCase(Locale.ROOT); }

    public static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-256 is unavailable", e); }
    }

    /**
     * Passed to SafeZipExtractor as its progress: recordWritten adds each written file to index,
     * and progress is forwarded to downstream, which may be null.
     */
    public static final class Recorder implements SafeZipExtractor.Progress {
        public final ArchiveIndex index;
        private final SafeZipExtractor.Progress downstream;
        public Recorder(String archiveSha256, SafeZipExtractor.Progress downstream) { index = new ArchiveIndex(archiveSha256); this.downstream = downstream; }
        @Override public void onProgress(long writtenBytes, long declaredBytes) { if (downstream != null) downstream.onProgress(writtenBytes, declaredBytes); }
    }

    /**
     * Thrown by verify when the files to rewrite need more free space than there is; bytes is the
     * free space the repair needs.
     */
    public static class RepairSpace extends IOException {
        public final long bytes;
        RepairSpace(long bytes) { super("ARCHIVE_SPACE"); this.bytes = bytes; }
    }

    /**
     * Same walk as SafeZipExtractor.verifyEntry, also hashing the data: copies the entry to out
     * (none when null), fails when size or CRC differ from the entry's, and records the file when
     * progress is a Recorder. Returns the bytes copied.
     */
    static long recordWritten(ZipFile zip, ZipEntry entry, OutputStream out, SafeZipExtractor.Progress progress, long before, long total) throws IOException {
        MessageDigest digest = sha256(); CRC32 crc = new CRC32(); byte[] buffer = new byte[128 * 1024]; long n = 0;
        try (InputStream in = zip.getInputStream(entry)) {
            for (int read; (read = in.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
                n += read;
                if (n > entry.getSize()) throw new IOException("ZIP entry size or CRC mismatch: " + entry.getName());
                crc.update(buffer, 0, read); digest.update(buffer, 0, read);
                if (out != null) out.write(buffer, 0, read);
                if (progress != null) progress.onProgress(before + n, total);
            }
        }
        if (n != entry.getSize() || crc.getValue() != entry.getCrc()) throw new IOException("ZIP entry size or CRC mismatch: " + entry.getName());
        // "iGO/maps/a.fbl" is recorded as "maps/a.fbl".
        if (progress instanceof Recorder) ((Recorder) progress).index.files.add(new Item(SafeZipExtractor.validatePath(entry).substring(4), n, Hashes.hex(digest.digest())));
        return n;
    }

    /**
     * Indexed files must add up to unpackedSize and, unless entries is -1 (unknown), number
     * exactly entries; without includeSave no file may lie in the save folder.
     */
    public void validateReceipt(boolean includeSave, long unpackedSize, int entries) throws IOException {
        long sum = 0;
        for (Item item : files) {
            if (!includeSave && item.path.split("/")[0].equalsIgnoreCase("save")) throw new IOException("ARCHIVE_INDEX save");
            sum += item.size;
        }
        if (sum != unpackedSize || (entries != -1 && entries != files.size())) throw new IOException("ARCHIVE_INDEX mismatch");
    }

    /**
     * A header line, the archive hash, then one "sha256 size path" line per file; the path comes
     * last so it may contain spaces.
     */
    public void write(Path target) throws IOException {
        StringBuilder out = new StringBuilder(HEADER).append('\n').append(archiveSha256).append('\n');
        for (Item item : files) out.append(item.sha256).append(' ').append(item.size).append(' ').append(item.path).append('\n');
        Files.write(target, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Closes the stream. Fails for another format, another archive, a malformed line or a path
     * that could leave iGO.
     */
    public static ArchiveIndex read(InputStream input, String archiveSha256) throws IOException {
        ArchiveIndex index = new ArchiveIndex(archiveSha256);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            if (!HEADER.equals(reader.readLine()) || !index.archiveSha256.equals(reader.readLine())) throw new IOException("ARCHIVE_INDEX other");
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.split(" ", 3);
                if (fields.length != 3 || !fields[0].matches("[0-9a-f]{64}") || !fields[1].matches("[0-9]{1,18}")) throw new IOException("ARCHIVE_INDEX line");
                for (String part : fields[2].split("/", -1))
                    if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0) throw new IOException("ARCHIVE_INDEX path");
                index.files.add(new Item(fields[2], Long.parseLong(fields[1]), fields[0]));
            }
        }
        return index;
    }

    /**
     * zip has already been matched against archiveSha256 by the caller. Every file entry is read
     * and hashed, save entries only with includeSave, and the result must fit the receipt.
     */
    public static ArchiveIndex fromVerifiedZip(File zip, String archiveSha256, boolean includeSave, long unpackedSize, int unpackedEntries, SafeZipExtractor.Progress progress) throws IOException {
        Recorder recorder = new Recorder(archiveSha256, progress);
        long done = 0;
        try (ZipFile archive = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String path = SafeZipExtractor.validatePath(entry);
                if (entry.isDirectory() || (!includeSave && path.split("/")[1].equalsIgnoreCase("save"))) continue;
                done += recordWritten(archive, entry, null, recorder, done, unpackedSize);
            }
        }
        recorder.index.validateReceipt(includeSave, unpackedSize, unpackedEntries);
        return recorder.index;
    }

    /**
     * Checks storageRoot/iGO file by file: a missing file or one of another size or hash is
     * drift. Without a source the first drift is thrown as "ARCHIVE_MISSING path" or
     * "ARCHIVE_CHANGED path", and a missing iGO as ARCHIVE_ROOT_MISSING. With the source archive
     * every drifted file is rewritten from it through a sibling ".repair" file that replaces the
     * old one only after its size, CRC and hash matched. Progress runs over the checked bytes,
     * then on over the rewritten ones.
     */
    public void verify(File storageRoot, File source, SafeZipExtractor.Progress progress) throws IOException {
        Path igo = storageRoot.getCanonicalFile().toPath().resolve("iGO");
        if (!Files.isDirectory(igo, LinkOption.NOFOLLOW_LINKS)) {
            if (source == null) throw new IOException("ARCHIVE_ROOT_MISSING");
            Files.createDirectory(igo);
        }
        long total = 0, done = 0, repair = 0;
        for (Item item : files) total += item.size;
        List<Item> drifted = new ArrayList<>();
        for (Item item : files) {
            Path file = igo.resolve(item.path);
            String drift = !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ? "ARCHIVE_MISSING "
                    : Files.size(file) != item.size || !Hashes.sha256(file.toFile()).equals(item.sha256) ? "ARCHIVE_CHANGED " : null;
            done += item.size;
            if (progress != null) progress.onProgress(done, total);
            if (drift == null) continue;
            if (source == null) throw new IOException(drift + item.path);
            drifted.add(item);
            repair += item.size;
        }
        if (drifted.isEmpty()) return;
        if (igo.toFile().getUsableSpace() < repair) throw new RepairSpace(repair);
        try (ZipFile zip = new ZipFile(source)) {
            long written = 0;
            for (Item item : drifted) {
                ZipEntry entry = zip.getEntry("iGO/" + item.path);
                if (entry == null || entry.isDirectory()) throw new IOException("ARCHIVE_SOURCE");
                Path file = igo.resolve(item.path);
                Files.createDirectories(file.getParent());
                Path temporary = file.resolveSibling(file.getFileName() + ".repair");
                Recorder check = new Recorder(archiveSha256, progress);
                try (OutputStream out = Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                    written += recordWritten(zip, entry, out, check, total + written, total + repair);
                } catch (IOException e) {
                    Files.deleteIfExists(temporary);
                    throw e;
                }
                if (!check.index.files.get(0).sha256.equals(item.sha256)) { Files.delete(temporary); throw new IOException("ARCHIVE_SOURCE"); }
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static final class Item { final String path; final long size; final String sha256; Item(String p, long s, String h){path=p;size=s;sha256=h;} }
}
