package com.dratavio.plus.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dratavio.plus.RunningApp;
import com.dratavio.plus.ui.MapUpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A map update behind activation: the test reserves a request at the stand-in maps.example and
 * opens its session there, keeping it as activateSavedCode would have. MapUpdateActivity then
 * resumes the session, downloads and checks the archive, replaces the map folders of the iGO
 * folder once the user confirms, completes and shows "Files … updated".
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapInstallTest extends RunningApp {
    private static final String[] FOLDERS = {"building", "map", "phoneme", "poi", "speedcam"};

    @Test public void anActivatedUpdateReplacesTheMapFoldersAndCompletes() throws Exception {
        File root = primaryVolume();
        File content = new File(root, "iGO/content");
        for (String folder : FOLDERS) {
            new File(content, folder).mkdirs();
            Files.write(new File(content, folder + "/old_2025.Q4.fbl").toPath(), new byte[8]);
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(kit.resolve("maps.zip")))) {
            for (String folder : FOLDERS) {
                zip.putNextEntry(new ZipEntry(folder + "/Europe_2026.Q1.fbl"));
                zip.write(folder.getBytes());
            }
            zip.putNextEntry(new ZipEntry("license/Europe.lyc"));
            zip.write(new byte[4]);
        }
        startServers();
        String id = MapUpdateTransport.request("https://maps.example/wp-json/dratavio-maps/v1/", "reserve",
                new JSONObject().put("device_id", "test").put("client_request_key", "ab".repeat(16)), "en", "")
                .getString("request_id");
        String token = "5a".repeat(32);
        servers.openMapSession(id, token);
        assertTrue(app.getSharedPreferences("dratavio_map_update", 0).edit().putString("request_id", id)
                .putString("session_key", token).putString("session_token", token).commit());

        MapUpdateActivity update = Robolectric.buildActivity(MapUpdateActivity.class).setup().windowFocusChanged(true).get();
        // The archive is downloaded and checked; before the folders are touched the user is asked
        // to close the navigation app.
        waitFor(() -> {
            acceptConsent(update);
            return dialog() != null && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().startsWith("Install");
        });
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> dialog() != null && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Open iGO"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Files 2026.Q1 updated"));

        for (String folder : FOLDERS) {
            assertArrayEquals(new String[] {"Europe_2026.Q1.fbl"}, new File(content, folder).list());
        }
        assertTrue(new File(root, "iGO/license/Europe.lyc").isFile());
        String[] left = new File(root, "iGO").list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"content", "license"}, left);
        assertFalse(app.getSharedPreferences("dratavio_map_update", 0).contains("session_token"));
    }
}
