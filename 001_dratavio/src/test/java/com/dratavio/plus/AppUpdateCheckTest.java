/*
 * Runs the manual update check twice, with the installed app set one version below the offered one
 * and then equal to it, and compares the title and message of the dialog each check shows. The APK
 * is copied into the kit and the servers started before either check, so both checks read the same
 * offer.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dratavio.plus.ui.UpdateTexts;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The version label's manual check against the stand-in dratavio-updates/v1/latest, which offers
 * version code 60196 of an APK whose signer the installed app is given here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdateCheckTest extends RunningApp {
    /** Title and message of the dialog the manual check shows. */
    private String check(long installedCode) throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo signed = pm.getPackageArchiveInfo(kit.resolve("dratavio-plus.apk").toString(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // Copying the archive's signing info onto the installed package's record gives the app the
        // same signer as the offered APK.
        own.signingInfo = signed.signingInfo;
        own.setLongVersionCode(installedCode);
        // Clearing Robolectric's record of shown dialogs lets the second call wait for its own
        // dialog, not the first one's.
        ShadowAlertDialog.reset();
        MainActivity activity = start();
        // The version label is found by its text, "v" plus the version name and a line break.
        click(textStarting(activity.getWindow().getDecorView(), "v" + own.versionName + "\n"));
        waitFor(() -> dialog() != null);
        return shadowOf(dialog()).getTitle() + "|" + shadowOf(dialog()).getMessage();
    }

    @Test public void manualCheckTellsANewerVersionFromAnUpToDateOne() throws Exception {
        Files.copy(Paths.get("target/kit/dratavio-test-a.apk"), kit.resolve("dratavio-plus.apk"));
        startServers();
        String language = Texts.language(app);
        // 60134 is below the offered 60196, so the title is "available"; at 60196 the dialog keeps
        // the check title and says the app is current.
        assertTrue(check(60134).startsWith(UpdateTexts.get(language, "available") + "|"));
        assertEquals(UpdateTexts.get(language, "check") + "|" + UpdateTexts.get(language, "current"), check(60196));
    }
}
