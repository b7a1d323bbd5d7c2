package com.dratavio.plus.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemoKitApkTest {
    @Test public void demoApksMatchTheirManifestEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray apks;
        try (InputStream in = context.getAssets().open("demo-manifest.json")) {
            apks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("apks");
        }
        assertEquals(2, apks.length());
        for (int i = 0; i < apks.length(); i++) {
            JSONObject entry = apks.getJSONObject(i);
            File file = new File(context.getCacheDir(), entry.getString("asset"));
            try (InputStream in = context.getAssets().open(entry.getString("asset"))) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            assertEquals(entry.getString("signer_sha256"), ApkVerifier.verify(context, spec(entry, file, 0)));
            // The version code must match exactly, not merely be reached.
            try {
                ApkVerifier.verify(context, spec(entry, file, 1));
                fail("a newer declared version passed");
            } catch (IOException expected) {
            }
        }
    }

    private static ApkSpec spec(JSONObject entry, File file, int versionOffset) throws Exception {
        return new ApkSpec(entry.getString("id"), file, entry.getString("sha256"), entry.getString("package_name"),
                entry.getLong("version_code") + versionOffset, entry.getString("signer_sha256"));
    }
}
