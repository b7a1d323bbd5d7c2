/*
 * Keeps a fixed set of companion packages current from an update server. A check starts from a
 * screen or from background work, is throttled through shared preferences, and then runs on a
 * daemon thread. That thread fetches the published list and, for each known key, compares version
 * codes and signing-certificate hashes, then asks the user through a dialog posted to the main
 * thread. On consent it downloads the APK with size and SHA-256 checks and commits it through a
 * PackageInstaller session whose result arrives through finished(). Per-key refusal and
 * unknown-build records in preferences decide when an offer may return, and successful installs
 * gather in UPDATED for one summary dialog at the end of the pass.
 */
package com.dratavio.plus.traffic;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.dratavio.plus.Texts;
import com.dratavio.share.plus.SoftwareUpdates;
import com.dratavio.share.plus.UpdatePresenceGuard;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Обновление своих программ с сервера обновлений.
 *
 * Загружает список опубликованных пакетов, сравнивает коды версий с
 * установленными, сверяет подпись, предлагает обновление, скачивает APK с
 * проверкой размера и SHA-256 и ставит его через PackageInstaller.
 *
 * Отказ пользователя запоминается (код версии, время, число отказов), и
 * следующее предложение откладывается по {@link #OFFER_AGAIN}.
 *
 * Итог последней проверки хранится в prefs `pkg_result`.
 */
public final class PkgUpdater {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private PkgUpdater() {}

    /**
     * Log tag for every result line and every dialog failure.
     */
    private static final String TAG = "MaplinkPkg";
    /**
     * Default server root. run() appends "/packages" for the list and "/package?key=…&have=…" for
     * probes and downloads; a loopback root from testBase() replaces it for the whole pass.
     */
    private static final String BASE =
            "https://updates.example/wp-json/maplink-updates/v1";
    /**
     * Lowercase hex SHA-256 of a signing certificate. Both the signer_sha256 field of each
     * published entry and the hash of the installed package's first signer must equal it, or the
     * entry is rejected before any download.
     */
    private static final String SIGNER =
            "8e001770e6bff5a88f9d5e9c221be2c71e11e792fe91ca9683a66f2ccafd5c74";
    /**
     * Upper bound for the announced APK size, 200 MiB; a larger announced size makes one() answer
     * "bad answer".
     */
    private static final long MAX_APK = 200L * 1024 * 1024;
    private static final long HOUR = 60L * 60 * 1000L;
    /**
     * Minimum gap between repeated probes about a build the server reported as unknown, unless the
     * check is forced.
     */
    private static final long ASK_AGAIN = 24L * HOUR;
    /** Пауза до нового предложения после 1, 2, 3 и более отказов. */
    private static final long[] OFFER_AGAIN = {
            HOUR, 2 * HOUR, 24 * HOUR, 48 * HOUR
    };

    /**
     * Maps a refusal count to its pause. Zero or less gives 0, counts 1 to 4 index OFFER_AGAIN
     * directly, and anything above 4 stays on the last entry; for example, 7 refusals give
     * min(7,4)-1 = 3, which is 48 hours.
     */
    static long waitAfter(int refused) {
        if (refused <= 0) return 0;
        return OFFER_AGAIN[Math.min(refused, OFFER_AGAIN.length) - 1];
    }

    /**
     * Counts refusals only while the stored refused code equals the code being offered now, so a
     * newly published version starts again from zero; a matching code with no stored count is
     * treated as 3.
     */
    private static int refusals(android.content.SharedPreferences sp,
                                String key, long code) {
        if (sp.getLong("pkg_refused_code_" + key, 0) != code) return 0;
        return sp.getInt("pkg_refused_n_" + key, 3);
    }

    /** Есть ли отказ, чей запрет уже дошёл до своего времени. */
    private static boolean offerDue(android.content.SharedPreferences sp,
                                    long now, long last) {
        // Walks every known key, so an expiring pause for any package can reopen the hourly gate
        // in check().
        for (String key : APPS.keySet()) {
            long code = sp.getLong("pkg_refused_code_" + key, 0);
            // A code of 0 means no refusal is recorded for this key.
            if (code <= 0) continue;
            long at = sp.getLong("pkg_refused_at_" + key, 0);
            // Example: one refusal at 10:00 gives a 1-hour pause. With the last check at 10:30 and
            // now 11:05, 11:05 ≥ 11:00 and 10:30 < 11:00, so the check goes ahead. A later check
            // at 11:20, with last = 11:05, finds the deadline already behind last and ignores it.
            long wait = waitAfter(refusals(sp, key, code));
            if (at > now) return true;                          // часы ушли назад
            // срок истёк уже после прошлой проверки
            if (now >= at + wait && last < at + wait) return true;
        }
        // No key has a pause that ran out since the previous check.
        return false;
    }

    /**
     * Maps server keys to package names. run() skips any published entry whose key is absent here
     * or whose "package" field names a different package, so only these packages are ever touched.
     */
    private static final Map<String, String> APPS = new HashMap<>();
    static {
        APPS.put("igo", "jp.pioneer.mbg.avicsync");
        APPS.put("camsam", "com.camsam.plus");
        APPS.put("scale", "com.danlexway.igoscale");
        APPS.put("geoshare", "page.ooooo.geoshare");
    }

    /**
     * Display names by key. displayName() uses this map except for "scale", which it translates
     * itself, and falls back to the raw key.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("igo", "iGO");
        NAMES.put("camsam", "CamSam");
        NAMES.put("scale", "Масштаб iGO");
        NAMES.put("geoshare", "Share Geo");
    }

    /**
     * Программы, обновлённые в этом проходе; в конце прохода они показываются
     * одним итоговым окном.
     */
    private static final List<String> UPDATED = new ArrayList<>();

    /** Идёт ли проверка прямо сейчас. */
    private static volatile boolean running = false;

    /** Можно спрашивать, идёт ли сейчас обновление программ. */
    static boolean busy() { return running; }

    /**
     * Handler on the main looper. All dialogs and toasts go through it because the check itself
     * runs on a worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set once by watch() so the job and the lifecycle callbacks are registered only once per
     * process; it is read and written under the class lock.
     */
    private static boolean watching = false;

    /**
     * Последний видимый экран: окна показываются поверх него, а если экрана
     * нет — оверлеем.
     */
    private static volatile WeakReference<Activity> front =
            new WeakReference<>(null);

    /**
     * Only an Application context is accepted; any other context returns without setting watching,
     * so a later call can still register. Once registered, the resumed activity is tracked in
     * front so dialogs can attach to whatever screen is visible.
     */
    private static synchronized void watch(final Context c) {
        if (watching || !(c instanceof Application)) return;
        watching = true;
        // Своя периодическая проверка обновлений.
        PkgCheckJob.schedule(c);

        ((Application) c).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity a) {
                        // Each resumed screen becomes the host for later dialogs.
                        front = new WeakReference<>(a);
                    }
                    public void onActivityPaused(Activity a) {
                        // The reference is cleared only if the pausing screen is the one held, so
                        // a pause that arrives after the next screen's resume does not wipe the
                        // newer reference.
                        if (front.get() == a) front = new WeakReference<>(null);
                    }
                    public void onActivityCreated(Activity a, Bundle b) {}
                    public void onActivityStarted(Activity a) {}
                    public void onActivityStopped(Activity a) {}
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    public void onActivityDestroyed(Activity a) {}
                });
    }

    /** Проверить обновления при открытии экрана. */
    public static void maybeCheck(Activity a) {
        // Any failure is swallowed, so opening a screen never fails because of the updater.
        try {
            watch(a.getApplicationContext());
            // Set directly so the dialog host is known even before any lifecycle callback fires.
            front = new WeakReference<>(a);                     // виден прямо сейчас
            // Runs before check() so a version increase of the app itself is announced even when
            // the throttle stops the package check.
            selfUpdated(a.getApplicationContext());
            check(a.getApplicationContext());
        } catch (Throwable t) {}
    }

    /** Проверить обновления из фоновой работы. */
    public static void background(Context c) {
        // Same sequence as maybeCheck(), but without a visible screen, so dialogs fall back to the
        // overlay window or are skipped.
        if (c == null) return;
        try {
            watch(c.getApplicationContext());
            selfUpdated(c.getApplicationContext());
            check(c.getApplicationContext());
        } catch (Throwable t) {}
    }

    /**
     * Gate order: an already running pass stops everything. When SoftwareUpdates.manualPackages()
     * is true the pass is forced past both timers. Otherwise at least one minute must have passed
     * since pkg_checked, and then an offer pause must have expired, the clock must have gone back,
     * or the full interval must have elapsed.
     */
    private static void check(Context app) {
        if (running) return;
        final boolean wanted = SoftwareUpdates.manualPackages();
        SharedPreferences sp = TrafficConfig.prefs(app);
        long now = System.currentTimeMillis();
        long last = sp.getLong("pkg_checked", 0);
        // Ручную проверку таймер не сдерживает; иначе — не чаще раза в минуту.
        boolean forced = wanted;
        // The last <= now test handles a clock moved backwards: with last in the future the minute
        // throttle is skipped instead of blocking checks until the clock catches up.
        if (!forced && last <= now && (now - last) < 60_000L) return;
        String base = testBase(app);
        // Дальше — только если подошёл срок отложенного предложения, часы ушли
        // назад или истёк интервал: час, для тестового сервера — минута.
        if (!forced && !offerDue(sp, now, last) && last <= now
                && (now - last) < (base != null ? 60_000L : HOUR)) return;
        // The timestamp is stored before the pass starts, so a pass that fails or hangs still
        // counts toward the throttle.
        sp.edit().putLong("pkg_checked", now).apply();
        // Set on the calling thread before the worker starts, so a second call right after sees
        // it. The worker clears it when done, also after an error, because the catch never
        // rethrows.
        running = true;
        final String test = base;
        final Context c = app;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // When a test root exists, it replaces the default server for the whole pass.
                    PkgUpdater.run(c, test != null ? test : BASE, forced);
                } catch (Throwable err) {
                    // Ошибку сети тоже записываем в строку итога.
                    try { note(c, "check failed: "
                            + err.getClass().getSimpleName() + " " + err.getMessage()); } catch (Throwable ig) {}
                }
                running = false;
            }
        }, "maplink-pkg-update");
        // A daemon thread, so a pending pass never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Итог последней проверки. */
    public static String lastResult(Context c) {
        // Empty string when no pass has written a result yet.
        SharedPreferences sp = TrafficConfig.prefs(c);
        return sp.getString("pkg_result", "");
    }

    /** Записать итог и в журнал, и в настройки. */
    private static void note(Context c, String s) {
        // The line goes to SoftwareUpdates.packageResult, to the log, and to the pkg_result
        // preference that lastResult() reads back.
        SoftwareUpdates.packageResult(c, s);
        Log.i(TAG, s);
        TrafficConfig.prefs(c).edit().putString("pkg_result", s).apply();
    }

    /**
     * Адрес тестового сервера — только из файла dlx_updates_test.txt на
     * устройстве и только если это loopback-адрес с портом, иначе null.
     */
    private static String testBase(Context c) {
        // Any read error yields null, which keeps the default server.
        try {
            java.io.File d = c.getExternalFilesDir(null);
            java.io.File f = d == null ? null : new java.io.File(d, "dlx_updates_test.txt");
            // Files over 64 bytes are rejected outright; the buffer below is sized to that limit.
            if (f == null || !f.isFile() || f.length() > 64) return null;
            byte[] b = new byte[64];
            int n;
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                n = in.read(b);
            }
            if (n <= 0) return null;
            String s = new String(b, 0, n, java.nio.charset.StandardCharsets.US_ASCII).trim();
            return s.matches("http://127\\.0\\.0\\.1:\\d{2,5}") ? s : null;
        } catch (Throwable t) { return null; }
    }

    private static void run(Context c, String base, boolean forced) throws Exception {
        // http() caps the list answer at 200000 bytes. A non-200 status or bad JSON throws into
        // check(), which records "check failed".
        JSONObject m = new JSONObject(new String(
                http(base + "/packages", 200000), StandardCharsets.UTF_8));
        JSONArray packages = m.getJSONArray("packages");
        PackageManager pm = c.getPackageManager();
        StringBuilder r = new StringBuilder();
        // At most the first 16 entries are examined; null or non-object entries are skipped.
        for (int i = 0; i < packages.length() && i < 16; i++) {
            JSONObject p = packages.optJSONObject(i);
            if (p == null) continue;
            String key = p.optString("key", "");
            String pkg = APPS.get(key);
            // Key and package must agree with APPS, so a server entry cannot point an update at a
            // different package.
            if (pkg == null || !pkg.equals(p.optString("package", ""))) continue;
            // Ошибка одной программы не останавливает остальные.
            String line;
            try {
                line = one(c, pm, base, key, pkg, p, forced);
            } catch (Throwable t) {
                line = "error " + t.getClass().getSimpleName() + " " + t.getMessage();
            }
            if (r.length() > 0) r.append(" | ");
            // Result format is "key: outcome" joined by " | ", e.g. "camsam: up to date 2.0 |
            // scale: not installed".
            r.append(key).append(": ").append(line);
        }
        // The result is written once per pass, after all entries.
        note(c, r.length() == 0 ? "nothing published" : r.toString());

        // Итоговое окно для всех программ, обновлённых за этот проход.
        done(c);
    }

    /**
     * Текст итогового окна: одна программа — с версией, если она известна,
     * несколько — списком.
     */
    public static String doneText(Context c, java.util.List<String> names) {
        // Entries look like "name\nversion"; the app's own entry may carry an empty version.
        // Example: "CamSam\n3.1" gives name "CamSam" and ver "3.1", while "X\n" gives an empty ver
        // and the sentence without a version.
        if (names.size() == 1) {
            String n = names.get(0);
            int i = n.lastIndexOf('\n');
            // Spaces become no-break spaces so the name is not split across lines in the dialog.
            String name = (i < 0 ? n : n.substring(0, i)).replace(' ', '\u00a0');
            String ver = i < 0 ? "" : n.substring(i + 1).trim();
            if (ver.isEmpty()) {
                return translate(c,
                    "Программа " + name + " обновлена.",
                    "Програму " + name + " оновлено.",
                    "Program " + name + " został zaktualizowany.",
                    name + " has been updated.");
            }
            return translate(c,
                "Программа " + name + " обновлена до версии " + ver + ".",
                "Програму " + name + " оновлено до версії " + ver + ".",
                "Program " + name + " został zaktualizowany do wersji " + ver + ".",
                name + " has been updated to version " + ver + ".");
        }
        StringBuilder s = new StringBuilder(translate(c,
            "Программы обновлены:",
            "Програми оновлено:",
            "Programy zostały zaktualizowane:",
            "The programs have been updated:"));
        // Each entry becomes one line with its own newline replaced by a space, e.g. "CamSam\n3.1"
        // becomes "CamSam 3.1" with no-break spaces.
        for (String n : names) {
            s.append('\n')
             .append(n.trim().replace('\n', ' ').replace(' ', '\u00a0'));
        }
        return s.toString();
    }

    public static String openWord(Context c) {
        return translate(c, "Открыть iGO", "Відкрити iGO", "Otwórz iGO", "Open iGO");
    }

    /** Чем открыть iGO, если он есть на телефоне; {@link #trialOpen} важнее. */
    public static android.content.Intent igo(Context c) {
        // An intent placed in trialOpen takes priority over the looked-up launcher intent.
        if (trialOpen != null) return trialOpen;
        try {
            // Null when that package is absent or has no launcher entry. The flags let it start
            // from a non-activity context and bring an existing task forward.
            android.content.Intent intent = c.getPackageManager()
                    .getLaunchIntentForPackage("jp.pioneer.mbg.avicsync");
            if (intent != null) {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            return intent;
        } catch (Throwable t) {
            return null;
        }
    }

    /** В списке нет iGO — открывать после обновления нечего. */
    static boolean onlySelf(java.util.List<String> names) {
        // True whenever withIgo() is false, including for a null list.
        return !withIgo(names);
    }

    /** iGO есть в списке обновлений. Масштаб iGO сюда не относится. */
    static boolean withIgo(java.util.List<String> names) {
        if (names == null) return false;
        for (String raw : names) {
            if (raw == null) continue;
            // Only the name part before the version line is compared, and only an exact match of
            // that name counts, so a longer name that contains it does not match.
            int line = raw.indexOf('\n');
            if (line >= 0) raw = raw.substring(0, line);
            if ("iGO".equals(raw.trim())) return true;
        }
        return false;
    }

    public static String selfOkWord(Context c) {
        return translate(c, "\u041e\u041a", "\u041e\u041a", "OK", "OK");
    }

    /**
     * Итоговое окно: кнопка «Открыть iGO», если обновлялся iGO, иначе «ОК».
     */
    public static android.app.AlertDialog showDone(final Context c,
            java.util.List<String> names) throws Exception {
        // self means the list has no entry for the igo key; the button then only closes the
        // dialog.
        final boolean self = onlySelf(names);
        final android.content.Intent open = self ? null : igo(c);
        // iGO обновлён, но открыть его нечем — окно не показываем.
        if (open == null && !self) return null;
        // Without an activity, the dialog uses a Material light theme wrapper and the overlay
        // window type, which needs the overlay permission that present() checks.
        boolean overApp = c instanceof Activity;
        Context ui = overApp ? c : new ContextThemeWrapper(c,
                android.R.style.Theme_Material_Light_NoActionBar);
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ui)
                .setMessage(doneText(c, names))
                .setPositiveButton(self ? selfOkWord(c) : openWord(c),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface d, int which) {
                                if (self) return;
                                try { c.startActivity(open); }
                                catch (Throwable t) { Log.i(TAG, "open iGO: " + t); }
                            }
                        })
                .setCancelable(true);
        // The dialog closes on a touch outside; the positive button starts the prepared intent
        // only in the non-self case.
        android.app.AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(true);
        if (!overApp && dlg.getWindow() != null) {
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        // Показ через оформление приложения, если оно есть, иначе обычный show().
        try {
            // Looked up by name at run time, so this class works without the styling class. Any
            // failure, including one thrown inside its show, falls back to plain show() unless the
            // dialog is already visible.
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle", true, c.getClassLoader());
            style.getMethod("show", android.app.AlertDialog.class).invoke(null, dlg);
        } catch (Throwable t) {
            if (!dlg.isShowing()) dlg.show();
        }
        try {
            // Optional hook called with the shown dialog; errors, including an absent class, are
            // ignored.
            Class<?> home = Class.forName("com.dratavio.plus.look.HomeChoice", true, c.getClassLoader());
            home.getMethod("mainAction", Context.class, android.app.AlertDialog.class)
                    .invoke(null, ui, dlg);
        } catch (Throwable t) {}
        return dlg;
    }

    /**
     * Показать итоговое окно поверх видимого экрана, а без него — оверлеем,
     * если это разрешено.
     */
    private static void present(final Context c, final java.util.List<String> names) {
        // Nothing to announce on an empty list.
        if (names.isEmpty()) return;
        Activity a = front.get();
        // A finishing or destroyed screen cannot host a dialog, so the passed context is used
        // instead.
        Context ui = (a != null && !a.isFinishing() && !a.isDestroyed()) ? a : c;

        // Without a screen the dialog needs the overlay permission. When the permission is missing
        // or the check throws, the summary is dropped silently.
        if (ui == c) {
            try {
                if (!Settings.canDrawOverlays(c)) return;
            } catch (Throwable t) {
                return;
            }
        }
        // Shown 1.2 seconds later on the main thread; a failure is only logged.
        MAIN.postDelayed(new Runnable() { public void run() {
            try { showDone(ui, names); } catch (Throwable t) { Log.i(TAG, "done window: " + t); }
        }}, 1200);
    }

    /**
     * UPDATED is copied and cleared under its lock, so installs from the next pass start a fresh
     * list and each name is announced once.
     */
    private static void done(final Context c) {
        java.util.List<String> names;
        synchronized (UPDATED) {
            names = new java.util.ArrayList<>(UPDATED);
            UPDATED.clear();
        }
        present(c, names);
    }

    // -------- обновление самого приложения --------

    static final String ACTION_RESULT =
            "com.dratavio.plus.traffic.PKG_INSTALL_RESULT";

    /**
     * Запомнить версию приложения и, если она выросла, показать итоговое окно.
     * При первой записи окно показывается, только если приложение обновили
     * не более 15 минут назад.
     */
    private static void selfUpdated(Context c) {
        // The whole method is best effort; any failure ends it quietly.
        try {
            SharedPreferences sp = TrafficConfig.prefs(c);
            android.content.pm.PackageInfo pi =
                    c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            long code = pi.getLongVersionCode();
            long was = sp.getLong("self_seen_code", 0);
            // An unchanged code needs nothing. The new code is stored before the checks below, so
            // each change is reported at most once.
            if (was == code) return;
            sp.edit().putLong("self_seen_code", code).apply();
            // Только обновление, не откат.
            if (was != 0 && was >= code) return;
            // With no stored code, a summary appears only if the app was updated rather than
            // freshly installed, and the update is under 900000 ms (15 minutes) old. Updated 5
            // minutes ago gives a dialog; 20 minutes ago gives none.
            if (was == 0 && (pi.lastUpdateTime <= pi.firstInstallTime
                    || System.currentTimeMillis() - pi.lastUpdateTime >= 900_000L)) {
                return;
            }
            java.util.List<String> mine = new java.util.ArrayList<>();
            // Uses the same "name\nversion" format as UPDATED so doneText() can show the version.
            mine.add("Maplink Plus\n" + (pi.versionName == null ? "" : pi.versionName));
            present(c, mine);
        } catch (Throwable ignored) {}
    }

    /**
     * Shows a problem dialog without blocking: on the visible screen, else as an overlay, else as
     * a toast when overlays are not allowed.
     */
    private static void tell(final Context c, final String body) {
        // В журнал — только первая строка.
        int eol = body.indexOf('\n');
        Log.i(TAG, "window: " + (eol < 0 ? body : body.substring(0, eol)));
        Activity a = front.get();
        Context ui = (a != null && !a.isFinishing() && !a.isDestroyed()) ? a : c;
        try {
            if (ui == c && !Settings.canDrawOverlays(c)) {
                // показывать окно негде — хотя бы всплывающей строкой
                toast(c, body);
                return;
            }
        } catch (Throwable t) { return; }
        MAIN.post(new Runnable() { public void run() {
            try { showProblem(ui, body); } catch (Throwable t) { Log.i(TAG, "problem window: " + t); }
        }});
    }

    /**
     * Picks the variant for Texts.language(). Any other language, or a failure reading it, yields
     * English.
     */
    private static String translate(Context c, String ru, String uk, String pl, String en) {
        String lang = "en";
        try { lang = Texts.language(c); } catch (Throwable _t) {}
        if ("ru".equals(lang)) return ru;
        if ("uk".equals(lang)) return uk;
        if ("pl".equals(lang)) return pl;
        return en;
    }

    public static String displayName(Context c, String key) {
        // This key is translated here; other names come unchanged from NAMES.
        if ("scale".equals(key)) {
            return translate(c, "Масштаб iGO", "Масштаб iGO", "Skala iGO", "iGO Scale");
        }
        String n = NAMES.get(key);
        return n == null ? key : n;
    }

    public static String offerText(Context c, String name, String version) {
        // No-break spaces join the name's words and glue the version to the name. Name "A B" with
        // version " 2.0 " gives "A B 2.0" with no-break spaces between all three parts.
        name = name.replace(' ', '\u00a0');
        String v = version == null || version.trim().isEmpty()
                ? "" : "\u00a0" + version.trim();
        return translate(c,
            "Доступна новая версия программы " + name + v
                + ".\n\nОбновить сейчас?",
            "Доступна нова версія програми " + name + v
                + ".\n\nОновити зараз?",
            "Dostępna jest nowa wersja programu " + name + v
                + ".\n\nZaktualizować teraz?",
            "A new version of " + name + v + " is available.\n\nUpdate now?");
    }

    public static String updateWord(Context c) {
        return translate(c, "Обновить", "Оновити", "Aktualizuj", "Update");
    }

    public static String laterWord(Context c) {
        return translate(c, "Позже", "Пізніше", "Później", "Later");
    }

    private static String loadingText(Context c, String name) {
        return translate(c,
            "Загрузка обновления " + name + "…",
            "Завантаження оновлення " + name + "…",
            "Pobieranie aktualizacji " + name + "…",
            "Downloading the update of " + name + "…");
    }

    /**
     * Not cancelable, so the dialog ends only through its two buttons, each of which releases
     * offer()'s latch, or through offer()'s timeout dismissal.
     */
    public static android.app.AlertDialog showOffer(Context c, String name, String version,
            android.content.DialogInterface.OnClickListener update,
            android.content.DialogInterface.OnClickListener later) throws Exception {
        boolean overApp = c instanceof Activity;
        Context ui = overApp ? c : new ContextThemeWrapper(c,
                android.R.style.Theme_Material_Light_NoActionBar);
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ui)
                .setMessage(offerText(c, name, version))
                .setPositiveButton(updateWord(c), update)
                .setNegativeButton(laterWord(c), later)
                .setCancelable(false);
        android.app.AlertDialog dlg = b.create();
        if (!overApp && dlg.getWindow() != null) {
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        try {
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle", true, c.getClassLoader());
            style.getMethod("show", android.app.AlertDialog.class).invoke(null, dlg);
        } catch (Throwable t) {
            if (!dlg.isShowing()) dlg.show();
        }
        return dlg;
    }

    /**
     * The only button label in showProblem().
     */
    public static String okWord(Context c) {
        return translate(c, "Понятно", "Зрозуміло", "Rozumiem", "OK");
    }

    /**
     * Same theming, overlay window type and optional styling hooks as showDone(), with a single
     * button that just closes the dialog.
     */
    public static android.app.AlertDialog showProblem(Context c,
            String text) throws Exception {
        boolean overApp = c instanceof Activity;
        Context ui = overApp ? c : new ContextThemeWrapper(c,
                android.R.style.Theme_Material_Light_NoActionBar);
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ui)
                .setMessage(text)
                .setPositiveButton(okWord(c), null)
                .setCancelable(true);
        android.app.AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(true);
        if (!overApp && dlg.getWindow() != null) {
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        try {
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle",
                    true, c.getClassLoader());
            style.getMethod("show", android.app.AlertDialog.class).invoke(null, dlg);
        } catch (Throwable t) {
            if (!dlg.isShowing()) dlg.show();
        }
        try {
            Class<?> home = Class.forName("com.dratavio.plus.look.HomeChoice",
                    true, c.getClassLoader());
            home.getMethod("mainAction", Context.class, android.app.AlertDialog.class)
                    .invoke(null, ui, dlg);
        } catch (Throwable ignored) {}
        return dlg;
    }

    /**
     * Спросить «обновить?» и дождаться ответа не дольше пяти минут.
     *
     * @return 1 — обновить, 0 — «Позже», -1 — ответа нет. Если окно показать
     *         негде или не удалось, это считается согласием.
     */
    private static int offer(final Context c, final String name, final String version) {
        // Must run off the main thread. It posts the dialog to MAIN and then blocks on the latch,
        // so on the main thread the dialog could not appear before the wait ends.
        Activity a = front.get();
        final Context ui = (a != null && !a.isFinishing() && !a.isDestroyed()) ? a : c;
        // With no screen and no overlay permission there is nowhere to ask, and 1 is returned at
        // once.
        if (ui == c) {
            try {
                // экрана нет и оверлея тоже — спросить негде
                if (!Settings.canDrawOverlays(c)) return 1;
            } catch (Throwable t) {
                return 1;
            }
        }
        // The one-slot arrays let the button listeners, the timeout task and this thread share the
        // dialog and the answer; the first click releases the wait.
        final CountDownLatch done = new CountDownLatch(1);
        final int[] choice = {-1};
        final android.app.AlertDialog[] shown = {null};
        MAIN.post(new Runnable() { public void run() {
            try {
                shown[0] = showOffer(ui, name, version,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int which) {
                            choice[0] = 1;
                            done.countDown();
                        }
                    },
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int which) {
                            choice[0] = 0;
                            done.countDown();
                        }
                    });
            } catch (Throwable t) {
                // окно не показалось — считать согласием
                Log.i(TAG, "offer window: " + t);
                choice[0] = 1;
                done.countDown();
            }
        }});
        try {
            // After five minutes without a click the dialog is removed on the main thread and
            // choice stays -1. one() reports that as "offer not answered" without recording a
            // refusal.
            if (!done.await(5, TimeUnit.MINUTES)) {
                // никто не ответил — окно убираем
                MAIN.post(new Runnable() { public void run() {
                    try {
                        if (shown[0] != null && shown[0].isShowing()) shown[0].dismiss();
                    } catch (Throwable ignored) {}
                }});
            }
        } catch (InterruptedException e) { return -1; }
        return choice[0];
    }

    /**
     * Проверить одну программу и при согласии обновить её.
     * @return строка итога для журнала
     */
    private static String one(Context c, PackageManager pm, String base, String key,
            String pkg, JSONObject p, boolean forced) throws Exception {
        // Missing fields read as 0 or empty. A zero code or size, an oversize announcement or a
        // signer other than SIGNER rejects the entry before the device is queried.
        long code = p.optLong("version_code", 0);
        long size = p.optLong("size", 0);
        String ver = p.optString("version_name", "");
        if (code <= 0 || size <= 0 || size > MAX_APK
                || !SIGNER.equals(p.optString("signer_sha256", ""))) return "bad answer";

        android.content.pm.PackageInfo info;
        try {
            // Signing certificates are requested because signer() hashes them below.
            info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            return "not installed";
        }
        // Сессия установки, оставшаяся без ответа с прошлой попытки, закрывается.
        dropOld(c, key);
        SharedPreferences st = TrafficConfig.prefs(c);
        // When the installed code is at or above the published one, the package is current, so any
        // pause and unknown-build mark for the key are cleared.
        if (info.getLongVersionCode() >= code) {
            // установленная версия не старее опубликованной — отказы больше не нужны
            if (st.getLong("pkg_refused_code_" + key, 0) != 0) {
                st.edit().remove("pkg_refused_code_" + key)
                        .remove("pkg_refused_at_" + key)
                        .remove("pkg_refused_n_" + key).apply();
            }
            forgetUnknown(st, key);
            return "up to date " + info.versionName;
        }
        // Checked only after the version test, so a current package with another signature still
        // reports "up to date".
        if (!SIGNER.equals(signer(info))) return "installed build has another signature";

        // Про сборку, которую сервер не знает, спрашиваем его не чаще раза в сутки
        // (при ручной проверке — сразу); новая версия в списке сбрасывает отметку.
        long now = System.currentTimeMillis();
        // A pinned code that differs from the published one means a new version appeared, so the
        // mark is dropped and the offer proceeds. With the same code, the server is probed again
        // only when forced, when the mark lies in the future, or after ASK_AGAIN. A 403 renews the
        // mark, a 200 clears it, and any other status is returned.
        long pinnedCode = st.getLong("pkg_unknown_code_" + key, 0);
        if (pinnedCode != 0 && pinnedCode != code) forgetUnknown(st, key);
        else if (pinnedCode == code) {
            long pinnedAt = st.getLong("pkg_unknown_at_" + key, 0);
            if (forced || pinnedAt > now || now - pinnedAt >= ASK_AGAIN) {
                // The probe sends the SHA-256 of the installed APK as the have parameter and reads
                // only the status.
                int probeStatus = probe(base + "/package?key=" + key + "&have="
                        + sha256(new java.io.File(info.applicationInfo.sourceDir)));
                if (probeStatus == 403) {
                    st.edit().putLong("pkg_unknown_at_" + key, now).apply();
                    return "this build is not known to the server (no update for it)";
                }
                if (probeStatus != 200)
                    return "server asked about this build: HTTP " + probeStatus;
                forgetUnknown(st, key);
            } else {
                return "this build is not known to the server, asked again later (" + ver + ")";
            }
        }

        // После отказа не спрашиваем, пока не выйдет пауза (кроме ручной проверки).
        int refused = refusals(st, key, code);
        long refusedAt = st.getLong("pkg_refused_at_" + key, 0);
        // A refusal stamped in the future counts as expired. Example: two refusals give a 2-hour
        // pause, so a check 90 minutes after the last refusal returns "declined 2 time(s)".
        if (!forced && refused > 0 && refusedAt <= now
                && now - refusedAt < waitAfter(refused)) {
            return "declined " + refused + " time(s), offered again later (" + ver + ")";
        }

        String name = displayName(c, key);
        // Blocks this worker thread for up to five minutes.
        int answer = offer(c, name, ver);
        if (answer < 0) return "offer not answered (" + ver + ")";
        if (answer == 0) {
            // A "Later" click counts as one more refusal and schedules the next check for the end
            // of the new pause.
            refused(c, st, key, code, refused);
            return "declined in the offer window, time " + (refused + 1) + " (" + ver + ")";
        }
        toast(c, loadingText(c, name));

        // Хеш установленного APK сообщается серверу при загрузке.
        String installed = sha256(new java.io.File(info.applicationInfo.sourceDir));

        // The APK lives in the app cache as pkgupd/<key>.apk and is deleted on every exit path
        // after the download starts.
        java.io.File cache = new java.io.File(c.getCacheDir(), "pkgupd");
        if (!cache.isDirectory() && !cache.mkdirs()) return "no cache folder";
        java.io.File apk = new java.io.File(cache, key + ".apk");
        // UpdatePresenceGuard.matches is checked against the info read at the start; on false the
        // method stops before downloading.
        if (!UpdatePresenceGuard.matches(c, pkg, info)) {
            apk.delete(); return "error installed app changed before download";
        }
        String got;
        try {
            got = download(base + "/package?key=" + key + "&have=" + installed,
                    apk, size);
        } catch (Throwable t) {
            got = "error download " + t.getClass().getSimpleName() + " " + t.getMessage();
        }
        // A null result means download() succeeded. The file is then parsed as an archive and must
        // carry the same package name and exactly the published version code.
        if (got == null) {
            PackageInfo archived = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (archived == null || !pkg.equals(archived.packageName) || archived.getLongVersionCode() != code)
                got = "downloaded file is not " + pkg + " " + code;
        }
        // The failure text picks the branch by its prefix, so the strings returned by download()
        // must keep these exact openings.
        if (got != null) {
            apk.delete();
            // Сервер считает установленную сборку новейшей — это не сбой.
            if (got.startsWith("server: already")) return got;
            // The server does not know the installed build. The published code and the time are
            // pinned, so later passes wait ASK_AGAIN before probing again.
            if (got.startsWith("this build is not known")) {
                st.edit().putLong("pkg_unknown_code_" + key, code)
                        .putLong("pkg_unknown_at_" + key, System.currentTimeMillis()).apply();
                if (!forced) tell(c, problemText(c, name, true));
                return got;
            }
            // Any other failure counts as a refusal, so the offer returns only after the pause.
            refused(c, st, key, code, refused);
            if (!forced) tell(c, problemText(c, name, false));
            return got + ", offered again later, time " + (refused + 1);
        }
        // The "pkg_updating" text from TrafficStrings is formatted with the name and the version.
        toast(c, String.format(TrafficStrings.get(c, "pkg_updating"), name, ver));

        // Перед установкой ещё раз убедиться, что установленная программа не сменилась.
        if (!UpdatePresenceGuard.matches(c, pkg, info)) {
            apk.delete(); return "error installed app changed before install";
        }
        // Blocks for up to four minutes waiting for the installer result; the APK is deleted right
        // after, whatever the outcome.
        int[] status = install(c, key, pkg, apk);
        apk.delete();
        // Success clears the refusals for the key and queues the name and version for the summary
        // dialog that done() shows.
        if (status[0] == PackageInstaller.STATUS_SUCCESS) {
            st.edit().remove("pkg_refused_code_" + key).remove("pkg_refused_at_" + key)
                    .remove("pkg_refused_n_" + key).apply();
            toast(c, String.format(TrafficStrings.get(c, "pkg_updated"), name, ver));
            // В итоговое окно.
            synchronized (UPDATED) { UPDATED.add(name + "\n" + ver); }
            // После обновления iGO — переслать ему настройки, если нужно.
            if ("jp.pioneer.mbg.avicsync".equals(pkg)) {
                // After this package is updated, IgoSet.resendIfNeeded runs on the main thread 1.5
                // seconds later.
                MAIN.postDelayed(new Runnable() { public void run() {
                    IgoSet.resendIfNeeded(c);
                }}, 1500);
            }
            return "UPDATED " + info.versionName + " -> " + ver;
        }
        // No result within four minutes: nothing is recorded, and the session id stored by
        // install() lets the next pass abandon the session through dropOld().
        if (status[0] == Integer.MIN_VALUE) return "waiting for the confirmation in Android (" + ver + ")";
        // Any other status counts as a refusal.
        refused(c, st, key, code, refused);
        return "install status " + status[0] + ", refusal " + (refused + 1);
    }

    /**
     * Writes only when a mark exists, so no preference write happens otherwise.
     */
    private static void forgetUnknown(SharedPreferences st, String key) {
        if (st.getLong("pkg_unknown_code_" + key, 0) != 0) {
            st.edit().remove("pkg_unknown_code_" + key).remove("pkg_unknown_at_" + key)
                    .apply();
        }
    }

    /**
     * Only the status line is used. Redirects are not followed (see open()), so a 3xx comes back
     * as it is.
     */
    private static int probe(String url) throws Exception {
        HttpURLConnection con = open(url);
        try { return con.getResponseCode(); } finally { con.disconnect(); }
    }

    /**
     * Текст окна о неудаче: notBuilt — сервер не знает установленную сборку,
     * иначе — обновление не удалось скачать.
     */
    public static String problemText(Context c, String name, boolean notBuilt) {
        // notBuilt selects the message for a build unknown to the server. Otherwise the
        // download-failure text is used; it promises a later retry because refused() has already
        // set a pause.
        name = name.replace(' ', '\u00a0');
        if (notBuilt) {
            return translate(c,
                "Программу " + name + " не удалось обновить автоматически.\n\n"
                    + "Для версии, установленной на устройстве, обновление недоступно. "
                    + "Обратитесь в поддержку Maplink.",
                "Програму " + name + " не вдалося оновити автоматично.\n\n"
                    + "Для версії, встановленої на пристрої, оновлення недоступне. "
                    + "Зверніться до підтримки Maplink.",
                "Programu " + name + " nie udało się zaktualizować automatycznie.\n\n"
                    + "Dla wersji zainstalowanej na urządzeniu aktualizacja jest niedostępna. "
                    + "Skontaktuj się z pomocą Maplink.",
                name + " could not be updated automatically.\n\n"
                    + "An update is not available for the version installed on the device. "
                    + "Please contact Maplink support.");
        }
        return translate(c,
            "Не удалось загрузить обновление программы " + name + ".\n\n"
                + "Проверьте подключение к интернету. Обновление будет предложено ещё раз позже.",
            "Не вдалося завантажити оновлення програми " + name + ".\n\n"
                + "Перевірте підключення до інтернету. Оновлення буде запропоновано ще раз пізніше.",
            "Nie udało się pobrać aktualizacji programu " + name + ".\n\n"
                + "Sprawdź połączenie z internetem. Aktualizacja zostanie zaproponowana ponownie później.",
            "The update of " + name + " could not be downloaded.\n\n"
                + "Check the internet connection. The update will be offered again later.");
    }

    /**
     * Stores the published code, the current time and the incremented count together, so
     * refusals() and offerDue() see a consistent record; the refused argument is the count before
     * this refusal.
     */
    private static void refused(Context c, SharedPreferences st, String key, long code, int refused) {
        st.edit().putLong("pkg_refused_code_" + key, code)
                .putLong("pkg_refused_at_" + key, System.currentTimeMillis())
                .putInt("pkg_refused_n_" + key, refused + 1)
                .apply();
        // Назначить проверку на момент, когда предложение снова можно показать.
        PkgCheckJob.dueIn(c, waitAfter(refused + 1));
    }

    // ---- подпись и хеш ----

    private static String signer(PackageInfo info) throws Exception {
        // Returns an empty string when there is no signing info or no signer, and that never
        // equals SIGNER; only the first signer is hashed.
        Signature[] sigs = info.signingInfo == null
                ? null : info.signingInfo.getApkContentsSigners();
        if (sigs == null || sigs.length == 0) return "";
        return hex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
    }

    /**
     * Lowercase hex with two digits per byte, e.g. byte 0x0A gives "0a"; this is the form SIGNER
     * and the ETag check expect.
     */
    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder(d.length * 2);
        for (byte b : d) {
            s.append(Character.forDigit((b >> 4) & 15, 16))
                    .append(Character.forDigit(b & 15, 16));
        }
        return s.toString();
    }

    /**
     * Streams the file in 64 KiB blocks, so a large APK is hashed without being loaded whole.
     */
    private static String sha256(java.io.File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    // ---- сеть ----

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(60000);
        // Redirects are not followed, so every answer must come from the requested host; a
        // redirect shows up as its 3xx status.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("User-Agent", "MaplinkPlus-Packages/1");
        con.setRequestProperty("Accept", "*/*");
        return con;
    }

    /**
     * Reads a 200 answer into memory. It throws on any other status or when the body would exceed
     * limit bytes.
     */
    private static byte[] http(String url, int limit) throws Exception {
        HttpURLConnection con = open(url);
        try {
            int code = con.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = con.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked before writing, so the buffer never grows past limit.
                    if (out.size() + n > limit) throw new Exception("answer too big");
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } finally { con.disconnect(); }
    }

    /**
     * Скачать файл с проверкой размера и SHA-256 (хеш — из ETag ответа).
     * @return null при успехе, иначе причина неудачи
     */
    private static String download(String url, java.io.File dst, long size)
            throws Exception {
        // HTTP statuses never throw here; they come back as reason strings that one() matches by
        // prefix.
        HttpURLConnection con = open(url);
        try {
            int code = con.getResponseCode();
            if (code == 403) {
                return "this build is not known to the server (no update for it)";
            }
            if (code == 409) return "server: already the newest build";
            if (code != 200) return "download HTTP " + code;
            String etag = con.getHeaderField("ETag");
            // ETag values such as "\"hash\"" or W/"hash" are reduced to the bare hash.
            String want = etag == null ? "" : etag.replace("\"", "").replace("W/", "").trim();
            // Без хеша в ETag файл не принимается.
            if (!want.matches("[0-9a-f]{64}")) return "no checksum from the server";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            long got = 0;
            try (InputStream in = con.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
                int n;
                // Stops as soon as more bytes arrive than announced, leaving a partial file that
                // one() deletes.
                while ((n = in.read(buf)) > 0) {
                    got += n;
                    if (got > size) return "file longer than announced";
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            // Example: 1000 bytes announced and the stream ends at 900, which gives "file
            // incomplete (900 of 1000)".
            if (got != size) return "file incomplete (" + got + " of " + size + ")";
            // Compared with the lowercase hex digest; an uppercase ETag has already failed the
            // regex above.
            if (!want.equals(hex(md.digest()))) return "checksum differs";
            return null;
        } finally { con.disconnect(); }
    }

    // ---- установка через PackageInstaller ----

    private static final Map<Integer, CountDownLatch> WAIT = new HashMap<>();
    /**
     * RESULT and WAIT are both guarded by the WAIT monitor. Entries are keyed by session id and
     * live only while install() waits.
     */
    private static final Map<Integer, int[]> RESULT = new HashMap<>();

    /** Закрыть сессию установки, оставшуюся без ответа с прошлой попытки. */
    private static void dropOld(Context c, String key) {
        // Best effort: an error before the final removal leaves the stored id in place for the
        // next attempt.
        try {
            SharedPreferences sp = TrafficConfig.prefs(c);
            // Zero means no session is remembered for this key.
            int old = sp.getInt("pkg_session_" + key, 0);
            if (old == 0) return;
            PackageInstaller installer = c.getPackageManager().getPackageInstaller();
            for (PackageInstaller.SessionInfo s : installer.getMySessions()) {
                if (s.getSessionId() == old) {
                    installer.abandonSession(old);
                    Log.i(TAG, "session " + old + " was left unanswered, closed");
                    break;
                }
            }
            // The stored id is removed even when the session is no longer among this app's
            // sessions.
            sp.edit().remove("pkg_session_" + key).apply();
        } catch (Throwable t) {}
    }

    /** Результат сессии установки, пришедший в приёмник. */
    static void finished(int session, int status) {
        // The status is stored before the latch is released, so install() finds it after waking. A
        // result for an id nobody waits on stays in RESULT until an install() with that id clears
        // it.
        synchronized (WAIT) {
            RESULT.put(session, new int[]{status, 0});
            CountDownLatch l = WAIT.get(session);
            if (l != null) l.countDown();
        }
        Log.i(TAG, "session " + session + " status " + status);
    }

    /**
     * Поставить APK через PackageInstaller и подождать результат до четырёх минут.
     * @return {status, extra}; status == MIN_VALUE — не дождались ответа.
     */
    private static int[] install(Context c, String key, String pkg,
            java.io.File apk) throws Exception {
        // Order: create the session, remember its id, register the latch, stream the APK as
        // base.apk, commit with a broadcast PendingIntent, then wait.
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams prm = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        prm.setAppPackageName(pkg);
        prm.setSize(apk.length());
        // Requests installation without a user prompt; whether that is granted is up to the
        // platform.
        prm.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        // The session id also serves as the PendingIntent request code below.
        int session = installer.createSession(prm);
        // Номер сессии запоминается, чтобы следующая проверка могла её закрыть,
        // если ответа так и не будет.
        TrafficConfig.prefs(c).edit().putInt("pkg_session_" + key, session).apply();
        CountDownLatch latch = new CountDownLatch(1);
        // Registered before commit, so a result that arrives early finds its latch; any old result
        // for the id is cleared.
        synchronized (WAIT) { WAIT.put(session, latch); RESULT.remove(session); }
        PackageInstaller.Session s = installer.openSession(session);
        try {
            try (java.io.FileInputStream in = new java.io.FileInputStream(apk);
                 java.io.OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The written bytes are flushed to disk before the stream closes and the session
                // is committed.
                s.fsync(out);
            }
            Intent cb = new Intent(ACTION_RESULT).setClass(c, PkgInstallReceiver.class);
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct; FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            PendingIntent pi = PendingIntent.getBroadcast(c, session, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            s.commit(pi.getIntentSender());
        } finally {
            s.close();
        }
        // Waits up to four minutes, then removes both map entries; a timeout or a missing result
        // gives {MIN_VALUE, 0}.
        boolean got = latch.await(4, TimeUnit.MINUTES);
        synchronized (WAIT) { WAIT.remove(session); }
        int[] res;
        synchronized (WAIT) { res = RESULT.remove(session); }
        return got && res != null ? res : new int[]{Integer.MIN_VALUE, 0};
    }

    /**
     * Posted to the main thread because callers are usually on the worker; failures are ignored.
     */
    private static void toast(final Context c, final String text) {
        MAIN.post(new Runnable() { public void run() {
            try {
                android.widget.Toast.makeText(
                        c, text, android.widget.Toast.LENGTH_LONG).show();
            } catch (Throwable t) {}
        }});
    }

    /** Если задан, открывается вместо iGO. */
    public static volatile android.content.Intent trialOpen;
}
