/*
 * Sends PackageInstaller result broadcasts straight to PkgInstallReceiver. It then reads
 * PkgUpdater's private static RESULT map by reflection to see what a waiting install would
 * receive. A final status is stored under its session id; a pending-user-action status instead
 * starts the confirmation intent and stores nothing.
 */
package com.dratavio.plus.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PkgInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The broadcast PkgUpdater.install commits its session with, as the installer sends it. */
    private int[] deliver(int session, int status, Intent confirm) throws Exception {
        // setClass makes the broadcast explicit, so only PkgInstallReceiver receives it.
        app.sendBroadcast(new Intent(PkgUpdater.ACTION_RESULT).setClass(app, PkgInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling the main looper runs onReceive before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        Field results = PkgUpdater.class.getDeclaredField("RESULT");
        results.setAccessible(true);
        // Null when nothing was stored for this session; otherwise the first element holds the
        // status.
        return ((Map<Integer, int[]>) results.get(null)).get(session);
    }

    @Test public void resultReachesTheWaitingInstall() throws Exception {
        // Tests use different session ids, 41 and 42, because the map is static and outlives a
        // single test.
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED,
                deliver(41, PackageInstaller.STATUS_FAILURE_ABORTED, null)[0]);
    }

    @Test public void userActionOpensTheConfirmationAndKeepsWaiting() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Nothing is stored for a pending status, so the install keeps waiting for a later
        // broadcast.
        assertNull(deliver(42, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }
}
