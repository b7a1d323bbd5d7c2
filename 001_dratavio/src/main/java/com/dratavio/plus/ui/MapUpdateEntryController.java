/*
 * Shows, hides and drives a map-update button on the START and COMPLETE screens, keeping one State
 * per Activity in a weak map so finished activities drop out. A tap passes the consent and
 * storage-permission gates. It then either opens MapUpdateActivity directly for holders of a saved
 * session token, or scans the local map version and queries the info endpoint on a single
 * background thread. InfoDecision turns the reply into an availability code, which is posted back
 * to the main looper and kept only if the State's generation and scanned version still match the
 * values captured at the start. The result then opens the activation screen or shows a dialog.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.maps.MapReleaseVersion;
import com.dratavio.plus.maps.MapUpdateTransport;
import com.dratavio.plus.navfolder.NavFolderGate;
import com.dratavio.share.plus.HomeRules;
import com.dratavio.share.plus.PageTransitions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Owns the map-update button on the start and complete screens.
 */
public final class MapUpdateEntryController {
    /**
     * Info endpoint; fetchInfo appends the query string built by InfoDecision.query to it.
     */
    private static final String INFO = "https://maps.example/wp-json/maps-api/v1/info";
    /**
     * Preferences file whose PREF_TOKEN entry hasToken reads; a token switches the button to
     * MODE_RESUME.
     */
    private static final String MAP_PREFS = "dratavio_map_update";
    private static final String PREF_TOKEN = "session_token";
    /**
     * Version preferences: both keys below get ":" plus the map directory's absolute path
     * appended, so every directory keeps its own saved version and inventory signature.
     */
    private static final String VERSION_PREFS = "dratavio_map_version";
    private static final String VERSION_KEY = "current_maps";
    private static final String INVENTORY_KEY = "map_inventory";
    private static final int MAP_STORAGE_REQUEST = 6241;
    /**
     * Button modes: MODE_CHECK runs an availability check, MODE_RESUME goes straight to the update
     * screen.
     */
    private static final int MODE_CHECK = 0;
    private static final int MODE_RESUME = 1;
    private static final long RESCAN_MS = 30_000L;
    /**
     * Window in which a failed (UNKNOWN) check is shown again instead of fetched again.
     */
    private static final long FAILED_RETRY_MS = 15_000L;
    /**
     * Availability codes kept in State.availability; UNKNOWN means both "not checked" and "check
     * failed", and LOCAL_UNKNOWN is set only when the storage-permission request cannot be
     * started.
     */
    static final int UNKNOWN = 0;
    static final int AVAILABLE = 1;
    static final int CURRENT = 2;
    static final int UNAVAILABLE = 3;
    static final int LOCAL_UNKNOWN = 4;

    /**
     * Weak keys let a destroyed Activity and its State be collected; every access synchronizes on
     * the map itself.
     */
    private static final Map<Activity, State> STATES = new WeakHashMap<>();
    /**
     * One thread, so info requests run strictly one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * All State and view updates from background work are posted through this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MapUpdateEntryController() {
    }

    /**
     * Pure decision helpers with no Android state; the two code sets overlap (OPEN_ACTIVATION and
     * FETCH are both 0), so results of resultAction and requestAction must not be mixed.
     */
    static final class EntryFlow {
        static final int OPEN_ACTIVATION = 0;
        static final int SHOW_CURRENT = 1;
        static final int SHOW_UNAVAILABLE = 2;
        static final int SHOW_ERROR = 3;
        static final int FETCH = 0;
        static final int JOIN = 1;
        static final int RECENT_ERROR = 2;
        static final int NEED_STORAGE = 5;

        static boolean hasResumableEntry(boolean activation, boolean progress,
                                         boolean resume) {
            return activation;
        }
        static boolean canContinueSavedFlow(boolean authenticated,
                                            boolean activation, boolean progress) {
            return authenticated || progress;
        }
        /**
         * Example: state UNKNOWN, lastFinished 100000, currentTime 110000 gives a gap of 10000 <
         * 15000, so RECENT_ERROR; at 115000 it is FETCH again. lastFinished 0 means never finished
         * or discarded, and the >= test ignores a clock that moved backwards.
         */
        static int requestAction(boolean inFlight, int state,
                                 long lastFinished, long currentTime) {
            if (inFlight) return JOIN;
            if (state == UNKNOWN && lastFinished > 0L
                    && currentTime >= lastFinished
                    && currentTime - lastFinished < FAILED_RETRY_MS) {
                return RECENT_ERROR;
            }
            return FETCH;
        }
        static int beforeCheck(boolean storageReady, String currentVersion) {
            return !storageReady ? NEED_STORAGE : FETCH;
        }
        /**
         * UNKNOWN, LOCAL_UNKNOWN and any other value all fall through to SHOW_ERROR.
         */
        static int resultAction(int state) {
            if (state == AVAILABLE) return OPEN_ACTIVATION;
            if (state == CURRENT) return SHOW_CURRENT;
            if (state == UNAVAILABLE) return SHOW_UNAVAILABLE;
            return SHOW_ERROR;
        }
    }

    static final class InfoDecision {
        /**
         * Checks run in a fixed order: service flag, disabled state, then availability, then the
         * version comparison. A missing or non-Boolean field throws IOException instead of
         * guessing.
         */
        static int parse(JSONObject r, String currentVersion) throws IOException {
            ServiceAvailabilityPolicy.validateFlag(r);
            if (ServiceAvailability.isDisabled(r)) return UNAVAILABLE;
            JSONObject d = r.optJSONObject("data");
            // Unwraps a "data" envelope only when the top level has no "available", so both flat
            // and wrapped replies are accepted.
            if (d != null && !r.has("available")) r = d;
            Object available = r.opt("available");
            if (!(available instanceof Boolean)) {
                throw new IOException("Missing availability");
            }
            if (!((Boolean) available).booleanValue()) return UNAVAILABLE;
            Object update = r.opt("update_needed");
            // A present but non-Boolean update_needed is rejected even when no local version is
            // known.
            if (r.has("update_needed") && !(update instanceof Boolean)) {
                throw new IOException("Invalid version comparison");
            }
            // Without a parsable local version, query() sent no current_maps, so no comparison is
            // expected and the update counts as available.
            if (MapReleaseVersion.parse(currentVersion) == null) return AVAILABLE;
            if (!(update instanceof Boolean)) {
                throw new IOException("Missing version comparison");
            }
            return ((Boolean) update).booleanValue() ? AVAILABLE : CURRENT;
        }

        /**
         * Non-2xx replies whose code marks the service disabled, sales_off or no_release map to
         * UNAVAILABLE; every other error status throws.
         */
        static int parseHttp(int status, JSONObject result,
                             String currentVersion) throws IOException {
            if (status < 200 || status >= 300) {
                String code = result.optString("code", "");
                if (ServiceAvailability.isDisabledCode(code)
                        || "sales_off".equals(code)
                        || "no_release".equals(code)) {
                    return UNAVAILABLE;
                }
                throw new IOException("Map API request failed");
            }
            return parse(result, currentVersion);
        }

        /**
         * Example: language "en" with a version that parses to V gives "?lang=en&current_maps=V";
         * an unparsable version leaves only the lang parameter.
         */
        static String query(String currentVersion, String language)
                throws IOException {
            String query = "?lang=" + URLEncoder.encode(language, "UTF-8");
            String version = MapReleaseVersion.parse(currentVersion);
            if (version != null) {
                query += "&current_maps="
                        + URLEncoder.encode(version, "UTF-8");
            }
            return query;
        }
    }

    /**
     * Runs on every screen refresh: restyles the container, then decides whether the map button
     * exists, and in which mode.
     */
    private static void refreshBase(Activity a, LinearLayout c, String screen) {
        if (a == null || c == null) return;
        if (a.isFinishing() || a.isDestroyed()) return;
        DratavioVisualPolicy.refresh(a, c, screen);
        if ("COMPLETE".equalsIgnoreCase(screen)) CompleteLook.apply(a, c);
        // While the consent screen is active, neither State nor the button is touched.
        if (ConsentController.active(a)) return;

        boolean mapScreen = "START".equalsIgnoreCase(screen)
                || "COMPLETE".equalsIgnoreCase(screen);
        State s;
        // Creates the per-activity State on first use.
        synchronized (STATES) {
            s = STATES.get(a);
            if (s == null) {
                s = new State();
                STATES.put(a, s);
            }
        }
        // Entering COMPLETE or START from a different screen counts as a transition; below, it
        // clears the cached check and bumps the generation, so any in-flight result is discarded.
        boolean finishedFirstEntry = "COMPLETE".equalsIgnoreCase(screen)
                && !"COMPLETE".equalsIgnoreCase(s.lastScreen);
        boolean returnedToStart = "START".equalsIgnoreCase(screen)
                && !"START".equalsIgnoreCase(s.lastScreen);
        // A null lastScreen means this is the activity's first refresh, so opening straight onto
        // COMPLETE does not report FreshInstall.completed.
        if (finishedFirstEntry && s.lastScreen != null) {
            FreshInstall.completed(a);
        }
        s.lastScreen = screen;
        if (finishedFirstEntry || returnedToStart) {
            s.versionScanned = false;
            s.checkedAt = 0L;
            s.availability = UNKNOWN;
            s.generation++;
        }
        // Off the map screens the button is removed and any pending wait for storage permission is
        // dropped.
        if (!mapScreen) {
            s.waitingForStorage = false;
            remove(c, s.mapButton);
            return;
        }

        boolean paid = hasToken(a);
        boolean storageGranted = canInspectStorage(a);
        // Maintenance runs only when storage can be read and the terms were accepted.
        if (storageGranted && TermsAcceptanceStore.isAccepted(a)) {
            MapUpdateMaintenance.onAppScreen(a);
        }
        // Users without a token can have the button hidden by either of these two rules; token
        // holders always keep it on map screens.
        if (!paid && HomeRules.freshQuiet(a)) {
            s.waitingForStorage = false;
            remove(c, s.mapButton);
            return;
        }
        if (!paid && NavFolderGate.hide(a, storageGranted)) {
            s.waitingForStorage = false;
            remove(c, s.mapButton);
            return;
        }
        NavFolderGate.shown(screen);
        ensureMapButton(a, c, s, screen, paid ? MODE_RESUME : MODE_CHECK);
        // Resumes a check that was waiting for the permission grant; the focus test keeps it from
        // firing while a system permission dialog still covers the activity.
        if (s.waitingForStorage && storageGranted && a.hasWindowFocus()) {
            s.waitingForStorage = false;
            requestInfo(a, s);
        }
    }

    /**
     * Entry point for button taps and retries: the platform guard first, then the consent flow,
     * whose callback continues once storage consent is given.
     */
    private static void requestInfo(Activity a, State s) {
        if (!AndroidGuard.ensure(a)) return;
        ConsentController.requireStorage(a, () -> requestPermittedInfo(a, s));
    }

    /**
     * Without permission, StorageAccess.request is called by reflection and waitingForStorage lets
     * refreshBase continue after the grant. If the call cannot be made, LOCAL_UNKNOWN is shown at
     * once.
     */
    private static void requestPermittedInfo(Activity a, State s) {
        if (!canInspectStorage(a)) {
            s.waitingForStorage = true;
            try {
                Class<?> storage = Class.forName("com.dratavio.plus.StorageAccess");
                Method request = storage.getDeclaredMethod("request", Activity.class);
                request.setAccessible(true);
                request.invoke(null, a);
            } catch (Exception ignored) {
                s.waitingForStorage = false;
                s.availability = LOCAL_UNKNOWN;
                showCheckResult(a, s);
            }
            return;
        }
        s.waitingForStorage = false;
        // Token holders in resume mode skip the check and open the update screen directly.
        if (s.buttonMode == MODE_RESUME && hasToken(a)) {
            PageTransitions.start(a, new Intent(a, MapUpdateActivity.class));
            return;
        }
        // The user picks a storage location first; checkSelected runs after the choice.
        MapStorageSelection.choose(a, () -> checkSelected(a, s));
    }

    private static void checkSelected(Activity a, State s) {
        // Permission may be gone by the time the selection returns, so the flow restarts from the
        // permission step.
        if (!canInspectStorage(a)) {
            requestInfo(a, s);
            return;
        }
        int action;
        // Locking State makes the test-and-set of checking atomic against the posted result that
        // clears it.
        synchronized (s) {
            action = EntryFlow.requestAction(s.checking, s.availability,
                    s.checkedAt, System.currentTimeMillis());
            if (action == EntryFlow.FETCH) {
                s.checking = true;
            }
        }
        // A fetch is already running; its own posted result will update the button and show the
        // dialog.
        if (action == EntryFlow.JOIN) {
            return;
        }
        // A fresh scan bumps the generation, so a reply for an earlier scan can no longer be
        // accepted.
        s.localVersion = currentVersion(a);
        s.versionScanned = true;
        s.lastScan = System.currentTimeMillis();
        s.generation++;
        if (action == EntryFlow.RECENT_ERROR) {
            showCheckResult(a, s);
            return;
        }
        // Shows the "checking" text and disables the button before the request starts.
        updateButtonState(a, s, MODE_CHECK);

        // Captured before going off-thread, so the posted result can be compared with whatever
        // State holds by then.
        String local = s.localVersion;
        long generation = s.generation;
        String lang = ContactUi.language(a);
        IO.execute(() -> {
            int result;
            MapStorageSelection.Failure storageFailure;
            // Storage selection and probe run before the network call; free space is checked only
            // when an update is available, with 0 passed as the extra size.
            try {
                MapStorageSelection.selectedFile(a);
                MapStorageSelection.probe(a);
                JSONObject info = fetchInfo(local, lang, applicationKey());
                s.resultMessage = info.optString("message", null);
                result = InfoDecision.parse(info, local);
                if (result == AVAILABLE) {
                    MapStorageSelection.requireSpace(a,
                            MapStorageSelection.checkSpace(a, info, 0L));
                }
            } catch (MapStorageSelection.Failure storageError) {
                storageFailure = storageError;
                MAIN.post(() -> MapStorageSelection.showFailure(a,
                        storageFailure, () -> requestInfo(a, s)));
                synchronized (s) {
                    s.checking = false;
                }
                MAIN.post(() -> updateButtonState(a, s, MODE_CHECK));
                return;
            } catch (MapUpdateTransport.ApiException e) {
                s.resultMessage = e.getMessage();
                result = ServiceAvailability.isDisabledCode(e.code)
                        || "sales_off".equals(e.code)
                        || "no_release".equals(e.code)
                        ? UNAVAILABLE : UNKNOWN;
                if (result == UNKNOWN) {
                    FailureReporter.report(a, true, e.code, new JSONObject());
                }
            } catch (Exception ignored) {
                result = UNKNOWN;
            }
            int finalResult = result;
            // Only accepted results set checkedAt, which feeds the retry window. A discarded
            // result resets to UNKNOWN with checkedAt 0, so the next tap fetches at once.
            MAIN.post(() -> {
                // Results for an outdated scan or generation are discarded.
                boolean versionStillCurrent;
                synchronized (s) {
                    versionStillCurrent = generation == s.generation
                            && (local == null
                            ? s.localVersion == null
                            : local.equals(s.localVersion));
                    s.availability = versionStillCurrent
                            ? finalResult : UNKNOWN;
                    s.checkedAt = versionStillCurrent
                            ? System.currentTimeMillis() : 0L;
                    s.checking = false;
                }
                // Uses the stored mode, because the screen may have switched modes while the fetch
                // ran.
                updateButtonState(a, s, s.buttonMode);
                if (versionStillCurrent) showCheckResult(a, s);
            });
        });
    }

    /**
     * Blocking network call; callers must stay off the main thread.
     */
    static int checkAvailability(String currentVersion, String language,
                                 String applicationKey) throws Exception {
        return InfoDecision.parse(
                fetchInfo(currentVersion, language, applicationKey),
                currentVersion);
    }

    /**
     * A single GET with 7-second timeouts, no caching and no redirects; the application key header
     * is sent only when the key is non-empty.
     */
    static JSONObject fetchInfo(String currentVersion, String language,
                                String applicationKey) throws Exception {
        String query = InfoDecision.query(currentVersion, language);
        HttpURLConnection conn = (HttpURLConnection)
                new URL(INFO + query).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("Accept-Language", language);
            String appKey = applicationKey == null ? "" : applicationKey;
            if (!appKey.isEmpty()) {
                conn.setRequestProperty("X-DrataVio-Plus-Key", appKey);
            }
            int status = conn.getResponseCode();
            // Error statuses read the error stream, so the API's JSON code and message are still
            // available.
            InputStream stream = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            if (stream == null) throw new IOException("Empty map API response");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    // The limit is tested before appending, so the body can pass 131072 by up to
                    // one buffer: at 131000 chars the next 4096 are added (135096), and the
                    // following read throws.
                    if (body.length() > 131072) {
                        throw new IOException("Map API response too large");
                    }
                    body.append(buffer, 0, read);
                }
            }
            // A non-JSON body throws JSONException here, which checkSelected turns into UNKNOWN.
            JSONObject json = new JSONObject(body.toString());
            // Error statuses become ApiException, with "api_error" when no code is given.
            if (status < 200 || status >= 300) {
                throw new MapUpdateTransport.ApiException(
                        json.optString("code", "api_error"), status,
                        json.optString("message", ""));
            }
            return json;
        } finally {
            // The connection is released on both success and failure.
            conn.disconnect();
        }
    }

    /** Saves the given map version for the selected directory and resets all cached check states. */
    public static void recordVersion(final Activity a, final String version) {
        // Unparsable versions are ignored. The stored value is the parsed form, and a failure to
        // resolve the directory silently skips the save.
        if (a == null || MapReleaseVersion.parse(version) == null) return;
        final String normalized = normalizeVersion(version);
        final java.io.File directory;
        try {
            directory = MapStorageSelection.mapDirectory(a);
        } catch (Exception ignored) {
            return;
        }
        rememberVersion(a, directory, normalized);
        // Posted to the main thread, where the other State writes happen; every activity's State
        // takes the new version and is forced to check again.
        MAIN.post(() -> {
            synchronized (STATES) {
                for (State state : STATES.values()) {
                    state.localVersion = normalized;
                    state.versionScanned = true;
                    state.lastScan = System.currentTimeMillis();
                    state.checkedAt = 0L;
                    state.availability = UNKNOWN;
                    state.generation++;
                }
            }
        });
    }

    /**
     * A successful fresh scan wins and is saved too. Otherwise the saved version is kept only if
     * savedVersionForInventory accepts it against the saved inventory signature.
     */
    private static String localVersion(Activity a, java.io.File directory) {
        String local = scanLocalVersion(a, directory);
        if (local != null) return local;
        SharedPreferences prefs = a.getSharedPreferences(
                VERSION_PREFS, Activity.MODE_PRIVATE);
        String key = versionKey(directory);
        String saved = prefs.getString(VERSION_KEY + key, null);
        String savedInventory = prefs.getString(INVENTORY_KEY + key, null);
        return MapReleaseVersion.savedVersionForInventory(
                directory, saved, savedInventory);
    }

    /**
     * Returns null when storage cannot be read or the map directory cannot be resolved.
     */
    public static String currentVersion(Activity a) {
        if (!canInspectStorage(a)) return null;
        try {
            return localVersion(a, MapStorageSelection.mapDirectory(a));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String scanLocalVersion(Activity a, java.io.File directory) {
        String local = MapReleaseVersion.fromMapDirectory(directory);
        if (local != null) rememberVersion(a, directory, local);
        return local;
    }

    /**
     * Example: directory /x/maps gives ":/x/maps", stored as "current_maps:/x/maps" and
     * "map_inventory:/x/maps".
     */
    private static String versionKey(java.io.File directory) {
        return ":" + directory.getAbsolutePath();
    }

    /**
     * A null inventory removes any old signature, so a stale one cannot confirm the new version;
     * apply() writes in the background.
     */
    private static void rememberVersion(Activity a, java.io.File directory,
                                        String version) {
        String inventory = MapReleaseVersion.inventorySignature(directory);
        String key = versionKey(directory);
        SharedPreferences.Editor editor = a.getSharedPreferences(
                VERSION_PREFS, Activity.MODE_PRIVATE).edit()
                .putString(VERSION_KEY + key, version);
        if (inventory == null) {
            editor.remove(INVENTORY_KEY + key);
        } else {
            editor.putString(INVENTORY_KEY + key, inventory);
        }
        editor.apply();
    }

    /**
     * The generation is bumped only if something was cached, then the version and availability
     * cache is cleared.
     */
    private static void invalidate(State s) {
        if (s.versionScanned || s.availability != UNKNOWN) s.generation++;
        s.versionScanned = false;
        s.localVersion = null;
        s.checkedAt = 0L;
        s.availability = UNKNOWN;
    }

    /**
     * Returns null for an unparsable version, as parse does.
     */
    private static String normalizeVersion(String version) {
        return MapReleaseVersion.parse(version);
    }

    /**
     * The button is rebuilt when it is missing or its parent is no longer this container, e.g.
     * after the layout was recreated.
     */
    private static void ensureMapButton(Activity a, LinearLayout c,
                                        State s, String screen, int mode) {
        if (s.mapButton == null || s.mapButton.getParent() != c) {
            Button b = createButton(a, "", mode != MODE_CHECK);
            b.setTag("dratavio.map.update");
            PageTransitions.setClick(b, v -> requestInfo(a, s));
            int index = c.getChildCount();
            // On map screens it goes before the last child: 4 children give index 3, and an empty
            // container gives 0 through max.
            if ("START".equalsIgnoreCase(screen)
                    || "COMPLETE".equalsIgnoreCase(screen)) {
                index = Math.max(0, index - 1);
            }
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(a, 6);
            lp.bottomMargin = dp(a, 6);
            c.addView(b, index, lp);
            s.mapButton = b;
            s.buttonMode = mode;
        } else if (s.buttonMode != mode) {
            styleButton(a, s.mapButton, mode != MODE_CHECK);
            s.buttonMode = mode;
        }
        updateButtonState(a, s, mode);
    }

    /**
     * Resume mode is always enabled with the resume text. Check mode is disabled at alpha 0.7
     * while a check runs, and alpha is only changed in check mode.
     */
    private static void updateButtonStateBase(Activity a, State s, int mode) {
        if (s.mapButton == null || s.mapButton.getParent() == null) return;
        String wanted = mode == MODE_RESUME ? resumeText(a)
                : s.checking ? checkingText(a) : checkText(a);
        if (!wanted.contentEquals(s.mapButton.getText())) {
            s.mapButton.setText(wanted);
        }
        boolean enabled = mode != MODE_CHECK || !s.checking;
        if (s.mapButton.isEnabled() != enabled) {
            s.mapButton.setEnabled(enabled);
        }
        float alpha = enabled ? 1f : 0.7f;
        if (mode == MODE_CHECK && s.mapButton.getAlpha() != alpha) {
            s.mapButton.setAlpha(alpha);
        }
    }

    /**
     * The touch listener dims to 0.82 on press and restores on up or cancel; returning false
     * leaves the click to the normal handler.
     */
    private static Button createButton(Activity a, String text, boolean green) {
        Button b = new Button(a);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(null, Typeface.BOLD);
        styleButton(a, b, green);
        b.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.82f);
            else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
            return false;
        });
        return b;
    }

    /**
     * Green means a gradient fill with white text and elevation; otherwise a white fill with a
     * thin border.
     */
    private static void styleButton(Activity a, Button b, boolean green) {
        b.setTextColor(green ? Color.WHITE : 0xFF173A57);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                green ? new int[] { 0xFF1D66A2, 0xFF3188C8 }
                        : new int[] { Color.WHITE, Color.WHITE });
        bg.setCornerRadius(dp(a, 14));
        if (!green) bg.setStroke(dp(a, 1), 0xFFB7CBDA);
        b.setBackground(bg);
        b.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
        b.setMinHeight(dp(a, 50));
        b.setElevation(green ? dp(a, 2) : 0f);
        // The host activity may restyle the button through its own private styleButton(Button,
        // boolean, boolean); if it has none, the lookup fails quietly.
        try {
            Method m = a.getClass().getDeclaredMethod("styleButton", Button.class,
                    boolean.class, boolean.class);
            m.setAccessible(true);
            m.invoke(a, b, green, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Nothing is shown unless the activity is alive, focused and on a map screen; the outcome
     * stays in State for a later tap.
     */
    private static void showCheckResult(Activity a, State s) {
        if (a.isFinishing() || a.isDestroyed() || !a.hasWindowFocus()
                || (!"START".equalsIgnoreCase(s.lastScreen)
                && !"COMPLETE".equalsIgnoreCase(s.lastScreen))) return;
        int resultAction = EntryFlow.resultAction(s.availability);
        // If storage access was lost after a positive result, the cache is cleared and the
        // permission flow restarts instead of opening the update screen.
        if (resultAction == EntryFlow.OPEN_ACTIVATION) {
            if (!canInspectStorage(a)) {
                s.availability = UNKNOWN;
                s.checkedAt = 0L;
                requestInfo(a, s);
                return;
            }
            PageTransitions.start(a, new Intent(a, MapUpdateActivity.class));
            return;
        }
        CharSequence message;
        if (resultAction == EntryFlow.SHOW_CURRENT) {
            message = HomeChoice.filesCurrentBody(a);
        } else if (resultAction == EntryFlow.SHOW_UNAVAILABLE) {
            // The server's message is preferred over the generic unavailable text.
            String fallback = s.resultMessage;
            if (fallback == null || fallback.isEmpty()) {
                fallback = ServiceAvailability.message(
                        ContactUi.language(a), true);
            }
            AlertDialog.Builder unavailableDialog =
                    new AlertDialog.Builder(a).setMessage(fallback)
                    .setPositiveButton(DialogStyle.understood(a), null);
            DialogStyle.showMapResult(a, unavailableDialog);
            return;
        } else {
            // LOCAL_UNKNOWN gets the storage text; every other failure gets the general "could not
            // check" message.
            message = s.availability == LOCAL_UNKNOWN
                    ? localVersionUnknownText(a) : tr(a,
                    "Не удалось проверить обновление файлов. Это не означает, "
                            + "что ваши файлы актуальны. Попробуйте позже.",
                    "Не вдалося перевірити оновлення файлів. Це не означає, "
                            + "що ваші файли актуальні. Спробуйте пізніше.",
                    "Nie udało się sprawdzić aktualizacji plików. Nie "
                            + "oznacza to, że Twoje pliki są aktualne. Spróbuj później.",
                    "Could not check for a file update. This does not mean "
                            + "your files are up to date. Try again later.");
        }
        AlertDialog.Builder resultDialog = new AlertDialog.Builder(a)
                .setTitle(resultAction == EntryFlow.SHOW_CURRENT
                        ? tr(a, "Обновление не требуется", "Оновлення не потрібне",
                        "Aktualizacja nie jest potrzebna", "No update needed")
                        : tr(a, "Проверка обновления файлов", "Перевірка оновлення файлів",
                        "Sprawdzanie aktualizacji plików", "File update check"))
                .setMessage(message).setPositiveButton(DialogStyle.understood(a), null);
        DialogStyle.showMapResult(a, resultDialog);
    }

    /**
     * Example: density 2.75 and 14 dp give 38.5 + 0.5, truncated to 39 px.
     */
    private static int dp(Activity a, float v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + .5f);
    }

    private static boolean hasToken(Activity a) {
        return MapAccessPolicy.hasValue(a.getSharedPreferences(MAP_PREFS,
                Activity.MODE_PRIVATE).getString(PREF_TOKEN, null));
    }

    /**
     * Reads a static APP_KEY field by reflection; any failure returns "", and fetchInfo then omits
     * the key header.
     */
    private static String applicationKey() {
        try {
            Class<?> backend = Class.forName("com.dratavio.plus.WordPressBackend");
            Field f = backend.getDeclaredField("APP_KEY");
            f.setAccessible(true);
            Object v = f.get(null);
            return v == null ? "" : String.valueOf(v);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Resolves the storage root by reflection; failures propagate to the caller.
     */
    private static java.io.File storageRoot() throws Exception {
        Class<?> storage = Class.forName("com.dratavio.plus.StorageAccess");
        Method root = storage.getDeclaredMethod("root");
        root.setAccessible(true);
        return (java.io.File) root.invoke(null);
    }

    /**
     * Removes the button only when it is a child of this container.
     */
    private static void remove(LinearLayout c, Button b) {
        if (b != null && b.getParent() == c) c.removeView(b);
    }

    /**
     * Any reflection failure counts as not granted.
     */
    private static boolean canInspectStorage(Activity a) {
        try {
            Class<?> storage = Class.forName("com.dratavio.plus.StorageAccess");
            Method granted = storage.getDeclaredMethod("granted", Context.class);
            granted.setAccessible(true);
            return Boolean.TRUE.equals(granted.invoke(null, a));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String checkingText(Activity a) {
        return tr(a, "Проверяем обновление файлов…", "Перевіряємо оновлення файлів…",
                "Sprawdzanie aktualizacji plików…", "Checking for a file update…");
    }

    static String localVersionUnknownText(Activity a) {
        return MapStorageText.unavailable(a);
    }

    /**
     * A null or unlisted language falls back to English; the string comparisons accept null.
     */
    private static String tr(Activity a, String ru, String uk, String pl, String en) {
        String l = ContactUi.language(a);
        return "uk".equals(l) ? uk : "pl".equals(l) ? pl : "ru".equals(l) ? ru : en;
    }

    private static String checkText(Activity a) {
        return HomeChoice.updateText(a);
    }

    private static String resumeText(Activity a) {
        return HomeChoice.payUpdateText(a);
    }

    /**
     * Written mainly on the main thread; checking, availability, checkedAt and generation are read
     * and set together under the State lock.
     */
    private static final class State {
        String lastScreen;
        long checkedAt;
        /**
         * Bumped on every rescan or reset; async results are accepted only if it has not changed.
         */
        long generation;
        long lastScan;
        String localVersion;
        String resultMessage;
        int availability = UNKNOWN;
        boolean checking;
        boolean versionScanned;
        boolean waitingForStorage;
        Button mapButton;
        /**
         * -1 until a button is created, so it never matches a real mode.
         */
        int buttonMode = -1;
    }

    /**
     * The host rules see every button update after the base state is applied.
     */
    private static void updateButtonState(Activity a, State s, int mode) {
        updateButtonStateBase(a, s, mode);
        HomeRules.mapButton(a, s);
    }

    /**
     * The screen name is recorded before the button logic runs, and host rules and layout ordering
     * run after the button was inserted or removed.
     */
    public static void refresh(Activity a, LinearLayout content, String screen) {
        HomeChoice.screen(screen);
        refreshBase(a, content, screen);
        HomeRules.maps(a, content, screen);
        HomeChoice.arrange(a, content, screen);
    }

    /**
     * Drops the activity's State, since its button holds the activity; UiController calls it when
     * the activity is destroyed.
     */
    static void destroyed(Activity a) {
        synchronized (STATES) {
            STATES.remove(a);
        }
    }
}
