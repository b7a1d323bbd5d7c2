/*
 * Drives KmlDispatchActivity end to end on Robolectric. The test writes a map command into the iGO
 * driver profile under the fixed shared-storage path and launches the activity with a
 * navigation-app referrer. It then polls until DLX_allow.kml appears and checks its placemarks.
 * The activity finishes its work off the main thread, so the test alternates main-looper idling
 * with real sleeps. Any directories the test had to create are recorded in made and removed
 * afterwards.
 */
package com.dratavio.plus.kml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

// The manifest's UiApplication does not compile yet, so a plain Application runs the test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KmlDispatchActivityTest {
    /** The dispatcher reads the fixed shared-storage path; the test makes it and removes what it made. */
    private static final Path STORAGE = Paths.get("/storage/emulated/0");
    /**
     * Outermost directory this test created, or null when iGO already existed and the cleanup must
     * delete nothing.
     */
    private Path made;

    @Test public void mapCommandLeavesTheAllowedPointsInDlxAllowKml() throws Exception {
        Path igo = STORAGE.resolve("iGO");
        Path top = igo;
        while (top.getParent() != null && !Files.exists(top.getParent())) top = top.getParent();
        made = Files.exists(igo) ? null : top;
        Path profile = Files.createDirectories(igo.resolve("save/profiles/driver")).resolve("system.ini");
        // The allow list holds two entries split by |. The first carries the name Depot and is
        // asserted below as the Depot placemark; the second has no name and is expected under a
        // numbered default name.
        Files.write(profile, ("[lua]\ndlxcommandkind=\"map\"\ndlxmapprotocol=\"dratavio-plus-kml-v1\"\n"
                + "dlxmapmode=\"show\"\ndlxmaprequest=\"7\"\n"
                + "dlxallowv2=\"436207616~176160768~Depot|440401920~180355072\"\ndlxallowpointsv1=\"\"\n")
                .getBytes(UTF_8));
        // All-files access: Environment.isExternalStorageManager needs an external dir to ask about.
        ShadowEnvironment.addExternalDir("granted");
        // Launched by the navigation app, as its launch referrer tells.
        Robolectric.buildActivity(KmlDispatchActivity.class, new Intent().putExtra(Intent.EXTRA_REFERRER,
                Uri.parse("android-app://jp.pioneer.mbg.avicsync"))).setup();
        Path kml = igo.resolve("content/userdata/poi/DLX_allow.kml");
        // Up to 300 rounds of 20 ms looper time plus 10 ms real sleep; if the file never appears,
        // readAllBytes below throws instead of an assertion failing.
        for (int i = 0; i < 300 && !Files.exists(kml); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        String text = new String(Files.readAllBytes(kml), UTF_8);
        // The whole file is the assertion message, so a failure prints what was written.
        assertTrue(text, text.contains("<name>Depot</name><Point><coordinates>21.00000000,52.00000000,0"));
        assertTrue(text, text.contains("<name>Разрешённый участок 2</name>"));
    }

    /**
     * Runs only when made is set, so an iGO tree that existed before the test is not walked.
     */
    @After public void removeWhatTheTestMade() throws Exception {
        if (made == null) return;
        try (Stream<Path> tree = Files.walk(made)) {
            // Reverse order puts deeper paths before their parents, so each directory is already
            // empty when its delete runs.
            tree.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
