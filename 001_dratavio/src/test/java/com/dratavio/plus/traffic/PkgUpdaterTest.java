/*
 * Runs the packages action of the SoftwareUpdates dialog by reflection against StubServers, which
 * publishes one unsigned companion APK. It then waits for PkgUpdater to go idle and checks the
 * result it recorded. The server address reaches the app through dlx_updates_test.txt in the
 * activity's external files directory, written before the action runs.
 */
package com.dratavio.plus.traffic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import com.dratavio.share.plus.SoftwareUpdates;
import com.dratavio.stubs.StubServers;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PkgUpdaterTest {
    /**
     * A new kit for each test, and start and stop run the servers around every test.
     */
    @Rule public final TemporaryFolder kit = new TemporaryFolder();
    private StubServers servers;

    @Before public void start() throws Exception {
        // The stand-in publishes what its kit holds: here one companion APK without a signature.
        Files.write(kit.getRoot().toPath().resolve("camsam.apk"), new byte[] {1, 2, 3});
        servers = StubServers.start(Paths.get("../stubs/servers/data"), kit.getRoot().toPath(), 0);
    }

    @After public void stop() {
        if (servers != null) servers.stop();
    }

    @Test public void manualCheckRecordsItsResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Plain http on the loopback address and the port the started server reports.
        Files.writeString(new File(activity.getExternalFilesDir(null), "dlx_updates_test.txt").toPath(),
                "http://127.0.0.1:" + servers.httpPort());
        // The packages action of the software-updates dialog.
        Method packages = SoftwareUpdates.class.getDeclaredMethod("packages", Activity.class);
        packages.setAccessible(true);
        packages.invoke(null, activity);
        // Waits at most 100 × 100 ms, about 10 s, while PkgUpdater reports busy.
        for (int i = 0; i < 100 && PkgUpdater.busy(); i++) Thread.sleep(100);
        // Published without the expected signer, so it is refused before the device is asked.
        assertEquals("camsam: bad answer", PkgUpdater.lastResult(activity));
    }
}
