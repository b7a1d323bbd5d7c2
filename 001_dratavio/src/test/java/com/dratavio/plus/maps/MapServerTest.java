/*
 * Starts StubServers once per class from the shared data directory and a temporary kit holding a
 * small maps.zip, then exercises MapUpdateTransport and FailureReporter against it. The API base
 * is read by reflection from MapUpdateActivity's private API field, so the calls go where the
 * activity's would. The download test follows the protocol in order. Reserve yields a request id
 * and status reports it unpaid. openMapSession grants a session token on the server side, and
 * files returns the listing that MapUpdateContract.validate turns into a layout. Link then gives a
 * URL and headers, and a ranged download must reproduce the zip byte for byte.
 */
package com.dratavio.plus.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dratavio.stubs.StubServers;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

/** MapUpdateTransport reaches the stand-in maps.example at MapUpdateActivity's base: reserve, unpaid status, files for a test session, ranged download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapServerTest {
    /**
     * Static and filled in start, because BeforeClass runs before any test instance exists.
     */
    private static String API;
    @ClassRule public static final TemporaryFolder KIT = new TemporaryFolder();
    private static StubServers servers;

    /**
     * Everything here is shared by both tests, so the server starts once for the class.
     */
    @BeforeClass public static void start() throws Exception {
        // The base MapUpdateActivity hands to the transport.
        java.lang.reflect.Field api = com.dratavio.plus.ui.MapUpdateActivity.class.getDeclaredField("API");
        api.setAccessible(true);
        API = (String) api.get(null);
        Path kit = KIT.getRoot().toPath();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(kit.resolve("maps.zip")))) {
            // Six entries, one under each map folder plus a license file. Each body is its name
            // repeated 40 times, e.g. "building/a" gives 400 bytes.
            for (String name : new String[] {"building/a", "map/a", "phoneme/a", "poi/a", "speedcam/a", "license/l"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.repeat(40).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The relative data path resolves against the directory the tests run in.
        servers = StubServers.start(Paths.get("../stubs/servers/data"), kit, 0);
    }

    @AfterClass public static void stop() {
        // The null check covers a start that failed before servers was assigned.
        if (servers != null) servers.stop();
    }

    @Test public void aMapFailureReportReachesTheMapApi() throws Exception {
        com.dratavio.plus.ui.FailureReporter.report(org.robolectric.RuntimeEnvironment.getApplication(), true,
                "MAP_TEST_FAILURE", new JSONObject());
        // Polls up to 100 times at 50 ms, so the report may reach the server after report returns.
        for (int i = 0; i < 100 && servers.mapReports().isEmpty(); i++) Thread.sleep(50);
        // Exactly one report, so a duplicate send would also fail the test.
        assertEquals(1, servers.mapReports().size());
    }

    @Test public void downloadsTheMapArchiveOfATestSessionInRanges() throws Exception {
        JSONObject reserve = MapUpdateTransport.request(API, "reserve",
                new JSONObject().put("device_id", "test-device").put("client_request_key", "ef".repeat(16)), "en", "");
        String id = reserve.getString("request_id");
        // Uses the same device id as the reservation; a freshly reserved request is not yet paid.
        assertEquals(false, MapUpdateTransport.request(API, "status",
                new JSONObject().put("request_id", id).put("device_id", "test-device"), "en", "").getBoolean("paid"));
        String token = "12".repeat(32);
        // Opens the session on the server side directly, without going through activation.
        servers.openMapSession(id, token);
        JSONObject session = new JSONObject().put("request_id", id).put("session_token", token);
        JSONObject files = MapUpdateTransport.request(API, "files", session, "en", "");
        MapUpdateContract.Layout layout = MapUpdateContract.validate(files.getJSONArray("files").getJSONObject(0), files);
        // Copies session before adding file_id, leaving the object already used for files
        // unchanged.
        JSONObject link = MapUpdateTransport.request(API, "link", new JSONObject(session.toString()).put("file_id", "maps"), "en", "");
        File archive = KIT.newFile("maps.download");
        // 100-byte chunks make the transport ask for many ranges.
        MapUpdateTransport.download(link.getString("url"), link.getJSONObject("headers"), layout.archiveBytes, layout.sha256,
                100, archive, null, url -> (HttpURLConnection) url.openConnection());
        assertArrayEquals(Files.readAllBytes(KIT.getRoot().toPath().resolve("maps.zip")), Files.readAllBytes(archive.toPath()));
    }
}
