/*
 * Checks that SoftwareUpdates.packageResult reports a declined install with a dialog saying the
 * update was canceled in Android. The private static packageOwner field is set by reflection to a
 * weak reference to the test activity.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftwareUpdatesTest {
    /** A refusal in PkgUpdater's own words ("key: declined N time(s) ...") is reported as declined. */
    @Test public void aDeclinedUpdateIsReportedAsDeclined() throws Exception {
        // windowFocusChanged(true) gives the activity window focus before the result arrives.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // The packages action records the activity that started the manual check.
        Field owner = SoftwareUpdates.class.getDeclaredField("packageOwner");
        owner.setAccessible(true);
        owner.set(null, new WeakReference<>(activity));
        // Follows the declined form described above: key, a count of 2, and the offered-again
        // note.
        SoftwareUpdates.packageResult(activity, "camsam: declined 2 time(s), offered again later (2.0)");
        // Idling the main looper runs any posted work, so the dialog is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("canceled in Android"));
    }
}
