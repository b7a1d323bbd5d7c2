/*
 * Writes small zips with ZipOutputStream and checks SafeZipExtractor.extract together with
 * ArchiveIndex. A Recorder fills an index during extraction; the index is checked, written, read
 * back under the archive's SHA-256, and its verify reports a missing or changed file and, given
 * the archive, restores them. A second test checks that an archive with an escaping path or a
 * second top folder is refused without leaving anything written.
 */
package com.dratavio.plus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeZipExtractorTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Pairs of entry name and content; a name ending in "/" is a directory. */
    private File zip(String... entries) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name/content pairs, so an odd count would run past the array;
            // directory entries take "" and write no bytes.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    private static void assertFails(ArchiveIndex index, File root, String message) {
        // fail() throws an AssertionError, which the IOException catch does not swallow, so a
        // verify that passes still fails the test.
        try { index.verify(root, null, null); fail(); } catch (IOException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void extractsIndexesVerifiesAndRepairs() throws Exception {
        File archive = zip("iGO/", "", "iGO/maps/a.fbl", "alpha", "iGO/b.txt", "beta", "iGO/save/s.dat", "x");
        String sha = Hashes.sha256(archive);
        File root = temp.newFolder();
        ArchiveIndex.Recorder recorder = new ArchiveIndex.Recorder(sha, null);
        SafeZipExtractor.Result result = SafeZipExtractor.extract(archive, root, sha, 9, recorder);
        // Only a.fbl and b.txt are written: the directory entry is no file and save/s.dat is not
        // extracted, as the next check on iGO/save shows.
        assertEquals(2, result.writtenFiles);
        assertEquals("alpha", read(new File(root, "iGO/maps/a.fbl")));
        assertFalse(new File(root, "iGO/save").exists());
        // The receipt is checked with the same 9 and the 2 files just written.
        recorder.index.validateReceipt(false, 9, 2);
        File saved = temp.newFile();
        recorder.index.write(saved.toPath());
        ArchiveIndex index = ArchiveIndex.read(Files.newInputStream(saved.toPath()), sha);
        index.verify(root, null, null);

        Files.delete(new File(root, "iGO/b.txt").toPath());
        // Failure messages name files relative to iGO, without that prefix.
        assertFails(index, root, "ARCHIVE_MISSING b.txt");
        // Same length, one byte different, so the file is reported changed rather than missing.
        Files.write(new File(root, "iGO/maps/a.fbl").toPath(), "alphx".getBytes(StandardCharsets.UTF_8));
        assertFails(index, root, "ARCHIVE_CHANGED maps/a.fbl");
        // Given the archive, verify restores both files, after which verify with no archive
        // passes.
        index.verify(root, archive, null);
        index.verify(root, null, null);
        assertEquals("alpha", read(new File(root, "iGO/maps/a.fbl")));
        assertEquals("beta", read(new File(root, "iGO/b.txt")));
    }

    @Test public void refusesEscapingPathAndSecondTopFolder() throws Exception {
        // The first zip escapes with "..", the second adds "other" beside iGO; each also has a
        // valid iGO/a entry first.
        for (File archive : new File[]{zip("iGO/a", "a", "iGO/../b", "b"), zip("iGO/a", "a", "other/b", "b")}) {
            File root = temp.newFolder();
            // Not even the valid iGO/a is left behind, so a refused archive writes nothing under
            // iGO.
            try { SafeZipExtractor.extract(archive, root, Hashes.sha256(archive), 2, null); fail(); }
            catch (IOException expected) { assertFalse(new File(root, "iGO").exists()); }
        }
    }
}
