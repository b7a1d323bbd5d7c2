/*
 * Stand-in for the device's shared storage /storage/emulated/0 on the Robolectric host. The app
 * accepts no other root (it compares the canonical path with "/storage/emulated/0"), so the
 * host's own directory of that name is used: install creates it empty, reports it mounted as
 * Environment's external storage, grants this app all-files access (the app op Android checks
 * in Environment.isExternalStorageManager), makes it the user's external storage list, and gives
 * StatFs a free space for it. Only the host installs it (tests and the start command).
 */
package com.dratavio.stubs.host.storage;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class SharedStorage {
    public static final String ROOT = "/storage/emulated/0";
    private static final int BLOCK = 4096;

    private SharedStorage() {
    }

    /** Empties the stood-in storage and makes it the app's granted external storage. */
    public static File install(long freeBytes) throws IOException {
        Path root = Paths.get(ROOT);
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    if (!path.equals(root)) Files.delete(path);
                }
            }
        }
        Files.createDirectories(root);
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        externalDirs(root.toFile());
        blocks(freeBytes);
        grant(true);
        return root.toFile();
    }

    /**
     * The user's external storage list, which Environment.isExternalStorageManager and the app's
     * external files directories read; Robolectric keeps it empty and offers no setter for it.
     */
    @SuppressWarnings("unchecked")
    private static void externalDirs(File root) {
        try {
            Field field = ShadowEnvironment.class.getDeclaredField("externalDirs");
            field.setAccessible(true);
            List<File> dirs = (List<File>) field.get(null);
            dirs.clear();
            dirs.add(root);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Robolectric's external storage list is not reachable", error);
        }
    }

    /** Free space StatFs reports for the storage. */
    public static void blocks(long freeBytes) {
        int free = (int) Math.min(Integer.MAX_VALUE, freeBytes / BLOCK);
        ShadowStatFs.registerStats(ROOT, free, free, free);
    }

    /** Gives or takes this app's all-files access. */
    public static void grant(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
