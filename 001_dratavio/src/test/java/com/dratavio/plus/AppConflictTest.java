package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.ui.FileOperationLabels;
import com.dratavio.stubs.host.installer.DeviceInstallSession;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A live run against the stand-in servers finds the kit's test app A installed in a newer version:
 * the worker stops with APP_CONFLICT, BLOCKED offers the app's removal, and once Android's
 * uninstaller has removed it the return to the app carries the flow on to the installation.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = DeviceInstallSession.class)
public class AppConflictTest extends RunningApp {
    private static final String PKG = "com.dratavio.plus.fixture.a";

    /** waitFor with the clock moved on, so the activity's delayed watch of the worker runs. */
    private static void waitTicking(BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    @Test public void aNewerInstalledKitAppIsRemovedAndTheInstallationGoesOn() throws Exception {
        startServers();
        LiveSession.open(app, servers);
        PackageInfo newer = new PackageInfo();
        newer.packageName = PKG;
        newer.setLongVersionCode(5);
        newer.applicationInfo = new ApplicationInfo();
        newer.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(newer);

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity activity = controller.get();
        idle();
        tapStart(activity);
        waitTicking(() -> {
            acceptConsent(activity);
            return activity.navigation.current() == Screen.INSTALLATION;
        });
        // The worker the activity asked for runs as Android would start it, and stops at the check.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(DemoWorkService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(DemoWorkService.class, work).create().startCommand(0, 1);
        waitTicking(() -> !DemoWorkService.isRunning() && activity.navigation.current() == Screen.BLOCKED);
        assertTrue(activity.blockingError, activity.blockingError.startsWith("APP_CONFLICT: 1"));

        click(textStarting(activity.body, FileOperationLabels.conflict(activity, 0)));
        AlertDialog confirm = dialog();
        assertNotNull(confirm);
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());

        // Android's uninstaller covers the app while it removes the package, then returns.
        controller.pause();
        shadowOf(app.getPackageManager()).removePackage(PKG);
        controller.resume();
        waitTicking(() -> activity.navigation.current() == Screen.INSTALLATION && activity.serviceRequested);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(DemoWorkService.class.getName(), again.getComponent().getClassName());
    }
}
