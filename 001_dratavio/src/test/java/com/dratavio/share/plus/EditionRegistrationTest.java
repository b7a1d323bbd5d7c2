/*
 * Starts local stub servers from the data folder with a temporary working directory and opens a
 * live session against them. It then delivers a new token to the messaging service and waits until
 * EditionRegistration records a status. The servers are stopped after each test even when an
 * assertion fails.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import com.dratavio.plus.LiveSession;
import com.dratavio.stubs.StubServers;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EditionRegistrationTest {
    @Rule public final TemporaryFolder kit = new TemporaryFolder();
    private StubServers servers;

    @After public void stop() {
        // servers stays null if start threw, so stop is skipped in that case.
        if (servers != null) servers.stop();
    }

    @Test public void aNewTokenIsRegisteredWithTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data path is relative, so it resolves against the test run's working directory.
        servers = StubServers.start(Paths.get("../stubs/servers/data"), kit.getRoot().toPath(), 0);
        LiveSession.open(app, servers);
        Robolectric.buildService(EditionMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("token", "t".repeat(40)))
                .create().startCommand(0, 1);
        // Registration finishes on another thread, so the test polls in real time, in 100 ms steps
        // for up to 10 s, until a status key exists.
        for (int i = 0; i < 100 && !EditionRegistration.prefs(app).contains("status"); i++) Thread.sleep(100);
        assertEquals("registered", EditionRegistration.prefs(app).getString("status", ""));
    }
}
