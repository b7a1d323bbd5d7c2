/*
 * Decides how a share that carries a single favorite or route is presented, keeping two volatile
 * static flags between calls. mode runs first and clears both flags, then either stores the item
 * for staging, marks a direct share-sheet flow, or leaves the normal list. sent and staged each
 * consume their flag once: sent closes the activity without animation, and staged shows a
 * localized toast. forStage works on its own, merging a queued archive on disk with the incoming
 * items and dropping duplicates by identity.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dratavio.plus.Texts;
import com.dratavio.share.core.Exchange;
import com.dratavio.share.plus.QueueProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Shortcuts for a share that carries exactly one favorite or route. */
public final class ShareAuto {
    private static final String TAG = "DrataVio-ShareAuto";
    /**
     * Upper bound on a merged list; a merge larger than this is abandoned entirely rather than
     * truncated.
     */
    private static final int MAX_ITEMS = 1000;

    /**
     * Set only by mode when it returns 1, and cleared by sent, so sent acts at most once per mode
     * call.
     */
    private static volatile boolean direct;
    /**
     * Holds the item that mode staged; staged reads it and clears it.
     */
    private static volatile JSONObject got;

    private ShareAuto() {
    }

    /** Return `1` for the direct share sheet, `2` to stage one imported item, `0` for the normal list. */
    public static int mode(Activity activity, List<JSONObject> items, String arrivalIntent, boolean hasExportedContent) {
        // Clearing first means a stale flag from an earlier share never carries into this one,
        // even when mode returns 0 early.
        direct = false;
        got = null;
        try {
            if (activity == null || items == null || items.size() != 1) return 0;
            JSONObject one = items.get(0);
            if (one == null) return 0;
            String type = one.optString("type");
            if (!"favorite".equals(type) && !"route".equals(type)) return 0;
            // Exported content takes precedence, so the item is staged even when it arrived
            // through ExportActivity.
            if (hasExportedContent) {
                got = one;
                Log.i(TAG, "received one " + type + ": added without the list");
                return 2;
            }
            // Only a single item that arrived through ExportActivity goes straight to the share sheet.
            if (arrivalIntent == null || !activity.getClass().getName().endsWith(".ExportActivity")) return 0;
            direct = true;
            Log.i(TAG, "one " + type + " from iGO: share sheet without the list");
            return 1;
        } catch (Throwable error) {
            Log.i(TAG, "mode: " + error);
            direct = false;
            got = null;
        }
        return 0;
    }

    /**
     * Does nothing unless the last mode call returned 1; the flag is cleared before finishing, and
     * overridePendingTransition(0, 0) after finish suppresses the closing animation.
     */
    public static void sent(Activity activity) {
        if (!direct) return;
        direct = false;
        try {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } catch (Throwable error) {
            Log.i(TAG, "sent: " + error);
        }
    }

    /** Merge the queued archive with the new share-in items, dropping duplicates. */
    public static List<JSONObject> forStage(Activity activity, List<JSONObject> current) {
        try {
            // The pending stage id names the queued archive as "<id>.Dratavio" under
            // filesDir/dratavio-share; with no id the incoming list is returned unchanged.
            String stageId = QueueProvider.pending(activity);
            if (stageId == null || stageId.isEmpty()) return current;
            File queueDirectory = new File(activity.getFilesDir(), "dratavio-share");
            File queued = new File(queueDirectory, stageId + ".Dratavio");
            // Empty files and files over 2 MiB are ignored instead of being read into memory.
            if (!queued.isFile() || queued.length() <= 0 || queued.length() > 2L * 1024 * 1024) return current;
            List<JSONObject> previous = Exchange.unpack(java.nio.file.Files.readAllBytes(queued.toPath()));
            if (previous == null || previous.isEmpty()) return current;

            List<JSONObject> merged = new ArrayList<>();
            java.util.Set<String> seen = new java.util.HashSet<>();
            int kept = 0;
            // Queued items go first, so they keep their order and win over duplicates: queued A,B
            // with incoming B,C gives A,B,C, counting 2 kept and 1 new. Duplicates within the
            // queue are dropped as well.
            for (JSONObject item : previous) {
                if (item != null && seen.add(Exchange.identity(item))) { merged.add(item); kept++; }
            }
            int arrivedNew = 0;
            for (JSONObject item : current) {
                if (item == null || !seen.add(Exchange.identity(item))) continue;
                merged.add(item);
                arrivedNew++;
            }
            // An empty merge, or one over MAX_ITEMS, falls back to the incoming list unchanged.
            if (merged.isEmpty() || merged.size() > MAX_ITEMS) return current;
            Log.i(TAG, "import queue: " + kept + " waiting record(s) kept, " + arrivedNew + " new");
            return merged;
        } catch (Throwable error) {
            Log.i(TAG, "forStage: " + error);
            return current;
        }
    }

    /** Toast one staged item; always returns false. */
    public static boolean staged(Activity activity) {
        // Read-and-clear, so each staged item is toasted at most once; the result is false whether
        // or not a toast was shown.
        JSONObject item = got;
        got = null;
        if (item == null) return false;
        try {
            Toast.makeText(activity.getApplicationContext(), line(activity, item), Toast.LENGTH_LONG).show();
        } catch (Throwable error) {
            Log.i(TAG, "staged: " + error);
        }
        return false;
    }

    /**
     * Builds a localized "received" label and appends the cleaned title only when it is not blank.
     */
    static String line(Context context, JSONObject item) {
        String title = clean(item.optString("title"));
        String base = "route".equals(item.optString("type"))
                ? tr(context, "Получен маршрут", "Отримано маршрут", "Otrzymano trasę", "Route received")
                : tr(context, "Получена избранная точка", "Отримано улюблене місце",
                "Otrzymano ulubione miejsce", "Favorite place received");
        return title.isEmpty() ? base : base + ": " + title;
    }

    private static String clean(String value) {
        if (value == null) return "";
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        // Titles longer than 60 characters are cut to 59, trimmed and given an ellipsis, so the
        // result is at most 60 characters.
        if (value.length() > 60) value = value.substring(0, 59).trim() + "…";
        return value;
    }

    /**
     * Falls back to English when the language lookup fails or returns any code other than ru, uk
     * or pl.
     */
    private static String tr(Context context, String ru, String uk, String pl, String en) {
        String language = "en";
        try { language = Texts.language(context); } catch (Throwable ignored) {}
        if ("ru".equals(language)) return ru;
        if ("uk".equals(language)) return uk;
        if ("pl".equals(language)) return pl;
        return en;
    }
}
