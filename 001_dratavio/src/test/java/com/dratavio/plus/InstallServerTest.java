/*
 * Builds a small kit in a class-wide temporary folder: two text APKs and a 40-entry zip. It starts
 * StubServers over that kit and the fixture data, then drives WordPressBackend and
 * ResumableDownload against them. One test calls requirements and request, opens an install
 * session with a 64-character key and lists the files. It then resumes the zip download from a
 * 100-byte partial file and compares the SHA-256. The other test expects activation to fail with
 * ApiError invalid_code and status 403.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dratavio.stubs.StubServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import com.dratavio.plus.core.Hashes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The install API client and the ranged download reach the stand-in plus.example/backend.example. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InstallServerTest {
    /**
     * As a ClassRule, the folder exists before start runs and is deleted after the last test, so
     * the kit is shared by both tests.
     */
    @ClassRule public static final TemporaryFolder KIT = new TemporaryFolder();
    private static StubServers servers;

    @BeforeClass public static void start() throws Exception {
        Path kit = KIT.getRoot().toPath();
        Files.write(kit.resolve("dratavio-test-a.apk"), "apk a".getBytes(StandardCharsets.UTF_8));
        Files.write(kit.resolve("dratavio-test-b.apk"), "apk b".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(kit.resolve("igo-kit.zip")))) {
            for (int i = 0; i < 40; i++) {
                zip.putNextEntry(new ZipEntry("iGO/content/f" + i));
                // Each entry is "file i" repeated 50 times. For example, entry 0 holds 300 bytes
                // and entry 12 holds 350 bytes, so the compressed archive is far longer than the
                // 100-byte prefix used below.
                zip.write(("file " + i).repeat(50).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The data path is relative, so it resolves against the working directory of the test run.
        servers = StubServers.start(Paths.get("../stubs/servers/data"), kit, 0);
    }

    @AfterClass public static void stop() {
        // servers stays null if start threw before assigning it.
        if (servers != null) servers.stop();
    }

    @Test public void requestsAndDownloadsTheArchiveOfATestSession() throws Exception {
        WordPressBackend backend = new WordPressBackend("en");
        assertTrue(backend.call("requirements", null).getBoolean("available"));
        JSONObject request = backend.call("request", new JSONObject().put("device_id", "test-device"));
        // "ab" repeated 32 times gives 64 hex characters, which is 32 bytes.
        String key = "ab".repeat(32);
        servers.openInstallSession(request.getString("request_id"), key);
        JSONObject session = new JSONObject().put("request_id", request.getString("request_id")).put("session_token", key);
        JSONArray files = backend.call("files", session).getJSONArray("files");
        // Index 2 is taken to be the archive, and the operation check confirms it.
        JSONObject zip = files.getJSONObject(2);
        assertEquals("extract_zip", zip.getString("operation"));

        // Resumes after the first 100 bytes, so the proxy answers a range that starts inside the file.
        byte[] whole = Files.readAllBytes(KIT.getRoot().toPath().resolve("igo-kit.zip"));
        File part = KIT.newFile("igo.part");
        Files.write(part.toPath(), java.util.Arrays.copyOf(whole, 100));
        // The link supplier copies the session JSON through toString before adding file_id, so
        // session itself is left unchanged. The progress callback is ignored.
        ResumableDownload.fetch(part, zip.getLong("size"), zip.getString("sha256"),
                () -> backend.call("link", new JSONObject(session.toString()).put("file_id", "igo")), "en", (done, total) -> { });
        // A match shows that the kept prefix and the resumed range together rebuild the whole
        // archive.
        assertEquals(zip.getString("sha256"), Hashes.sha256(part));
    }

    @Test public void activationIsRefused() {
        try {
            new WordPressBackend("en").call("activate", new JSONObject().put("code", "ANY").put("session_key", "cd".repeat(32)));
            // fail() throws AssertionError, which is not an Exception, so the catch below does not
            // swallow it.
            fail();
        } catch (Exception e) {
            // Any other exception type makes this cast throw ClassCastException, which also fails
            // the test.
            assertEquals("invalid_code", ((WordPressBackend.ApiError) e).code);
            assertEquals(403, ((WordPressBackend.ApiError) e).status);
        }
    }
}
