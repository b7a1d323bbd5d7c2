package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.install.InstallCoordinator;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.ui.PurchaseTexts;
import com.dratavio.stubs.host.installer.DeviceInstallSession;
import com.dratavio.stubs.host.storage.SharedStorage;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * MainActivity as the app starts it, with the real UiApplication, on the stood-in host (keystore,
 * shared storage, installer results) against the stand-in servers, which offer the demo kit the
 * build made. Conscrypt is off so that the servers' JDK TLS can start in-process.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = DeviceInstallSession.class)
public class MainActivityTest extends RunningApp {
    @Before public void standInServers() throws Exception {
        startServers();
    }

    /** Runs the UI thread (and its delayed posts) until the screen shows, while io and the network work. */
    private static void await(MainActivity activity, Screen screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (activity.navigation.current() != screen && System.currentTimeMillis() < end) pump(20);
        assertEquals(activity.blockingError, screen, activity.navigation.current());
    }

    /**
     * Runs up to count UI-thread tasks one at a time, moving the clock on 20 ms whenever none is due,
     * then lets the other threads work a moment. The screen can relayout on every frame, so the
     * looper is never idle and idleFor would not return.
     */
    private static void pump(int count) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            if (!looper.isIdle()) looper.runOneTask();
            else ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        Thread.sleep(10);
    }

    /** START to CODE through "I already have an access code" and the requirements check. */
    private MainActivity code() throws InterruptedException {
        MainActivity activity = start();
        RunningApp.button(activity.body, PurchaseTexts.get(Texts.language(activity), "code_ready")).performClick();
        await(activity, Screen.CODE);
        return activity;
    }

    private static void type(MainActivity activity, String code) {
        for (int i = 0; i < activity.body.getChildCount(); i++) {
            if (activity.body.getChildAt(i) instanceof EditText) ((EditText) activity.body.getChildAt(i)).setText(code);
        }
    }

    /** Ticks both consent boxes of an open card and continues. */
    private static void consent(MainActivity activity) throws InterruptedException {
        pump(50);
        acceptConsent(activity);
    }

    private static View tagged(View root, String tag) {
        return root.getRootView().findViewWithTag(tag);
    }

    @Test public void startShowsTheStartButtonAndUiControllerAttaches() {
        MainActivity activity = start();
        assertEquals(Screen.START, activity.navigation.current());
        View content = activity.findViewById(android.R.id.content);
        Button startButton = RunningApp.button(content, com.dratavio.plus.look.HomeChoice.startLabel(activity, activity.t("resume")));
        assertNotNull(startButton);
        assertTrue(startButton.isShown());
        assertNull(tagged(content, "dratavio.ui.failure"));
    }

    @Test public void demoRunInstallsTheKit() throws Exception {
        MainActivity activity = code();
        type(activity, "DEMO-061");
        RunningApp.button(activity.body, activity.t("activate")).performClick();
        consent(activity);
        await(activity, Screen.INSTALLATION);
        assertTrue(activity.serviceRequested);
        PackageManager packages = app.getPackageManager();
        InstallCoordinator installer = InstallCoordinator.get(app);
        // Each worker run stops at one APK; the installer's success starts the next run.
        for (int apk = 0; apk < 2; apk++) {
            work(activity);
            assertEquals("WAIT_APK", activity.flow.phase());
            long end = System.currentTimeMillis() + 20_000;
            while (installer.snapshot().state != InstallCoordinator.State.AWAITING_RESULT && System.currentTimeMillis() < end) pump(20);
            assertEquals(installer.snapshot().message, InstallCoordinator.State.AWAITING_RESULT, installer.snapshot().state);
            // The device installs the staged APK and reports success to the session's receiver.
            File staged = DemoWorkService.downloadFile(app, new JSONObject(activity.flow.p.getString("pending_apk", "{}")));
            shadowOf(packages).installPackage(packages.getPackageArchiveInfo(staged.getPath(), PackageManager.GET_SIGNING_CERTIFICATES));
            String name = new JSONObject(activity.flow.p.getString("pending_apk", "{}")).getString("package");
            DeviceInstallSession.result(app, installer.snapshot().sessionId, PackageInstaller.STATUS_SUCCESS, name);
            end = System.currentTimeMillis() + 20_000;
            while (!activity.serviceRequested && System.currentTimeMillis() < end) pump(20);
        }
        work(activity);
        await(activity, Screen.COMPLETE);
        assertTrue(new File(SharedStorage.ROOT, "iGO").isDirectory());
    }

    /** Runs the worker the activity asked for, as Android would, until it stops. */
    private void work(MainActivity activity) throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DemoWorkService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DemoWorkService.class, start).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30_000;
        do pump(20); while (DemoWorkService.isRunning() && System.currentTimeMillis() < end);
        pump(20);
    }

    @Test public void aWrongCodeStaysOnCodeWithTheRefusal() throws Exception {
        MainActivity activity = code();
        type(activity, "WRONG-CODE-1");
        RunningApp.button(activity.body, activity.t("activate")).performClick();
        consent(activity);
        assertEquals(Screen.CHECKING, activity.navigation.current());
        await(activity, Screen.CODE);
        // The stand-in licence server refuses; its reason is shown under the code field.
        TextView refusal = activity.body.findViewWithTag("dratavio.code.refusal");
        assertTrue(refusal.getText().length() > 0);
        assertTrue(!activity.session().active());
    }

    @Test public void anEmptyCodeIsNotSent() throws Exception {
        MainActivity activity = code();
        RunningApp.button(activity.body, activity.t("activate")).performClick();
        assertEquals(Screen.CODE, activity.navigation.current());
        assertTrue(!activity.busy);
        assertNull(activity.findViewById(android.R.id.content).findViewWithTag("dratavio.consent.overlay"));
    }

    @Test public void systemBackOnCodeReturnsToStart() throws Exception {
        MainActivity activity = code();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump(20);
        assertEquals(Screen.START, activity.navigation.current());
        assertTrue(!activity.isFinishing());
    }

    @Test public void missingStoragePermissionShowsThePermissionScreen() {
        SharedStorage.grant(false);
        MainActivity activity = start();
        RunningApp.button(activity.body, HomeChoice.startLabel(activity, activity.t("resume"))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Screen.PERMISSION, activity.navigation.current());
        assertNotNull(RunningApp.button(activity.body, activity.t("give_permission")));
    }
}
