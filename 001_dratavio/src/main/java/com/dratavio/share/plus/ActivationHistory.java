/*
 * Keeps the list of successful activations shown by the activation-history card. bootstrap runs
 * on every activity resume: when the live session is completed and its request and session
 * numbers are not yet listed, it adds a record with the time it was first seen and the running
 * app version. The list lives in the app's own preferences, and a copy is kept in shared storage
 * (next to the device-recovery binding), which outlives a reinstall or cleared data. load reads
 * the own list; refresh merges the shared copy into it on a worker thread, writes both back and
 * then runs done. Without file access the shared copy cannot be read, and the card then shows
 * what is saved with the status "unavailable".
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dratavio.share.core.Exchange;
import com.dratavio.share.core.Store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivationHistory {
    private static final String PREFS = "dratavio_activation_history";

    private ActivationHistory() {}

    static final class Record {
        final String requestId;
        final int sessionNo;
        final long activatedAtMillis;
        final String appVersionName;
        final String requestNumber;

        Record(JSONObject saved) {
            requestId = saved.optString("request_id");
            sessionNo = saved.optInt("session_no");
            activatedAtMillis = saved.optLong("activated_at");
            appVersionName = saved.optString("app_version");
            requestNumber = saved.optString("request_number");
        }
    }

    static final class Snapshot {
        final List<Record> records;
        final String status;

        Snapshot(List<Record> records, String status) { this.records = records; this.status = status; }
    }

    static Snapshot load(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        List<Record> records = new ArrayList<>();
        JSONArray saved = saved(prefs);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item != null) records.add(new Record(item));
        }
        return new Snapshot(records, prefs.getString("status", records.isEmpty() ? "empty" : "ready"));
    }

    static void refresh(Activity activity, Runnable done) {
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            String status = "unavailable";
            try {
                synchronized (ActivationHistory.class) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
                    JSONArray merged = saved(prefs);
                    if (Environment.isExternalStorageManager()) {
                        File shared = sharedFile();
                        if (shared.isFile()) {
                            JSONArray copy = new JSONArray(Exchange.text(Exchange.read(shared.toPath())));
                            for (int i = 0; i < copy.length(); i++)
                                if (copy.optJSONObject(i) != null) add(merged, copy.getJSONObject(i));
                        }
                        Store.atomic(shared.toPath(), merged.toString().getBytes(StandardCharsets.UTF_8));
                        status = merged.length() == 0 ? "empty" : "ready";
                    }
                    prefs.edit().putString("records", merged.toString()).putString("status", status).commit();
                }
            } catch (Exception e) {
                Log.i("DrataVio-History", "refresh: " + e);
                context.getSharedPreferences(PREFS, 0).edit().putString("status", status).commit();
            }
            done.run();
        }, "DrataVio-History").start();
    }

    static void bootstrap(Activity activity) {
        try {
            SharedPreferences live = activity.getSharedPreferences("live_v061", 0);
            String requestId = live.getString("request_id", "");
            int sessionNo = live.getInt("session_no", 0);
            if (!live.getBoolean("completed", false) || requestId.isEmpty() || sessionNo < 1) return;
            synchronized (ActivationHistory.class) {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
                JSONArray records = saved(prefs);
                JSONObject record = new JSONObject().put("request_id", requestId).put("session_no", sessionNo);
                if (!add(records, record)) return;
                record.put("activated_at", System.currentTimeMillis())
                        .put("app_version", activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionName)
                        .put("request_number", String.valueOf(live.getInt("number", 0)));
                prefs.edit().putString("records", records.toString()).putString("status", "ready").commit();
                if (Environment.isExternalStorageManager())
                    Store.atomic(sharedFile().toPath(), records.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.i("DrataVio-History", "bootstrap: " + e);
        }
    }

    /**
     * A record is one activation: the same request and session number are listed once.
     */
    private static boolean add(JSONArray records, JSONObject record) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item != null && item.optString("request_id").equals(record.optString("request_id"))
                    && item.optInt("session_no") == record.optInt("session_no")) return false;
        }
        records.put(record);
        return true;
    }

    private static JSONArray saved(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString("records", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static File sharedFile() {
        return new File(new File(Environment.getExternalStorageDirectory(), ".dratavio-recovery"), "history.json");
    }
}
