/*
 * Exercises PointEditWorkflow directly against a temporary iGO folder holding one user KML with an
 * empty Parking folder. Each run writes a poi command into system.ini and builds a fresh
 * KmlFileStore, host activity and workflow. It reads the request back from the profile, starts the
 * workflow and pumps the main looper until the listener's complete callback fires. The sequence
 * add, repeated add, delete, repeated delete checks three things: changes reach Trucks.kml, a
 * repeated request token is not applied twice, and deleting a missing point ends unsuccessful with
 * no change.
 */
package com.dratavio.plus.kml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dratavio.plus.poi.PointCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The manifest's UiApplication does not compile yet, so a plain Application runs the test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PointEditWorkflowTest {
    /**
     * A new temporary folder for each test, so the KML always starts from the text written below.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixed coordinates shared by every command and by each PointCatalog.read; each is a multiple
     * of 8388608 plus a small offset.
     */
    private static final long LAT = 52 * 8388608L + 12345, LON = 21 * 8388608L + 6789;

    @Test public void poiAddAndDeleteChangeTheUserKml() throws Exception {
        // toRealPath gives the canonical form of the temporary path, with links resolved.
        Path igo = folder.newFolder("iGO").toPath().toRealPath();
        Path kml = Files.createDirectories(igo.resolve("content/userdata/poi")).resolve("Trucks.kml");
        // Parking starts empty, so the single point counted after the first add is the one that
        // command made.
        Files.write(kml, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<kml><Document><name>Trucks</name>\n"
                + "<Folder><name>Parking</name>\n</Folder>\n</Document></kml>\n").getBytes(UTF_8));
        Path profile = Files.createDirectories(igo.resolve("save/profiles/driver")).resolve("system.ini");

        // Token 1 with category parking and an empty name.
        assertTrue(run(igo, profile, command(1, "add", "parking", "")));
        PointCatalog added = PointCatalog.read(Files.readAllBytes(kml), LAT, LON);
        assertEquals(1, added.points.size());
        // The point's folder is reported as the document name and the folder name joined by " / ".
        assertEquals("Trucks / Parking", added.points.get(0).folder);
        // The same command delivered again is replayed, not added twice.
        assertEquals(false, run(igo, profile, command(1, "add", "parking", "")));
        // Still one valid point after the repeated token 1.
        assertEquals(1, PointCatalog.read(Files.readAllBytes(kml), LAT, LON).validPointCount);

        // A new token 2 selects the point by the name Parking at the same coordinates.
        assertTrue(run(igo, profile, command(2, "delete", "", "Parking")));
        assertEquals(0, PointCatalog.read(Files.readAllBytes(kml), LAT, LON).validPointCount);
        // A point that is not there: the error notice hides by itself and the workflow ends unchanged.
        assertEquals(false, run(igo, profile, command(3, "delete", "", "Parking"), false));
    }

    /**
     * Builds the [lua] section the workflow reads: token, action, category, name, the fixed LAT
     * and LON, an empty group and poi id, and provider kmlpoi. The protocol comes from
     * PointEditRequest.PROTOCOL, so it matches what readStable accepts.
     */
    private static String command(int token, String action, String category, String name) {
        return "[lua]\ndlxcommandkind=\"poi\"\ndlxpeprotocol=\"" + PointEditRequest.PROTOCOL + "\"\n"
                + "dlxperequest=\"" + token + "\"\ndlxpeaction=\"" + action + "\"\ndlxpecategory=\"" + category
                + "\"\ndlxpelat=\"" + LAT + "\"\ndlxpelon=\"" + LON + "\"\ndlxpename=\"" + name
                + "\"\ndlxpegroup=\"\"\ndlxpeprovider=\"kmlpoi\"\ndlxpepoiid=\"\"\n";
    }

    /** Runs one command through the workflow and returns what it reported as changed. */
    private static boolean run(Path igo, Path profile, String ini) throws Exception {
        // The plain form expects the workflow to report success.
        return run(igo, profile, ini, true);
    }

    private static boolean run(Path igo, Path profile, String ini, boolean succeeds) throws Exception {
        // Overwrites the whole profile, so each run sees only its own command.
        Files.write(profile, ini.getBytes(UTF_8));
        KmlFileStore store = new KmlFileStore(igo);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // result[0] marks that complete was called and result[1] holds its changed flag; an array
        // because the anonymous listener may capture only effectively final locals.
        boolean[] result = new boolean[2];
        // SharedPreferences under a fixed name are app-wide, so they survive between runs while
        // the store, activity and workflow are rebuilt each time.
        PointEditWorkflow workflow = new PointEditWorkflow(host, igo, store, profile,
                PointEditRequest.readStable(store, profile),
                host.getSharedPreferences("dratavio_kml_dispatch", 0), new Object(),
                new PointEditWorkflow.Listener() {
                    // Always active, so the workflow never sees its host as gone.
                    @Override public boolean isActive() { return true; }
                    @Override public void complete(boolean changed) { result[0] = true; result[1] = changed; }
                });
        workflow.start();
        // Up to 400 rounds of 50 ms looper time plus 10 ms real sleep.
        for (int i = 0; i < 400 && !result[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("workflow finished", result[0]);
        // Success is checked apart from changed: the replayed add reports changed false yet still
        // succeeds.
        assertEquals(succeeds, workflow.completedSuccessfully());
        return result[1];
    }
}
