/*
 * Reads the APK list from the demo-manifest.json asset and checks the copied APKs and the
 * installer queue. The first test copies each listed APK to the cache folder and has ApkVerifier
 * return the declared signer digest for the exact version and reject the version plus one. The
 * second simulates two process restarts by clearing InstallCoordinator's static instance, so each
 * get restores the saved checkpoint; after the device's session is committed and idle,
 * continueInstallation must keep waiting instead of committing it again. DeviceInstallSession
 * shadows the device installer throughout.
 */
package com.dratavio.plus.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dratavio.stubs.host.installer.DeviceInstallSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = DeviceInstallSession.class)
public class DemoKitApkTest {
    @Test public void demoApksMatchTheirManifestEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray apks = apks(context);
        assertEquals(2, apks.length());
        for (int i = 0; i < apks.length(); i++) {
            JSONObject entry = apks.getJSONObject(i);
            File file = copied(context, entry);
            // Offset 0 declares the manifest's own version code.
            assertEquals(entry.getString("signer_sha256"), ApkVerifier.verify(context, spec(entry, file, 0)));
            // The version code must match exactly, not merely be reached.
            try {
                ApkVerifier.verify(context, spec(entry, file, 1));
                fail("a newer declared version passed");
            } catch (IOException expected) {
            }
        }
    }

    /** The installer queue across a process restart, with the device's installer still holding the committed session. */
    @Test public void continuingAfterARestartWaitsForTheCommittedSession() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Install permission is granted so the queue is not stopped to ask for it.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject entry = apks(context).getJSONObject(0);
        // Clears any coordinator left in the static field so get builds a new one.
        restartProcess();
        InstallCoordinator installer = InstallCoordinator.get(context);
        installer.start(Collections.singletonList(spec(entry, copied(context, entry), 0)));
        // Polls every 20 ms for up to 20 seconds; the failure message carries the coordinator's
        // message.
        long end = System.currentTimeMillis() + 20_000;
        while (installer.snapshot().state != InstallCoordinator.State.AWAITING_RESULT && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(installer.snapshot().message, InstallCoordinator.State.AWAITING_RESULT, installer.snapshot().state);
        // Once committed, the device's session has no open writer while it waits for the user.
        context.getPackageManager().getPackageInstaller().getSessionInfo(installer.snapshot().sessionId).active = false;

        // The second restart makes get restore the checkpoint that holds the committed session's
        // id.
        restartProcess();
        InstallCoordinator restarted = InstallCoordinator.get(context);
        restarted.continueInstallation(Robolectric.setupActivity(Activity.class));
        InstallCoordinator.Snapshot after = restarted.snapshot();
        assertEquals(InstallCoordinator.State.AWAITING_RESULT, after.state);
        // The diagnostics show the coordinator chose to wait for the device's session rather than
        // recommit it.
        assertTrue(after.diagnostics, after.diagnostics.contains("continue_waiting_for_active_android_session"));
        assertFalse(after.diagnostics, after.diagnostics.contains("recommit_idle_existing_session"));
    }

    /** A new process starts without the singleton, so the next get restores the saved checkpoint; later tests start fresh. */
    @After public void restartProcess() throws ReflectiveOperationException {
        Field instance = InstallCoordinator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
    }

    private static JSONArray apks(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("demo-manifest.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("apks");
        }
    }

    private static File copied(Context context, JSONObject entry) throws Exception {
        // The cache file takes the asset's name; REPLACE_EXISTING lets both tests copy the same
        // asset.
        File file = new File(context.getCacheDir(), entry.getString("asset"));
        try (InputStream in = context.getAssets().open(entry.getString("asset"))) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static ApkSpec spec(JSONObject entry, File file, int versionOffset) throws Exception {
        // versionOffset is added to the manifest's version_code; the other fields come unchanged
        // from the entry.
        return new ApkSpec(entry.getString("id"), file, entry.getString("sha256"), entry.getString("package_name"),
                entry.getLong("version_code") + versionOffset, entry.getString("signer_sha256"));
    }
}
