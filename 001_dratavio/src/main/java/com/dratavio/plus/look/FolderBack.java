/*
 * Gives a navigation folder back its iGO name in the external storage root after it was renamed to
 * a Backup_iGO folder. renamed() records the backup path, target path and time in private
 * preferences. tick(), fed with MainActivity lifecycle actions, throttles and gates a check, then
 * runs work() on one background thread. work() moves a recorded backup back once waiting is over,
 * or does a one-time scan for the newest matching backup that holds a content folder. After a
 * move, HomeChoice.rescan runs on the main thread.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class FolderBack {

    private static final String MAIN = "com.dratavio.plus.MainActivity";
    private static final String IGO = "jp.pioneer.mbg.avicsync";
    private static final String PREFS = "dratavio_folder_back";
    private static final String TAG = "DrataVioFolder";
    /**
     * Used twice: as the minimum gap between checks in tick and as the minimum wait after a
     * recorded rename.
     */
    private static final long SETTLE = 3000L;
    /**
     * Thirty minutes in milliseconds, during which a pending checkout delays the move back.
     */
    private static final long PAY_GRACE = 30L * 60L * 1000L;

    /**
     * Matches "Backup_iGO_", eight digits, an underscore, six digits and an optional suffix of one
     * to four digits.
     */
    private static final Pattern BACKUP =
            Pattern.compile("Backup_iGO_\\d{8}_\\d{6}(_\\d{1,4})?");
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps file moves from overlapping.
     */
    private static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * When set, these replace the real storage root and the installed-package check.
     */
    static volatile File trialRoot;
    static volatile Boolean trialIgo;

    private static long checkedAt;
    private static volatile boolean working;

    private FolderBack() {}

    /**
     * Commits synchronously so work() can see the record right away; any error is swallowed.
     */
    public static void renamed(Context c, Path backup, Path target) {
        try {
            if (c == null || backup == null || target == null) return;
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("backup", backup.toString())
                    .putString("target", target.toString())
                    .putLong("at", System.currentTimeMillis())
                    .commit();
            Log.i(TAG, "renamed by the app: "
                    + target.getFileName() + " -> " + backup.getFileName());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads a private boolean field of the activity by reflection; any failure counts as true,
     * which makes tick skip the check.
     */
    private static boolean flag(Activity act, String name) {
        try {
            Field f = act.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(act);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Asks DemoWorkService.isRunning by reflection; a failure is treated as running so nothing is
     * moved.
     */
    private static boolean worker(Activity act) {
        try {
            Class<?> s = Class.forName("com.dratavio.plus.DemoWorkService", true, act.getClassLoader());
            Method m = s.getMethod("isRunning", new Class<?>[0]);
            return Boolean.TRUE.equals(m.invoke(null, new Object[0]));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Acts only on the START action of MainActivity.
     */
    static void tick(final Activity act, String action) {
        try {
            if (act == null || !MAIN.equals(act.getClass().getName())) return;
            if (!"START".equalsIgnoreCase(action)) return;
            long now = SystemClock.elapsedRealtime();
            if (working) return;
            // Throttle example: with checkedAt 10000, a tick at 12000 is skipped and one at 13000
            // goes on. checkedAt is stamped before the later gates, so a blocked check also waits.
            if (checkedAt != 0 && now - checkedAt < SETTLE) return;
            checkedAt = now;
            if (HomeChoice.sessionActive(act)) return;
            if (Reinstall.active(act)) return;
            if (flag(act, "busy")) return;
            if (flag(act, "serviceRequested")) return;
            if (worker(act)) return;
            // Without all-files access, the root folders cannot be listed or moved.
            if (!Environment.isExternalStorageManager()) return;
            final android.content.Context app = act.getApplicationContext();
            working = true;
            ioExecutor.execute(new Runnable() {
                @Override public void run() {
                    boolean changed = false;
                    try {
                        changed = work(app);
                    } catch (Throwable t) {
                        Log.w(TAG, "check: " + t);
                    } finally {
                        // Cleared before the rescan is posted, so a later tick may start a new
                        // check.
                        working = false;
                    }
                    if (changed) {
                        UI.post(new Runnable() {
                            @Override public void run() {
                                HomeChoice.rescan(act);
                            }
                        });
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Without an override, only a mounted primary storage whose canonical path is
     * /storage/emulated/0 is accepted.
     */
    private static File root() throws Exception {
        if (trialRoot != null) return trialRoot;
        File s = Environment.getExternalStorageDirectory().getCanonicalFile();
        if (!"/storage/emulated/0".equals(s.getPath())) throw new java.io.IOException("storage root");
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new java.io.IOException("storage root");
        return s;
    }

    /**
     * True when an entry named igo in any letter case exists, or when iGO_Avic/content is a
     * directory.
     */
    private static boolean navigationFolder(File root, String[] names) {
        for (String n : names) if ("igo".equalsIgnoreCase(n)) return true;
        return new File(new File(root, "iGO_Avic"), "content").isDirectory();
    }

    /**
     * A checkout counts as in progress only when a non-empty checkout_request equals the stored
     * request_id.
     */
    private static boolean paying(Context c) {
        try {
            String req = c.getSharedPreferences("purchase_ui_v1", Context.MODE_PRIVATE)
                    .getString("checkout_request", "");
            return !req.isEmpty() && req.equals(c.getSharedPreferences("live_v061", Context.MODE_PRIVATE)
                    .getString("request_id", ""));
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean igoInstalled(Context c) {
        if (trialIgo != null) return trialIgo;
        try {
            c.getPackageManager().getPackageInfo(IGO, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean work(Context c) throws Exception {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Nothing is done while the live_v061 active flag is set.
        if (c.getSharedPreferences("live_v061", Context.MODE_PRIVATE).getBoolean("active", false))
            return false;
        File root = root();
        String[] names = root.list();
        if (names == null) return false;

        String backupPath = sp.getString("backup", "");
        if (!backupPath.isEmpty()) {
            File backup = new File(backupPath);
            File target = new File(sp.getString("target", ""));
            // The record is dropped if either path is not a direct child of the root, the names do
            // not fit, the backup is gone, or a navigation folder already exists.
            if (!root.equals(backup.getParentFile()) || !root.equals(target.getParentFile())
                    || !BACKUP.matcher(backup.getName()).matches()
                    || !"igo".equalsIgnoreCase(target.getName())
                    || !backup.isDirectory()
                    || navigationFolder(root, names)) {
                sp.edit().remove("backup").remove("target").remove("at").commit();
                return false;
            }
            // If "at" was two seconds ago, elapsed 2000 is below SETTLE and the move waits. A
            // negative elapsed skips both waits.
            long elapsed = System.currentTimeMillis() - sp.getLong("at", 0);
            if (elapsed >= 0 && elapsed < SETTLE) return false;
            if (elapsed >= 0 && elapsed < PAY_GRACE && paying(c)) return false;
            // Files.move fails when the target exists; the exception leaves the record in place
            // for a later tick.
            java.nio.file.Files.move(backup.toPath(), target.toPath());
            // legacy_checked is also set here, so the one-time scan below never runs after a
            // recorded move back.
            sp.edit().remove("backup").remove("target").remove("at")
                    .putBoolean("legacy_checked", true).commit();
            Log.i(TAG, "name given back: " + backup.getName() + " -> " + target.getName());
            return true;
        }

        // The scan for older backups runs at most once.
        if (sp.getBoolean("legacy_checked", false)) return false;

        File body = null;
        if (igoInstalled(c) && !navigationFolder(root, names)) {
            File[] entries = root.listFiles();
            if (entries != null) {
                for (File d : entries) {
                    if (!d.isDirectory()) continue;
                    if (!BACKUP.matcher(d.getName()).matches()) continue;
                    if (!new File(d, "content").isDirectory()) continue;
                    // The digits have fixed width, so the greatest name compared as text is the
                    // newest backup; a suffixed name sorts after the same name without one.
                    if (body == null || d.getName().compareTo(body.getName()) > 0) body = d;
                }
            }
            if (body != null) {
                java.nio.file.Files.move(body.toPath(), new File(root, "iGO").toPath());
                Log.i(TAG, "name given back (renamed by an earlier version): "
                        + body.getName() + " -> iGO");
            }
        }
        // Set even when nothing matched, so the scan is not repeated.
        sp.edit().putBoolean("legacy_checked", true).commit();
        return body != null;
    }
}
