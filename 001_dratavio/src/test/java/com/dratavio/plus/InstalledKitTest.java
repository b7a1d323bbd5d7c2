package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.look.Reinstall;
import com.dratavio.share.plus.SoftwareUpdates;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * START after the kit was installed: an activated live session the flow completed (set up by test
 * code, as LiveSession does), against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InstalledKitTest extends RunningApp {
    private MainActivity startInstalled() throws Exception {
        startServers();
        LiveSession.open(app, servers);
        new SessionStore(app, false).complete();
        return start();
    }

    private static void kitOffer(MainActivity activity, int choice) {
        click(button(activity.body, HomeChoice.kitText(activity)));
        click(dialog().getButton(choice));
    }

    @Test public void theKitButtonBuysANewCodeOrEntersOneForANewRun() throws Exception {
        MainActivity activity = startInstalled();
        SharedPreferences live = app.getSharedPreferences("live_v061", 0);

        // Buy reserves a request at the shop and opens its checkout page; nothing is paid, so the
        // installed run stays as it was.
        kitOffer(activity, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> {
            acceptConsent(activity);
            acceptPrivacy();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals("shop.example", checkout.getData().getHost());
        assertEquals(Screen.START, activity.navigation.current());
        assertTrue(live.getBoolean("completed", false) && !live.getBoolean("active", false));

        // Enter code sets the installed run aside and opens the code entry for the reserved number.
        int number = app.getSharedPreferences("dratavio_reinstall", 0).getInt("number", 0);
        kitOffer(activity, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> {
            acceptConsent(activity);
            TextView heading = activity.body.findViewWithTag("dlx.code.t1");
            return activity.navigation.current() == Screen.CODE && heading != null
                    && heading.getText().toString().matches(".*№\\D?" + number);
        });
        assertTrue(Reinstall.active(app));
        assertFalse(live.getBoolean("completed", false));
    }

    /**
     * The installed app is signed like the stand-in's dratavio-plus.apk (6.41, data/updates.json)
     * and older; the stand-in lists no companion app, as its kit holds none.
     */
    @Test public void theAppUpdatesButtonListsTheNewerRelease() throws Exception {
        Files.copy(kit.resolve("dratavio-test-a.apk"), kit.resolve("dratavio-plus.apk"));
        PackageManager pm = app.getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        own.signingInfo = pm.getPackageArchiveInfo(kit.resolve("dratavio-plus.apk").toString(),
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        own.setLongVersionCode(60134);
        // As in a new process: SoftwareUpdates keeps its last check in statics, which here outlive
        // a test (an earlier test's check may even end after its looper was reset).
        Field checking = SoftwareUpdates.class.getDeclaredField("checking");
        Field checkedAt = SoftwareUpdates.class.getDeclaredField("checkedAt");
        checking.setAccessible(true);
        checkedAt.setAccessible(true);
        checking.setBoolean(null, false);
        checkedAt.setLong(null, 0L);
        MainActivity activity = startInstalled();
        waitFor(() -> {
            View apps = activity.body.findViewWithTag("dratavio.software.updates");
            return apps != null && apps.isShown() && apps.isEnabled();
        });
        click(activity.body.findViewWithTag("dratavio.software.updates"));
        // The self-update check of START may offer the same release in a dialog of its own.
        AlertDialog[] list = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && shown.isShowing()
                        && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).startsWith("DrataVio Plus:")) {
                    list[0] = (AlertDialog) shown;
                }
            }
            return list[0] != null;
        });
        assertEquals("DrataVio Plus: " + own.versionName + " → 6.41", shadowOf(list[0]).getMessage().toString());
        assertEquals("Update DrataVio Plus", list[0].getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
