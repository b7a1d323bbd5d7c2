/*
 * Checks a JSON list of install steps against apps already on the device and reports those that
 * clash on version code or signer. find filters the items and passes each one to check. check
 * reads the installed package's version and signer certificates, hashes each certificate with
 * SHA-256, and asks ApkConflict.reason for a verdict. Only a non-empty verdict becomes a row;
 * missing packages and lookup or JSON failures add nothing.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.dratavio.plus.core.ApkConflict;
import com.dratavio.plus.core.Hashes;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppConflicts {
    private AppConflicts() {
    }

    static JSONArray find(Context c, JSONArray items, Set<String> excludeIds) {
        JSONArray out = new JSONArray();
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !"install_apk".equals(item.optString("operation"))) continue;
            // Items whose id is in excludeIds are skipped; a null set excludes nothing.
            if (excludeIds != null && excludeIds.contains(item.optString("id"))) continue;
            String pkg = item.optString("package", "");
            // An explicit version_code key is required, so the -1 default below is reached only
            // when the stored value isn't numeric.
            if (pkg.isEmpty() || !item.has("version_code")) continue;
            JSONObject row = check(c, pkg, item.optLong("version_code", -1L),
                    item.optString("signer_sha256", ""), item.optString("title", pkg), item.optString("version_name", ""));
            if (row != null) out.put(row);
        }
        return out;
    }

    static JSONObject check(Context c, String pkg, long kitCode, String kitSigner, String title, String kitName) {
        // From API 28 the signing-certificate flag and long version code are used; older releases
        // fall back to the signatures field and int versionCode.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo pi;
        try {
            pi = c.getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
        long localCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        Signature[] sigs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            sigs = pi.signingInfo.getApkContentsSigners();
        } else {
            sigs = pi.signatures;
        }
        List<String> localSigners = new ArrayList<>();
        // If any hashing step throws, the list is emptied rather than left partial, so reason sees
        // every signer or none.
        try {
            if (sigs != null) {
                for (Signature sig : sigs) {
                    localSigners.add(Hashes.hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));
                }
            }
        } catch (Exception ignored) { localSigners.clear(); }

        String kind = ApkConflict.reason(localCode, localSigners, kitCode, kitSigner == null ? "" : kitSigner);
        if (kind.isEmpty()) return null;
        try {
            // Example: versionName "2.1", localCode 21, kitName "2.3" and kitCode 23 give "2.1
            // (21)" and "2.3 (23)"; an empty kitName gives just "(23)".
            return new JSONObject()
                    .put("package", pkg)
                    .put("title", title)
                    .put("reason", kind)
                    .put("installed_version", (pi.versionName == null ? "" : pi.versionName) + " (" + localCode + ")")
                    .put("kit_version", (kitName == null || kitName.isEmpty() ? "" : kitName + " ") + "(" + kitCode + ")");
        } catch (JSONException e) {
            return null;
        }
    }
}
