/*
 * Checks and obtains broad write access to shared storage, finds the shared storage root and
 * reports its free space. From API 30 on, access means all-files access, which the user grants on
 * a settings screen; below that it is the runtime WRITE_EXTERNAL_STORAGE permission. root() guards
 * free(), and both signal problems as IOException with a code string. preflight hands the space
 * check to InstallationSpaceBudget and lets whatever it throws pass through unwrapped.
 */
package com.dratavio.plus;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.dratavio.plus.ui.InstallationSpaceBudget;
import com.dratavio.share.plus.PageTransitions;

import java.io.File;
import java.io.IOException;

final class StorageAccess {
    /**
     * Request code for requestPermissions below API 30. The activity's permission-result callback
     * must match it, because the settings-screen path on newer releases returns no result at all.
     */
    static final int REQUEST = 100;

    static boolean granted(Context context) {
        return Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            // Opens the settings page for this package by URI. If no activity handles that page,
            // it falls back to the general all-files list, where the user has to find the app.
            // Either way the caller must call granted() again later.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            try {
                PageTransitions.start(activity, intent);
            } catch (ActivityNotFoundException ignored) {
                PageTransitions.start(activity,
                        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            activity.requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST);
        }
    }

    static File root() throws IOException {
        // Canonicalizing resolves links, so the exact string comparison below works even when the
        // directory is reached through an alias.
        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
        if (!root.getPath().equals("/storage/emulated/0")) {
            throw new IOException("UNSUPPORTED_STORAGE_ROOT");
        }
        // Only MEDIA_MOUNTED passes, so read-only or missing media also yields
        // STORAGE_UNAVAILABLE.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("STORAGE_UNAVAILABLE");
        }
        return root;
    }

    static long free() throws IOException {
        // Bytes available to this app on the root's filesystem. It fails with the same IOException
        // codes as root().
        return new StatFs(root().getPath()).getAvailableBytes();
    }

    static void preflight(Context context, long reserve) {
        try {
            // Anything thrown here, including checked exceptions, reaches the caller as its
            // original type, even though this method declares none.
            InstallationSpaceBudget.preflight(context, reserve);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime and never fails. The RuntimeException return type only
        // lets callers write "throw sneakyThrow(...)", so the compiler sees that the branch ends.
        throw (T) thrown;
    }
}
