/*
 * Drives LocalBackend through requirements, activation with the demo code and file listing, then
 * hands the listing to DemoWorkService.validateManifest. For each item returned, it reads the
 * named asset and compares its SHA-256 and byte count with the manifest values. It finally
 * requires the ids to come back as demo-a, demo-b and demo-igo, in that order.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import com.dratavio.plus.core.Hashes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication is left out here; a plain Application hosts this test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalBackendKitTest {
    @Test public void demoKitFilesPassTheWorkersManifestCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalBackend backend = new LocalBackend(context);
        assertEquals(3, backend.call("requirements", new JSONObject()).getJSONArray("components").length());
        // The session key is "ab" repeated 32 times, which gives 64 hex characters.
        JSONObject session = backend.call("activate", new JSONObject().put("code", "DEMO-061").put("session_key", "ab".repeat(32)));
        JSONObject files = backend.call("files", new JSONObject().put("request_id", session.getString("request_id"))
                .put("session_token", session.getString("session_token")));
        List<String> ids = new ArrayList<>();
        for (JSONObject item : DemoWorkService.validateManifest(files)) {
            ids.add(item.getString("id"));
            // The worker copies the asset and checks it against these two values.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (InputStream in = context.getAssets().open(item.getString("asset"))) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks. The loop's update clause adds each chunk's length to size
                // after it is hashed, and read returning -1 ends the loop.
                for (int n; (n = in.read(buffer)) != -1; size += n) digest.update(buffer, 0, n);
            }
            // The digest is compared as the string Hashes.hex produces, so it must match the
            // manifest's format exactly.
            assertEquals(item.getString("sha256"), Hashes.hex(digest.digest()));
            assertEquals(item.getLong("size"), size);
        }
        // List equality checks order as well as membership.
        assertEquals(Arrays.asList("demo-a", "demo-b", "demo-igo"), ids);
    }
}
