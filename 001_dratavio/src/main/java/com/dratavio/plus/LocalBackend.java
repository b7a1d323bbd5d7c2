/*
 * Emulates the remote kit service on the device. Every call is answered from bundled asset
 * manifests plus per-file progress kept in a private SharedPreferences store. Calls run one at a
 * time under a shared lock. Each call first rebuilds the file list with the saved stages, then
 * dispatches on the method name. A session begins with activate, whose hex key then serves as
 * session_token for session, files, component and complete. Component reports move each file
 * through download, verification and install or extraction, and complete succeeds only once every
 * file counts as done.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalBackend implements Backend {
    private static final String VERSION = "demo-0.6.1", REQUEST = "demo-request-000061";
    /**
     * The store p holds "key", "expires" and "completed", plus per-file "stage.", "verified.",
     * "sha_failures." and "last_error." entries keyed by file id.
     */
    final Context c; final SharedPreferences p; private static final Object LOCK = new Object();
    LocalBackend(Context c) { this.c = c; p = c.getSharedPreferences("local_server", Context.MODE_PRIVATE); }
    /**
     * The lock is static, so even separate instances serialize their read-check-commit sequences
     * on the same preferences file.
     */
    @Override public JSONObject call(String method, JSONObject a) throws Exception { synchronized (LOCK) { return lockedCall(method, a); } }
    private JSONObject lockedCall(String method, JSONObject a) throws Exception {
        // The list is rebuilt on every call, so each answer and check sees the latest committed
        // per-file stages.
        JSONArray files = manifest();
        if (method.equals("requirements")) return new JSONObject().put("available", true).put("min_free_bytes", 20401094656L).put("kit_version", VERSION).put("components", files);
        if (method.equals("request")) return new JSONObject().put("request_id", REQUEST).put("number", 61);
        if (method.equals("activate")) {
            // The code is trimmed and compared case-insensitively, so " demo-061 " is also
            // accepted.
            if (!a.getString("code").trim().equalsIgnoreCase("DEMO-061")) throw error("invalid_code");
            if (p.getBoolean("completed", false)) throw error("already_used");
            String key = a.getString("session_key"), saved = p.getString("key", null);
            if (!key.matches("[0-9a-fA-F]{64}")) throw error("bad_session_key");
            // An existing session can only be resumed with the same key, and only before it
            // expires.
            if (saved != null && !saved.equals(key)) throw error("session_active");
            if (saved != null && System.currentTimeMillis() >= p.getLong("expires", 0)) throw error("expired");
            // A first activation stores the key with an expiry four days ahead: now plus
            // 4*24*3600*1000 = 345600000 ms. If commit() returns false, the call aborts.
            if (saved == null && !p.edit().putString("key", key).putLong("expires", System.currentTimeMillis()+4L*24*3600*1000).commit()) throw new IOException("SESSION_SAVE_FAILED");
            return new JSONObject().put("status", "active").put("resumed", saved != null).put("takeover", false).put("session_token", key).put("request_id", REQUEST).put("number", 61).put("session_no", 1).put("kit_version", VERSION).put("min_free_bytes", 20401094656L);
        }
        String token = a.optString("session_token");
        // Every method past this point needs both the fixed request id and the saved key as its
        // token.
        if (!a.optString("request_id").equals(REQUEST) || !token.equals(p.getString("key", "")) || !p.contains("key")) throw error("unauthorized");
        if (method.equals("session")) {
            boolean completed = p.getBoolean("completed", false), expired = System.currentTimeMillis() >= p.getLong("expires", 0);
            // Completed takes precedence over expired, so a finished session still reports
            // completed after its expiry.
            return new JSONObject().put("status", completed ? "completed" : expired ? "expired" : "active").put("can_continue", !completed && !expired).put("session_no", 1).put("kit_version", VERSION).put("message", expired ? "expired" : "");
        }
        // Once completed, complete stays repeatable and every other method is refused.
        if (p.getBoolean("completed", false)) { if (method.equals("complete")) return new JSONObject().put("status", "completed"); throw error("not_active"); }
        if (System.currentTimeMillis() >= p.getLong("expires", 0)) throw error("expired");
        if (method.equals("files")) return new JSONObject().put("files", files).put("session_no", 1).put("kit_version", VERSION).put("base_path", "/storage/emulated/0/iGO").put("base_dir", "iGO").put("protected_paths", new JSONArray().put("save/")).put("forbidden_paths", new JSONArray().put("install/")).put("min_free_bytes", 20401094656L);
        if (method.equals("component")) {
            String file_id = a.getString("file_id"), stage = a.getString("stage"); JSONObject record = null;
            // The loop has no break, so if ids repeat, the last matching entry wins.
            for (int i=0;i<files.length();i++) if (files.getJSONObject(i).getString("id").equals(file_id)) record=files.getJSONObject(i);
            if (record==null) throw error("no_file");
            if (!stage.matches("downloading|downloaded|verified|installed|extracted|error|skipped")) throw error("bad_stage");
            // installedBefore comes from the manifest's derived flag, which is true when the
            // stored stage is installed or extracted.
            boolean apk = record.getString("operation").equals("install_apk"), installedBefore = record.getBoolean("installed");
            if (stage.equals("skipped") && record.getBoolean("required")) throw error("bad_stage");
            // APK entries can only reach installed, and every other operation can only reach
            // extracted.
            if (stage.equals("installed") && !apk || stage.equals("extracted") && apk) throw error("bad_stage");
            if (stage.equals("verified") && !a.getString("sha256").equalsIgnoreCase(record.getString("sha256"))) {
                // For an already installed file, a hash mismatch is rejected without recording
                // anything.
                if (installedBefore) throw error("sha_mismatch");
                int attempts = p.getInt("sha_failures."+file_id, 0)+1;
                if (!p.edit().putInt("sha_failures."+file_id, attempts).putBoolean("verified."+file_id, false).putString("stage."+file_id, "error").commit()) throw new IOException("SESSION_SAVE_FAILED");
                // The failure count persists across calls. retry_allowed is true for attempts 1 to
                // 3 and false from the fourth on.
                throw new WordPressBackend.ApiError("sha_mismatch", "sha_mismatch", 409, new JSONObject().put("retry_allowed", attempts <= 3));
            }
            if (stage.equals("installed") || stage.equals("extracted")) {
                // Installing or extracting needs an earlier successful verification.
                if (!p.getBoolean("verified."+file_id, false)) throw error("need_verify");
                if (apk && !a.optString("installer_status").equals("success")) { if (!installedBefore && !p.edit().putString("stage."+file_id, "error").putString("last_error."+file_id, "install_failed").commit()) throw new IOException("SESSION_SAVE_FAILED"); throw error("install_failed"); }
                // The package must match exactly and the version_code must be at least the
                // manifest's; a missing value defaults to -1 and fails. The signer is checked only
                // when the manifest gives one.
                if (apk && (!a.optString("package").equals(record.getString("package")) || a.optLong("version_code", -1) < record.getLong("version_code") || !record.optString("signer_sha256").isEmpty() && !a.optString("signer_sha256").equalsIgnoreCase(record.getString("signer_sha256")))) throw error("pkg_mismatch");
            }
            // A first verification is accepted only after the stored stage has reached downloaded.
            if (stage.equals("verified") && !installedBefore && !p.getBoolean("verified."+file_id,false) && !p.getString("stage."+file_id,"pending").equals("downloaded")) throw error("not_started");
            // Installed files keep their stored stage whatever the client reports.
            String newStage = installedBefore ? record.getString("stage") : stage;
            // A verified file reported as downloading again stays at verified rather than going
            // back a stage.
            if (!installedBefore && p.getBoolean("verified."+file_id, false) && (stage.equals("downloading") || stage.equals("downloaded"))) newStage = "verified";
            SharedPreferences.Editor e = p.edit().putString("stage."+file_id, newStage);
            if (stage.equals("verified")) e.putBoolean("verified."+file_id, true);
            if (stage.equals("error")) e.putString("last_error."+file_id, a.optString("error", "client_error"));
            if (!e.commit()) throw new IOException("SESSION_SAVE_FAILED");
            return new JSONObject().put("file_id", file_id).put("stage", newStage).put("verified", p.getBoolean("verified."+file_id, false)).put("installed", newStage.equals("installed") || newStage.equals("extracted"));
        }
        if (!method.equals("complete")) throw error("unsupported_demo_method");
        // Every file must be installed. An optional file may instead carry the stage skipped.
        for (int i=0;i<files.length();i++) { JSONObject f=files.getJSONObject(i); if (!f.getBoolean("installed") && (f.getBoolean("required") || !f.optString("stage").equals("skipped"))) throw error("not_all_done"); }
        if (!p.edit().putBoolean("completed", true).commit()) throw new IOException("SESSION_SAVE_FAILED");
        return new JSONObject().put("status", "completed").put("offer_uninstall", true);
    }
    /**
     * The asset is read through WordPressBackend.read with a limit of 1048576 bytes.
     */
    private JSONObject asset(String name) throws Exception { return new JSONObject(WordPressBackend.read(c.getAssets().open(name), 1048576)); }
    JSONArray manifest() throws Exception {
        JSONArray apks = asset("demo-manifest.json").getJSONArray("apks"), files = new JSONArray();
        // Entries get order 10, 20 and so on; the first is titled A and the rest B. The size comes
        // from the descriptor length, and if openFd throws, the bytes are counted by streaming the
        // asset in 8192-byte chunks.
        for (int i=0;i<apks.length();i++) { JSONObject a = apks.getJSONObject(i); JSONObject o = new JSONObject().put("id", a.getString("id")).put("title", "DrataVio Test "+(i==0?"A":"B")).put("operation", "install_apk").put("order", i*10+10).put("required", true).put("asset", a.getString("asset")).put("sha256", a.getString("sha256")).put("package", a.getString("package_name")).put("version_code", a.getLong("version_code")).put("signer_sha256", a.getString("signer_sha256")); try (AssetFileDescriptor fd = c.getAssets().openFd(a.getString("asset"))) { o.put("size", fd.getLength()); } catch (IOException ignored) { try (InputStream in = c.getAssets().open(a.getString("asset"))) { long n=0; byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1) n+=r; o.put("size", n); } } files.put(o); }
        // The archive entry is appended as loaded and then decorated with saved progress like the
        // APK entries.
        files.put(asset("demo-zip.json"));
        // installed is derived from the stored stage, never stored itself.
        for (int i=0;i<files.length();i++) { JSONObject f=files.getJSONObject(i); String s=p.getString("stage."+f.getString("id"),"pending"); f.put("stage", s).put("verified", p.getBoolean("verified."+f.getString("id"),false)).put("installed", s.equals("installed") || s.equals("extracted")); }
        return files;
    }
    /**
     * Every rejection uses status 409 and reuses the code as its message.
     */
    private WordPressBackend.ApiError error(String code) { return new WordPressBackend.ApiError(code, code, 409, null); }
    @Override public boolean demo() { return true; }
}
