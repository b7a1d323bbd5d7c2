package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.widget.Button;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.stubs.host.storage.SharedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** An iGO folder already on the shared storage blocks the install until it is renamed or removed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExistingIgoTest extends RunningApp {
    private final Path igo = Paths.get(SharedStorage.ROOT, "iGO");

    @Before public void oldIgo() throws Exception {
        // Saved places of an earlier navigation app (no "content" folder, so no installed kit).
        Files.createDirectories(igo);
        Files.write(igo.resolve("saved.txt"), "mine".getBytes());
        startServers();
    }

    /** START runs the requirements check, which finds the folder and shows the iGO-exists page. */
    private MainActivity blocked() throws Exception {
        MainActivity activity = start();
        tapStart(activity);
        waitFor(() -> {
            acceptConsent(activity);
            Button rename = button(activity.body, "Rename folder");
            return rename != null && rename.isEnabled();
        });
        assertEquals(Screen.BLOCKED, activity.navigation.current());
        return activity;
    }

    @Test public void renameKeepsTheFolderAsABackupAndTheFlowGoesOn() throws Exception {
        MainActivity activity = blocked();
        click(button(activity.body, "Rename folder"));
        waitFor(() -> dialog() != null);
        click(button(dialog().getWindow().getDecorView(), "Rename folder"));
        waitFor(() -> activity.navigation.current() == Screen.CODE);

        assertFalse(Files.exists(igo));
        try (Stream<Path> backups = Files.list(Paths.get(SharedStorage.ROOT))) {
            Path backup = backups.filter(p -> p.getFileName().toString().startsWith("Backup_iGO_")).findFirst().get();
            assertEquals("mine", new String(Files.readAllBytes(backup.resolve("saved.txt"))));
        }
    }

    /** Open folder shows the storage root in Files; a folder removed there lets the flow go on on the return. */
    @Test public void openFolderShowsTheStorageRootAndTheReturnChecksAgain() throws Exception {
        MainActivity activity = blocked();
        click(button(activity.body, activity.t("open_folder")));
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, files.getAction());
        assertEquals("com.android.externalstorage.documents", files.getData().getAuthority());

        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        // The user removes the folder in Files and comes back: the gate checks again.
        Files.delete(igo.resolve("saved.txt"));
        Files.delete(igo);
        instrumentation.callActivityOnResume(activity);
        waitFor(() -> activity.navigation.current() == Screen.CODE);
    }
}
