/*
 * Holds the checked metadata for one APK: its component id, file, expected content SHA-256,
 * package name, versionCode and an optional signer certificate SHA-256. The constructor rejects
 * malformed values and lowercases both digests, so later comparisons can use plain equals. toJson
 * and fromJson pass through the same constructor, so a stored record is checked again when it is
 * read back.
 */
package com.dratavio.plus.install;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkSpec {
    public final String componentId;
    public final File file;
    public final String sha256;
    public final String packageName;
    public final long versionCode;
    public final String signerSha256;

    public ApkSpec(String componentId, File file, String sha256, String packageName,
            long versionCode, String signerSha256) {
        // Package names need at least two dot-separated segments that each start with a letter, so
        // a.b passes and a fails. A null or empty signer means no signer pin and is stored as "".
        if (componentId == null || componentId.isEmpty() || file == null
                || sha256 == null || !sha256.matches("(?i)[a-f0-9]{64}")
                || packageName == null || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                || versionCode <= 0
                || (signerSha256 != null && !signerSha256.isEmpty() && !signerSha256.matches("(?i)[a-f0-9]{64}"))) {
            throw new IllegalArgumentException("Invalid APK manifest metadata");
        }
        this.componentId = componentId;
        this.file = file;
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.signerSha256 = signerSha256 == null ? "" : signerSha256.toLowerCase(Locale.ROOT);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", componentId).put("path", file.getAbsolutePath())
                .put("sha256", sha256).put("package", packageName)
                .put("version", versionCode).put("signer", signerSha256);
    }

    static ApkSpec fromJson(JSONObject value) throws JSONException {
        return new ApkSpec(value.getString("id"), new File(value.getString("path")),
                value.getString("sha256"), value.getString("package"),
                value.getLong("version"), value.getString("signer"));
    }
}
