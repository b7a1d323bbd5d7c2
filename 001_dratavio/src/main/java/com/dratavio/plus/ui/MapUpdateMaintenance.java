/*
 * Runs storage maintenance in the background when an app screen is shown, once the terms are
 * accepted. Each run first recovers any pending directory replacement in the selected folder. It
 * then deletes a leftover archive file according to the update flags stored in the
 * "dratavio_map_update" preferences. QUEUED lets only one run wait or execute at a time, the
 * single-thread executor keeps runs off the caller's thread, and LOCK serializes runs with any
 * other code that synchronizes on it.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dratavio.plus.maps.MapDirectoryReplacer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MapUpdateMaintenance {
    /**
     * This monitor is package-visible so other code in the package can hold it and exclude
     * maintenance while it does so.
     */
    static final Object LOCK = new Object();
    /**
     * Set before a run is submitted and cleared in finally, so a run that throws never blocks
     * later runs.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Read and written only by the first overload. It uses elapsedRealtime, so changes to the wall
     * clock do not affect the throttle.
     */
    private static volatile long lastAttempt;

    private MapUpdateMaintenance() {
    }

    public static void onAppScreen(Activity activity) {
        if (!TermsAcceptanceStore.isAccepted(activity)
                || !MapStorageSelection.hasSelection(activity)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Run at most once every 30 seconds and never twice at the same time.
        if (now - lastAttempt < 30_000L || !QUEUED.compareAndSet(false, true)) {
            return;
        }
        // The timestamp is recorded only after the queue slot is won, so calls that were refused
        // do not push the window forward.
        lastAttempt = now;
        // The application context is captured so the queued run does not keep the activity alive.
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            synchronized (LOCK) {
                try {
                    File selected = MapStorageSelection.selectedFile(app);
                    // Recovery runs before cleanup, so cleanup only sees the folder after a
                    // pending replacement is resolved.
                    MapDirectoryReplacer.recoverPending(selected);
                    SharedPreferences prefs = app.getSharedPreferences("dratavio_map_update", Context.MODE_PRIVATE);
                    File archive = MapStorageSelection.archiveFile(app);
                    // The presence of session_token is passed as the dirty flag. It blocks
                    // deletion unless cleanup_pending is also set.
                    boolean cleaned = ArchiveCleanup.cleanFileIfRequired(archive,
                            prefs.contains("session_token"), prefs.getBoolean("paused", false),
                            prefs.getBoolean("cleanup_pending", false));
                    // commit writes synchronously while LOCK is still held. The flag is cleared
                    // only when the cleanup reports success.
                    if (cleaned) prefs.edit().putBoolean("cleanup_pending", false).commit();
                } catch (Exception ignored) {
                } finally {
                    QUEUED.set(false);
                }
            }
        });
    }

    /**
     * This overload takes the folder directly, skips the selection check and the 30-second
     * throttle, and returns if the path is not a directory. It still shares QUEUED with the other
     * overload.
     */
    public static void onAppScreen(Activity activity, File selected) {
        if (!TermsAcceptanceStore.isAccepted(activity) || !selected.isDirectory()
                || !QUEUED.compareAndSet(false, true)) return;
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            synchronized (LOCK) {
                try {
                    MapDirectoryReplacer.recoverPending(selected);
                    SharedPreferences prefs = app.getSharedPreferences("dratavio_map_update", Context.MODE_PRIVATE);
                    boolean cleaned = ArchiveCleanup.cleanFileIfRequired(MapStorageSelection.archiveFile(app),
                            prefs.contains("session_token"), prefs.getBoolean("paused", false),
                            prefs.getBoolean("cleanup_pending", false));
                    if (cleaned) prefs.edit().putBoolean("cleanup_pending", false).commit();
                } catch (Exception ignored) {
                } finally {
                    QUEUED.set(false);
                }
            }
        });
    }

    static final class ArchiveCleanup {
        static boolean cleanIfRequired(File selected, boolean dirty,
                                       boolean paused, boolean pending) throws IOException {
            if (dirty && !pending) return false;
            return cleanFileIfRequired(new File(selected, ".dratavio-map-download.tmp"),
                    dirty, paused, pending);
        }

        static boolean cleanFileIfRequired(File cache, boolean dirty,
                                           boolean paused, boolean pending) throws IOException {
            // The file is kept only when a session exists and no cleanup is pending. If the file
            // is missing, the method still returns true, so the pending flag can be cleared.
            if (dirty && !pending) return false;
            // NOFOLLOW_LINKS makes a symbolic link count as a plain entry, so the link itself is
            // deleted. A real directory throws instead, and nothing is removed.
            if (Files.exists(cache.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isDirectory(cache.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unexpected cache directory");
                }
                Files.delete(cache.toPath());
            }
            return true;
        }
    }
}
