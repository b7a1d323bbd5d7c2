/*
 * Flips one byte of the kit's test APK after the servers start and the session opens, then drives
 * the real flow: START, consent, and the worker run as a started service. It then waits, moving
 * the clock, until the worker has stopped. The report dialog is then used through its positive
 * button first and its neutral button second.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.ui.ConsentTexts;
import com.dratavio.plus.ui.FailureReporter;

import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A kit APK that changed on the server after its checksum was listed fails the live installation:
 * INSTALLATION shows the localized reason and "Error details", which opens the text report to copy
 * and, from there, the details with Help. On a normal START the button stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ErrorDetailsTest extends RunningApp {
    @Test public void aHashMismatchShowsItsReasonAndTheReportBehindErrorDetails() throws Exception {
        startServers();
        LiveSession.open(app, servers);
        try (RandomAccessFile apk = new RandomAccessFile(kit.resolve("dratavio-test-a.apk").toFile(), "rw")) {
            // XORing the byte at offset 100 with 0xFF flips all its bits (0x41 becomes 0xBE), so
            // the served file no longer matches its listed checksum.
            apk.seek(100);
            int value = apk.read();
            apk.seek(100);
            apk.write(value ^ 0xFF);
        }
        MainActivity activity = start();
        String label = ConsentTexts.get(activity, "error_details");
        // The button already exists in the body, kept GONE while nothing has failed.
        assertEquals(View.GONE, button(activity.body, label).getVisibility());

        tapStart(activity);
        waitFor(() -> {
            acceptConsent(activity);
            return activity.navigation.current() == Screen.INSTALLATION;
        });
        Intent work = shadowOf(app).getNextStartedService();
        // Robolectric does not run a requested service by itself, so the test builds it from the
        // recorded intent and delivers one start command.
        Robolectric.buildService(DemoWorkService.class, work).create().startCommand(0, 1);
        waitFor(() -> {
            // Each poll moves the clock 100 ms so the activity's delayed checks of the worker get
            // to run.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return !DemoWorkService.isRunning() && button(activity.body, label) != null;
        });
        assertTrue(shows(activity.body, FailureReporter.friendlyDiagnostics(activity, "SHA_MISMATCH")));
        Button details = button(activity.body, label);
        assertEquals(View.VISIBLE, details.getVisibility());

        click(details);
        AlertDialog report = dialog();
        assertNotNull(report);
        // The positive button puts the text report on the clipboard; it holds the phase and
        // whether the worker is running.
        click(report.getButton(AlertDialog.BUTTON_POSITIVE));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Phase: ERROR") && copied.contains("Worker running: false"));
        // The neutral button opens the details dialog, whose negative button is the localized
        // contact-support action.
        click(report.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(activity.t("contact_support"), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
