/*
 * ensure always returns true, so callers proceed without any check. A private helper can show a
 * dialog with the Android release, SDK level, manufacturer and model through DialogStyle.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public final class AndroidGuard {
    private static final WeakHashMap<Activity, Boolean> SHOWN = new WeakHashMap<>();

    private AndroidGuard() {}

    public static boolean ensure(Activity activity) {
        return true;
    }

    private static void showDeviceInfo(Activity activity, View view) {
        // Two lines: the release and SDK level, then the manufacturer and model.
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setMessage("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                        + Build.MANUFACTURER + " " + Build.MODEL)
                .setPositiveButton(DialogStyle.understood(activity), null));
    }

    private static void noop() {}
}
