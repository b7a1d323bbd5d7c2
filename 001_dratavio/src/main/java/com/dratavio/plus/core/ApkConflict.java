/*
 * Judges whether an archive's APK can install over the installed package, with a signature
 * mismatch taking precedence over a downgrade. It also reads installer results that need an
 * uninstall first.
 */
package com.dratavio.plus.core;

import java.util.Collection;

public final class ApkConflict {
    public static final String NONE = "";
    public static final String SIGNATURE = "signature";
    public static final String DOWNGRADE = "downgrade";

    private ApkConflict() {
    }

    public static String reason(long installedCode, Collection<String> archiveSignatures,
                                long archiveCode, String installedSignature) {
        // A negative archive code returns NONE and skips both checks.
        if (archiveCode < 0) {
            return NONE;
        }
        if (installedSignature != null && !installedSignature.isEmpty()
                && archiveSignatures != null && !archiveSignatures.isEmpty()) {
            // Every archive signature must equal the installed one, ignoring case; one null or
            // differing entry gives SIGNATURE. The check is skipped when either side is null or
            // empty.
            for (String value : archiveSignatures) {
                if (value == null || !value.equalsIgnoreCase(installedSignature)) {
                    return SIGNATURE;
                }
            }
        }
        return installedCode > archiveCode ? DOWNGRADE : NONE;
    }

    public static boolean needsUninstall(int status, String message) {
        // A null message counts as empty, so only status 5 can then trigger.
        String value = message == null ? "" : message;
        return status == 5 || value.contains("UPDATE_INCOMPATIBLE") || value.contains("VERSION_DOWNGRADE");
    }
}
