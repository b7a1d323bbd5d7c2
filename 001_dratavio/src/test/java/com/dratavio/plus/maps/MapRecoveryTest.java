package com.dratavio.plus.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.dratavio.plus.MainActivity;
import com.dratavio.plus.RunningApp;
import com.dratavio.plus.core.Hashes;
import com.dratavio.plus.look.MapFix;

import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A map install whose process dies while it moves the old folders into its backup (MapFix's own
 * test switches: folders moved file by file, the process killed after the third file) leaves a
 * prepared transaction in the iGO folder. The next START screen's maintenance
 * (MapUpdateMaintenance.onAppScreen) puts the old folders back and clears the transaction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapRecoveryTest.PowerCut.class)
public class MapRecoveryTest extends RunningApp {
    private static final String[] FOLDERS = {"building", "map", "phoneme", "poi", "speedcam"};

    /**
     * The process dies where MapFix kills it: nothing after that point runs. With cancel set, the
     * worker is interrupted at the first kill instead, as leaving the map update screen does
     * (shutdownNow), and later kills do nothing.
     */
    @Implements(Process.class)
    public static class PowerCut extends ShadowProcess {
        static boolean cancel, cancelled;

        @Implementation protected static void killProcess(int pid) {
            if (!cancel) throw new PowerLost();
            if (!cancelled) Thread.currentThread().interrupt();
            cancelled = true;
        }
    }

    static final class PowerLost extends Error {
    }

    @Test public void theNextStartScreenRollsBackAnInterruptedMapInstall() throws Exception {
        File root = primaryVolume();
        MainActivity activity = start();
        // Made after the start, as in MapUpdateEntryTest: START never settles with an iGO folder.
        File iGo = new File(root, "iGO");
        for (String folder : FOLDERS) {
            new File(iGo, "content/" + folder).mkdirs();
            Files.write(new File(iGo, "content/" + folder + "/Europe_2025.Q4.fbl").toPath(), new byte[8]);
        }
        Files.write(new File(iGo, "content/map/World_2025.Q4.fbl").toPath(), new byte[8]);
        File archive = kitFolder.newFile("maps.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
            for (String folder : FOLDERS) {
                zip.putNextEntry(new ZipEntry(folder + "/Europe_2026.Q1.fbl"));
                zip.write(new byte[4]);
            }
            zip.putNextEntry(new ZipEntry("license/Europe.lyc"));
            zip.write(new byte[4]);
        }
        // building is replaced (2 files moved), then the power goes after the first of map's two
        // old files has gone into the backup.
        trial("trialNoRename", true);
        trial("trialDieAfter", 3);
        try {
            MapDirectoryReplacer.install(archive, iGo, Hashes.sha256(archive), archive.length(), 24, 0, 1, null, null);
        } catch (PowerLost expected) {
        }
        trial("trialDieAfter", 0);
        trial("trialNoRename", false);
        assertArrayEquals(new String[] {"Europe_2026.Q1.fbl"}, new File(iGo, "content/building").list());
        // The folder the app's storage choice saved (MapStorageSelection.remember).
        app.getSharedPreferences("dratavio_map_update", 0).edit().putString("selected_root", iGo.getCanonicalPath())
                .putString("selected_volume_root", root.getCanonicalPath()).putString("selected_volume_id", "primary").commit();

        // Maintenance runs at most every 30 s of uptime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        activity.getWindow().getDecorView().requestLayout();
        waitFor(() -> !new File(iGo, ".dratavio-map-journal.properties").exists());
        for (String folder : FOLDERS) {
            String[] names = new File(iGo, "content/" + folder).list();
            Arrays.sort(names);
            assertArrayEquals(folder.equals("map") ? new String[] {"Europe_2025.Q4.fbl", "World_2025.Q4.fbl"}
                    : new String[] {"Europe_2025.Q4.fbl"}, names);
        }
        assertArrayEquals(new String[] {"content"}, iGo.list());
    }

    @Test public void aCancelledFileByFileMovePutsTheFilesBack() throws Exception {
        Path from = kitFolder.newFolder("moves", "map").toPath(), to = from.resolveSibling("map-new");
        for (String name : new String[] {"a.fbl", "b.fbl", "c.fbl"}) Files.write(from.resolve(name), new byte[8]);
        // Every file is copied; the worker is interrupted after the second.
        trial("trialNoRename", true);
        trial("trialNoFileRename", true);
        trial("transferred", 0);
        trial("trialDieAfter", 2);
        PowerCut.cancel = true;
        try {
            MapFix.move(from, to);
            fail("the move was cancelled");
        } catch (InterruptedIOException expected) {
        } finally {
            Thread.interrupted();
            PowerCut.cancel = PowerCut.cancelled = false;
            trial("trialNoRename", false);
            trial("trialNoFileRename", false);
            trial("transferred", 0);
            trial("trialDieAfter", 0);
        }
        String[] names = from.toFile().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.fbl", "b.fbl", "c.fbl"}, names);
        assertArrayEquals(new String[] {"map"}, from.getParent().toFile().list());
    }

    private static void trial(String name, Object value) throws Exception {
        Field field = MapFix.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
