/*
 * Checks a remote metadata service for newer releases of a fixed set of related apps, shows an
 * update button on home screens and reports the results in a dialog. refresh is the entry point
 * from a screen: it records per-activity State, paints or hides the tagged button, replays a
 * deferred dialog and starts fetch when the cached Result is stale. fetch runs inspect on the
 * single IO thread, which reads two JSON documents, validates them and compares them with
 * installed packages, then posts the Result back to the main looper. Dialog buttons go through
 * afterDialog to plus or packages, and packages records packageOwner so that packageResult can
 * report the outcome later.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Узнаёт наличие обновлений сразу у всех linked-приложений. */
public final class SoftwareUpdates {
    /**
     * Marks the update button among body's children, so findViewWithTag finds it again and
     * repeated paint calls reuse one button instead of adding another.
     */
    private static final String TAG = "dratavio.software.updates";
    /**
     * inspect appends "latest" for the plus release and "packages" for the other apps to this
     * base.
     */
    private static final String BASE = "https://updates.example/wp-json/app-updates/v1/";
    /**
     * Every non-plus entry in the packages document must carry exactly this lowercase hex string
     * as its signer, or parsePackages rejects the whole document.
     */
    private static final String PACKAGE_SIGNER =
            "8e001770e6bff5a88f9d5e9c221be2c71e11e792fe91ca9683a66f2ccafd5c74";
    /**
     * Metadata keys mapped to the only package name accepted for each; parsePackages skips keys
     * that are not in this map.
     */
    private static final Map<String, String> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("plus", "com.dratavio.plus");
        PACKAGES.put("igo", "jp.pioneer.mbg.avicsync");
        PACKAGES.put("camsam", "com.camsam.plus");
        PACKAGES.put("scale", "com.danlexway.igoscale");
        PACKAGES.put("geoshare", "page.ooooo.geoshare");
    }

    /**
     * Main-thread handler; after a check starts, cached, checking and checkedAt are changed only
     * in runnables posted here.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single worker serializes inspect runs so two downloads never overlap; the thread is marked
     * daemon.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DrataVio-software-metadata");
        t.setDaemon(true);
        return t;
    });
    /**
     * Weak keys let an activity that is no longer referenced elsewhere drop its State; repaint
     * walks this map to update every tracked screen.
     */
    private static final Map<Activity, State> states = new WeakHashMap<>();
    /**
     * Holds TRUE only on the calling thread and only during the reflective maybeCheck call in
     * packages, which manualPackages() reports.
     */
    private static final ThreadLocal<Boolean> manualPackages = new ThreadLocal<>();
    /**
     * Activity that started the last manual package update; packageResult reads and clears it, so
     * one outcome is reported at most once per start.
     */
    private static volatile WeakReference<Activity> packageOwner = new WeakReference<>(null);
    /**
     * True from fetch start until its result is posted back; it disables the button and blocks a
     * second concurrent fetch.
     */
    private static boolean checking;
    /**
     * elapsedRealtime of the last fetch start or finish; 0 means never checked, or a recheck
     * forced by packageResult.
     */
    private static long checkedAt;
    /**
     * Starts empty and incomplete, so the button stays hidden until a check finds something.
     */
    private static Result cached = new Result(Collections.emptyList(), false);

    private SoftwareUpdates() {}

    /**
     * Picks one of the four translations through ShareText.pick based on the context.
     */
    private static String text(Context context, String ru, String uk, String pl, String en) {
        return ShareText.pick(context, ru, uk, pl, en);
    }

    private static String title(Context context) {
        return text(context, "Обновление приложений", "Оновлення застосунків",
                "Aktualizacja aplikacji", "App update");
    }

    /**
     * Any key not matched here, including "scale", falls through to the localized scale name.
     */
    private static String appName(Context context, String key) {
        if ("plus".equals(key)) return "DrataVio Plus";
        if ("igo".equals(key)) return "iGO";
        if ("camsam".equals(key)) return "CamSam";
        if ("geoshare".equals(key)) return "GeoShare";
        return text(context, "Масштаб iGO", "Масштаб iGO", "Skala iGO", "iGO Scale");
    }

    /**
     * Per-activity UI state. body is held weakly so the layout is not kept alive; screen is the
     * last value given to refresh; pending means a check finished while the activity lacked window
     * focus, so its dialog waits for the next focused refresh.
     */
    private static final class State {
        WeakReference<LinearLayout> body = new WeakReference<>(null);
        String screen;
        boolean pending;
    }

    /**
     * One validated remote entry; signer is lowercase hex for comparison with the digests built by
     * signers().
     */
    static final class Release {
        final String key;
        final String packageName;
        final long code;
        final String version;
        final String signer;

        Release(String key, String packageName, long code, String version, String signer) {
            this.key = key;
            this.packageName = packageName;
            this.code = code;
            this.version = version;
            this.signer = signer;
        }
    }

    /**
     * Pairs a remote release with the installed version text from version(), which the dialog
     * shows as "installed → remote".
     */
    static final class Candidate {
        final Release release;
        final String installed;

        Candidate(Release release, String installed) {
            this.release = release;
            this.installed = installed;
        }
    }

    /**
     * newer is copied into an unmodifiable list, so the Result stored in cached cannot change
     * after it is posted to the main thread. complete is false when either download failed or a
     * package lookup threw something other than NameNotFoundException.
     */
    static final class Result {
        final List<Candidate> newer;
        final boolean complete;

        Result(List<Candidate> newer, boolean complete) {
            this.newer = Collections.unmodifiableList(new ArrayList<>(newer));
            this.complete = complete;
        }
    }

    /**
     * An update counts only when the installed code is positive, the remote code is strictly
     * greater and the package has exactly one signer equal to the expected digest. Example:
     * installed 41, remote 42, signers {s} where s equals expected → true; the same codes with two
     * signers → false even if one matches; null signers → false.
     */
    static boolean knownNew(long installedCode, long remoteCode, Set<String> installedSigners,
                            String expectedSigner) {
        return installedCode > 0 && remoteCode > installedCode && installedSigners != null
                && installedSigners.size() == 1 && installedSigners.contains(expectedSigner);
    }

    /**
     * Example: accepted, screen "START", 2 updates → true; screen "SETTINGS" or 0 updates → false.
     */
    static boolean visible(boolean tosAccepted, String screen, int availableUpdates) {
        return tosAccepted && ("START".equals(screen) || "COMPLETE".equals(screen))
                && availableUpdates > 0;
    }

    /**
     * Opens a declared, possibly private field; a missing field throws NoSuchFieldException, which
     * every caller catches.
     */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static java.lang.reflect.Method method(Class<?> type, String name, Class<?>... args)
            throws Exception {
        java.lang.reflect.Method m = type.getDeclaredMethod(name, args);
        m.setAccessible(true);
        return m;
    }

    /**
     * Gates both painting and dialog delivery: the activity must be alive, HomeRules.completed
     * must pass, and the screen must be START or COMPLETE.
     */
    private static boolean activeHome(Activity activity, State state) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && HomeRules.completed(activity) && ("START".equals(state.screen)
                || "COMPLETE".equals(state.screen));
    }

    /**
     * Called by a screen with its content layout. It updates the stored layout and screen first,
     * so that paint, repaint and a finished fetch use the current values.
     */
    public static void refresh(Activity activity, LinearLayout body, String screen) {
        State state = states.get(activity);
        if (state == null) {
            state = new State();
            states.put(activity, state);
        }
        state.body = new WeakReference<>(body);
        state.screen = screen;
        // Off the home screens the button is hidden and no check is started.
        if (!activeHome(activity, state)) {
            hide(body);
            return;
        }
        paint(activity, state);
        // Shows a result that arrived while this activity had no focus, once it has focus again.
        if (state.pending && activity.hasWindowFocus()) {
            state.pending = false;
            show(activity, cached);
        }
        // Refetch when never checked (0), when checkedAt is later than now, or when the interval
        // has passed: 1,800,000 ms (30 min) after a complete result, 60,000 ms after an incomplete
        // one. Example: complete result, checkedAt 100,000, now 1,000,000 → 900,000 < 1,800,000,
        // so no fetch.
        long now = SystemClock.elapsedRealtime();
        if (!checking && (checkedAt == 0 || now < checkedAt
                || now - checkedAt >= (cached.complete ? 1_800_000L : 60_000L))) {
            // Terms acceptance is read by reflection; any failure, including a null result when
            // unboxed, returns without a check.
            try {
                boolean tos = (Boolean) Class.forName("com.dratavio.plus.ui.TermsAcceptanceStore")
                        .getMethod("isAccepted", Context.class).invoke(null, activity);
                if (!tos) return;
            } catch (Exception e) {
                return;
            }
            // A null owner makes this an automatic check: buttons repaint but no dialog is shown.
            fetch(activity.getApplicationContext(), null);
        }
    }

    /**
     * The button is only made GONE, never removed, so it keeps its place in body when shown again.
     */
    private static void hide(LinearLayout body) {
        View button = body.findViewWithTag(TAG);
        if (button != null && button.getVisibility() != View.GONE) button.setVisibility(View.GONE);
    }

    /**
     * Creates the button on first use, then syncs its text, visibility and enabled state with
     * cached and checking; it only writes properties that differ.
     */
    private static void paint(Activity activity, State state) {
        LinearLayout body = state.body.get();
        if (body == null) return;
        // The value of HomeRules.completed is passed as the tosAccepted argument of visible.
        boolean tos = HomeRules.completed(activity);
        if (!visible(tos, state.screen, cached.newer.size())) {
            hide(body);
            return;
        }
        Button button = body.findViewWithTag(TAG);
        if (button == null) {
            button = new Button(activity);
            button.setTag(TAG);
            DrataVioStyle.button(button, false);
            UiIcons.button(button, "kit");
            // A click passes the activity as owner, so the result dialog opens on this screen;
            // while a check runs, the button is disabled and fetch would return anyway.
            PageTransitions.setClick(button, v -> fetch(activity.getApplicationContext(), activity));
            // Width is min(440, screenWidthDp − 48) dp: a 360 dp screen gives 312 dp, a 600 dp
            // screen gives 440 dp.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    DrataVioStyle.dp(activity, Math.min(440, activity.getResources()
                            .getConfiguration().screenWidthDp - 48)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            p.topMargin = DrataVioStyle.dp(activity, 10);
            // Inserted before the first TextView whose text equals the localized error-details
            // label, or at the end if there is none.
            int position = body.getChildCount();
            String errorDetails = text(activity, "Подробности ошибки", "Подробиці помилки",
                    "Szczegóły błędu", "Error details");
            for (int i = 0; i < body.getChildCount(); i++) {
                if (body.getChildAt(i) instanceof TextView && errorDetails.contentEquals(
                        ((TextView) body.getChildAt(i)).getText())) {
                    position = i;
                    break;
                }
            }
            body.addView(button, position, p);
        }
        String updateTitle = title(activity);
        if (!updateTitle.contentEquals(button.getText())) button.setText(updateTitle);
        button.setContentDescription(text(activity, "Обновление приложений",
                "Оновлення застосунків", "Aktualizacja aplikacji", "App update"));
        if (button.getVisibility() != View.VISIBLE) button.setVisibility(View.VISIBLE);
        // The enabled state is the inverse of checking; it is written only when it currently
        // matches checking.
        if (button.isEnabled() == checking) button.setEnabled(!checking);
    }

    /**
     * Starts one background check; owner, when not null, receives the result dialog.
     */
    private static void fetch(Context app, Activity owner) {
        if (checking) return;
        checking = true;
        // Ноль означает «ещё не проверяли», поэтому метка всегда не меньше 1.
        checkedAt = Math.max(1, SystemClock.elapsedRealtime());
        // Weak, so a queued result does not keep a closed activity alive.
        final WeakReference<Activity> dialogOwner = new WeakReference<>(owner);
        // Repaints right away so every button shows as disabled while checking is true.
        repaint();
        IO.execute(() -> {
            Result result = inspect(app);
            // Results are published on the main thread, where paint and refresh read the same
            // fields.
            UI.post(() -> {
                cached = result;
                checking = false;
                // Resetting the timestamp at completion makes the next interval count from the end
                // of this check.
                checkedAt = Math.max(1, SystemClock.elapsedRealtime());
                repaint();
                Activity activity = dialogOwner.get();
                if (activity == null) return;
                State state = states.get(activity);
                if (state == null || !activeHome(activity, state)) return;
                // Without focus, for example under another dialog, the result waits in pending for
                // the next refresh.
                if (activity.hasWindowFocus()) show(activity, result);
                else state.pending = true;
            });
        });
    }

    /**
     * Paints every live tracked activity from cached. It iterates a snapshot of the entries, and a
     * key can read as null once its activity has been collected, hence the check.
     */
    private static void repaint() {
        for (Map.Entry<Activity, State> e : new ArrayList<>(states.entrySet())) {
            Activity activity = e.getKey();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                paint(activity, e.getValue());
            }
        }
    }

    /** Загружает метаданные и отбирает установленные приложения с более новой версией. */
    private static Result inspect(Context app) {
        // The two downloads fail independently: one failing still lets the other's releases be
        // compared, but marks the result incomplete.
        List<Release> releases = new ArrayList<>();
        boolean plusOk = true;
        boolean packagesOk = true;
        try {
            releases.add(parsePlus(read(BASE + "latest")));
        } catch (Exception e) {
            plusOk = false;
        }
        try {
            releases.addAll(parsePackages(read(BASE + "packages")));
        } catch (Exception e) {
            packagesOk = false;
        }
        List<Candidate> candidates = new ArrayList<>();
        for (Release release : releases) {
            try {
                // GET_SIGNING_CERTIFICATES fills signingInfo, which signers() reads.
                PackageInfo local = app.getPackageManager().getPackageInfo(release.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (knownNew(local.getLongVersionCode(), release.code, signers(local),
                        release.signer)) {
                    candidates.add(new Candidate(release, version(local)));
                }
            } catch (PackageManager.NameNotFoundException absent) {
                // Приложение не установлено — пропускаем.
            } catch (Exception e) {
                // Any other failure makes the result incomplete without discarding candidates
                // already found.
                plusOk = false;
                packagesOk = false;
            }
        }
        return new Result(candidates, plusOk && packagesOk);
    }

    /**
     * Returns the lowercase hex SHA-256 of each current APK signer certificate, 64 characters for
     * 32 bytes; item & 0xff turns byte −1 into 255, giving "ff". Without signingInfo the set is
     * empty, so knownNew returns false.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        android.content.pm.Signature[] signatures = info.signingInfo == null ? null
                : info.signingInfo.getApkContentsSigners();
        if (signatures == null) return result;
        for (android.content.pm.Signature signature : signatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder value = new StringBuilder();
            for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            result.add(value.toString());
        }
        return result;
    }

    /**
     * A blank versionName falls back to the numeric code, for example "57".
     */
    private static String version(PackageInfo info) {
        return info.versionName == null || info.versionName.trim().isEmpty()
                ? Long.toString(info.getLongVersionCode()) : info.versionName;
    }

    /**
     * A value that is missing throws from json.get; a value that is present but not a String (a
     * number, JSON null) throws IOException.
     */
    private static String string(JSONObject json, String key) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid public metadata");
        return (String) value;
    }

    /**
     * Accepts only a Number whose text is 1–19 digits with no leading zero: 42 passes; 0, −3, 1.5
     * and 42.0 are rejected.
     */
    private static long positive(JSONObject json, String key) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof Number) || !value.toString().matches("[1-9][0-9]{0,18}")) {
            throw new IOException("Invalid public metadata");
        }
        return Long.parseLong(value.toString());
    }

    /** Метаданные проверяются конструктором UpdatePolicy$Metadata из DrataVio Plus; сам объект не нужен. */
    static Release parsePlus(JSONObject json) throws Exception {
        String packageName = string(json, "package");
        String versionName = string(json, "version_name");
        String signer = string(json, "signer_sha256");
        long code = positive(json, "version_code");
        long size = positive(json, "size");
        // Building the metadata object runs that class's checks; any exception it throws
        // propagates to inspect and marks the plus download as failed.
        Class<?> policy = Class.forName("com.dratavio.plus.ui.UpdatePolicy$Metadata");
        policy.getConstructor(String.class, long.class, String.class, String.class, String.class,
                String.class, long.class).newInstance(packageName, code, versionName,
                string(json, "download_url"), string(json, "sha256"), signer, size);
        // Lowercased to match the lowercase digests from signers().
        return new Release("plus", packageName, code, versionName, signer.toLowerCase(Locale.ROOT));
    }

    /** Проверяет метаданные остальных приложений; URL и контрольные суммы не сохраняются. */
    static List<Release> parsePackages(JSONObject json) throws Exception {
        // Any violation below throws and discards the whole document, not only the bad entry.
        JSONArray packages = json.getJSONArray("packages");
        // More than 16 entries are rejected before any entry is read.
        if (packages.length() > 16) throw new IOException("Invalid public metadata");
        List<Release> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            String key = string(item, "key");
            // Plus берётся из latest.
            if ("plus".equals(key) || !PACKAGES.containsKey(key)) continue;
            String packageName = string(item, "package");
            String signer = string(item, "signer_sha256");
            String versionName = string(item, "version_name");
            long code = positive(item, "version_code");
            long size = positive(item, "size");
            // Each entry must map to its listed package, carry exactly PACKAGE_SIGNER
            // (case-sensitive), have size ≤ 209,715,200 bytes (200 MiB) and code ≤ 2,100,000,000,
            // and a version of 1–64 characters starting with a letter or digit. keys.add rejects a
            // repeated key: a second "igo" entry fails the whole document.
            if (!PACKAGES.get(key).equals(packageName)
                    || !PACKAGE_SIGNER.equals(signer) || size > 200L * 1024 * 1024
                    || code > 2_100_000_000L
                    || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,63}")
                    || !keys.add(key)) {
                throw new IOException("Invalid public metadata");
            }
            result.add(new Release(key, packageName, code, versionName, signer));
        }
        return result;
    }

    /**
     * GETs one JSON object within strict limits; any deviation throws, which inspect treats as a
     * failed download.
     */
    private static JSONObject read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        long started = SystemClock.elapsedRealtime();
        try {
            // Overall 14-second budget from the start, checked while reading the body in addition
            // to the 7-second socket timeouts.
            long deadline = started + 14_000L;
            connection.setRequestMethod("GET");
            // With redirects off, a 3xx answer is not 200 and fails below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Public metadata unavailable");
            }
            // Only the media type before ';' is compared, ignoring case, so "application/json;
            // charset=utf-8" passes. An unknown length (−1) passes here; the loop enforces the
            // limit on actual bytes.
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")
                    || connection.getContentLengthLong() > 65536) {
                throw new IOException("Invalid public metadata");
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (java.io.InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops on more than 65,536 bytes, a passed deadline or an interrupted thread.
                    if (raw.size() + read > 65536 || SystemClock.elapsedRealtime() > deadline
                            || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Public metadata limit");
                    }
                    raw.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every failure.
            connection.disconnect();
        }
    }

    /**
     * Builds one line per candidate, adds a status note when the check was incomplete or found
     * nothing, and picks buttons by which kinds of updates were found.
     */
    private static void show(Activity activity, Result result) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        StringBuilder message = new StringBuilder();
        boolean plus = false;
        boolean packages = false;
        for (Candidate candidate : result.newer) {
            if (message.length() > 0) message.append('\n');
            message.append(appName(activity, candidate.release.key)).append(": ")
                    .append(candidate.installed).append(" → ")
                    .append(candidate.release.version);
            // The plus candidate gets its own action; every other key counts as a package update.
            if ("plus".equals(candidate.release.key)) plus = true; else packages = true;
        }
        // The incomplete note follows any updates found, separated by a blank line; "no updates"
        // is shown only for a complete, empty result.
        if (!result.complete) {
            if (message.length() > 0) message.append("\n\n");
            message.append(text(activity,
                    "Не удалось проверить все приложения. Повторите проверку позже.",
                    "Не вдалося перевірити всі застосунки. Повторіть перевірку пізніше.",
                    "Nie udało się sprawdzić wszystkich aplikacji. Spróbuj ponownie później.",
                    "Could not check every app. Please try again later."));
        } else if (result.newer.isEmpty()) {
            message.append(text(activity,
                    "Новых обновлений приложений не найдено.",
                    "Нових оновлень застосунків не знайдено.",
                    "Nie znaleziono nowych aktualizacji aplikacji.",
                    "No new app updates were found."));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(text(activity,
                        result.newer.size() == 1 ? "Обновление приложения" : "Обновление приложений",
                        result.newer.size() == 1 ? "Оновлення застосунку" : "Оновлення застосунків",
                        result.newer.size() == 1 ? "Aktualizacja aplikacji" : "Aktualizacja aplikacji",
                        result.newer.size() == 1 ? "App update" : "App update"))
                .setMessage(message.toString())
                .setNegativeButton(text(activity, "Закрыть", "Закрити", "Zamknij", "Close"), null);
        // The plus action is the positive button when present.
        if (plus) builder.setPositiveButton(text(activity,
                "Обновить DrataVio Plus", "Оновити DrataVio Plus", "Aktualizuj DrataVio Plus",
                "Update DrataVio Plus"), (d, w) -> afterDialog(activity, () -> plus(activity), 0));
        if (packages) {
            // Counts non-plus candidates: three candidates including plus give 2, so the plural
            // label is used.
            boolean singlePackage = result.newer.size() - (plus ? 1 : 0) == 1;
            String updateApps = text(activity,
                    singlePackage ? "Обновить приложение" : "Обновить приложения",
                    singlePackage ? "Оновити застосунок" : "Оновити застосунки",
                    singlePackage ? "Aktualizuj aplikację" : "Aktualizuj aplikacje",
                    singlePackage ? "Update app" : "Update apps");
            // With both kinds present, package updates move to the neutral button.
            if (plus) builder.setNeutralButton(updateApps, (d, w) -> afterDialog(activity, () -> packages(activity), 0));
            else builder.setPositiveButton(updateApps, (d, w) -> afterDialog(activity, () -> packages(activity), 0));
        }
        // Error styling only when nothing was found and the check was incomplete.
        boolean error = !result.complete && result.newer.isEmpty();
        DrataVioStyle.dialog(builder, error);
    }

    /**
     * Waits for the activity to regain window focus after the dialog closes, polling every 60 ms;
     * attempts 0 to 8 give 9 polls over about 540 ms, after which the action is silently dropped.
     */
    private static void afterDialog(Activity activity, Runnable action, int attempt) {
        UI.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (activity.hasWindowFocus()) {
                action.run();
            } else if (attempt < 8) {
                afterDialog(activity, action, attempt + 1);
            }
        }, 60L);
    }

    @SuppressWarnings("unchecked")
    private static void plus(Activity activity) {
        // Follows the application's controllers map to this activity's controller, then its
        // updater, and calls checkManually(); any missing link or exception shows the unavailable
        // notice.
        try {
            Application application = activity.getApplication();
            java.lang.reflect.Field controllersField = field(application.getClass(), "controllers");
            Object controller = ((Map<Activity, Object>) controllersField.get(application)).get(activity);
            // A missing controller is thrown so it takes the same notice path as reflection
            // failures.
            if (controller == null) throw new IllegalStateException();
            Object updater = field(controller.getClass(), "updater").get(controller);
            method(updater.getClass(), "checkManually").invoke(updater);
        } catch (Exception ignore) {
            notice(activity, text(activity, "Проверка обновления сейчас недоступна. Повторите позже.",
                    "Перевірка оновлення зараз недоступна. Повторіть пізніше.",
                    "Sprawdzenie aktualizacji jest teraz niedostępne. Spróbuj później.",
                    "The update check is unavailable right now. Please try again later."), true);
        }
    }

    /**
     * True only while packages is inside its maybeCheck call on the same thread.
     */
    public static boolean manualPackages() {
        return Boolean.TRUE.equals(manualPackages.get());
    }

    private static void packages(Activity activity) {
        try {
            Class<?> updater = Class.forName("com.dratavio.plus.traffic.PkgUpdater");
            // If a package check is already running, only a notice is shown and packageOwner is
            // left as it is.
            if (field(updater, "running").getBoolean(null)) {
                notice(activity, text(activity,
                        "Проверка обновлений приложений уже выполняется.",
                        "Перевірка оновлень застосунків уже триває.",
                        "Sprawdzanie aktualizacji aplikacji już trwa.",
                        "An app update check is already running."), false);
                return;
            }
            // Owner and flag are set before the call so that a result reported during maybeCheck
            // finds its owner; the finally block clears the flag even if the call throws.
            packageOwner = new WeakReference<>(activity);
            manualPackages.set(Boolean.TRUE);
            try {
                updater.getMethod("maybeCheck", Activity.class).invoke(null, activity);
            } finally {
                manualPackages.remove();
            }
            // If nothing started, the owner is cleared so a later packageResult is not reported to
            // this activity.
            if (!field(updater, "running").getBoolean(null)) {
                packageOwner.clear();
                return;
            }
        } catch (Exception ignore) {
            packageOwner.clear();
            notice(activity, text(activity, "Не удалось начать обновление. Повторите позже.",
                    "Не вдалося розпочати оновлення. Повторіть пізніше.",
                    "Nie udało się rozpocząć aktualizacji. Spróbuj później.",
                    "Could not start the update. Please try again later."), true);
            return;
        }
        // The progress notice is optional; failures here are ignored.
        try {
            Class.forName("com.dratavio.plus.ui.InstallLook")
                    .getMethod("notice", Activity.class, String.class, String.class)
                    .invoke(null, activity, "software-updates", text(activity,
                            "Проверка обновлений приложений запущена…",
                            "Перевірку оновлень застосунків розпочато…",
                            "Rozpoczęto sprawdzanie aktualizacji aplikacji…",
                            "Checking for app updates…"));
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports the outcome only to the activity that started the manual package update, clearing
     * the owner first so later calls return early.
     */
    public static void packageResult(Context context, String result) {
        Activity owner = packageOwner.get();
        if (owner == null) return;
        packageOwner.clear();
        // A null result becomes empty, which matches no marker and ends in the "check completed"
        // branch.
        String value = result == null ? "" : result;
        UI.post(() -> {
            // Сбрасываем метку, чтобы следующий refresh заново проверил метаданные.
            checkedAt = 0L;
            if (owner.isFinishing() || owner.isDestroyed()) return;
            String message;
            boolean error = true;
            // Markers are tested top to bottom and the first match wins: text containing both
            // ": declined " and "failed" is reported as declined.
            if (value.contains("this build is not known")) {
                message = text(owner,
                        "Обновление недоступно для установленной версии приложения.",
                        "Оновлення недоступне для встановленої версії застосунку.",
                        "Aktualizacja jest niedostępna dla zainstalowanej wersji aplikacji.",
                        "An update is not available for the installed app version.");
            } else if (value.contains(": declined ")) {
                error = false;
                message = text(owner,
                        "Обновление было отменено в Android. Повторная проверка будет доступна позже.",
                        "Оновлення було скасовано в Android. Повторна перевірка буде доступна пізніше.",
                        "Aktualizacja została anulowana w Androidzie. Ponowne sprawdzenie będzie dostępne później.",
                        "The update was canceled in Android. You can try again later.");
            } else if (value.contains("error ") || value.contains("failed")
                    || value.contains("bad answer") || value.contains("HTTP ")
                    || value.contains("differs") || value.contains("another signature")
                    || value.contains("install status") || value.contains("no cache folder")
                    || value.contains("no checksum") || value.contains("file incomplete")
                    || value.contains("file longer") || value.contains("downloaded file is not")) {
                message = text(owner,
                        "Не удалось завершить обновление. Повторите проверку позже.",
                        "Не вдалося завершити оновлення. Повторіть перевірку пізніше.",
                        "Nie udało się zakończyć aktualizacji. Spróbuj ponownie później.",
                        "Could not complete the update. Please check again later.");
            } else if (value.contains("waiting for the confirmation")) {
                // Ожидается подтверждение установки — сообщение не показываем.
                return;
            } else if (value.contains("UPDATED")) {
                error = false;
                message = text(owner, "Обновление завершено.", "Оновлення завершено.",
                        "Aktualizacja zakończona.", "Update completed.");
            } else {
                error = false;
                message = text(owner, "Проверка приложений завершена.", "Перевірку застосунків завершено.",
                        "Sprawdzanie aplikacji zakończone.", "App check completed.");
            }
            // Without window focus the message is dropped rather than deferred.
            if (owner.hasWindowFocus()) notice(owner, message, error);
        });
    }

    /**
     * Single-button dialog with the shared title; error chooses the styling that
     * DrataVioStyle.dialog applies.
     */
    private static void notice(Activity activity, String message, boolean error) {
        DrataVioStyle.dialog(new AlertDialog.Builder(activity).setTitle(title(activity))
                .setMessage(message).setPositiveButton(ShareText.get(activity, "ok"), null), error);
    }
}
