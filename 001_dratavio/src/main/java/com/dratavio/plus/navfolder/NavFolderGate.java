/*
 * Decides whether the map-update button may appear for a user without a map session. The button
 * updates the maps inside the navigation folder, so it is hidden when storage can be inspected and
 * shared storage holds no iGO folder at all. Without storage access nothing can be known, and the
 * button stays, since tapping it is what asks for the permission. shown notes the screen on which
 * the button was last put up, logging only a change of screen because it runs on every refresh.
 */
package com.dratavio.plus.navfolder;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class NavFolderGate {
    private static String lastScreen;

    private NavFolderGate() {}

    public static boolean hide(Activity activity, boolean storageGranted) {
        if (!storageGranted) return false;
        try {
            return !new File(Environment.getExternalStorageDirectory(), "iGO").isDirectory();
        } catch (RuntimeException e) {
            // Storage that cannot be asked leaves the button in place.
            return false;
        }
    }

    public static synchronized void shown(String screen) {
        if (screen == null || screen.equals(lastScreen)) return;
        lastScreen = screen;
        Log.i("DrataVio-NavFolder", "map update button on " + screen);
    }
}
