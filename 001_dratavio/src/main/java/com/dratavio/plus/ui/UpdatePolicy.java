/*
 * Pure rules for the update flow: validating server metadata, comparing it with the installed
 * package, gating dialogs by screen and install phase, checking update URLs and timing automatic
 * checks. Metadata rejects malformed input at construction, so code holding an instance can rely
 * on its fields. compare then decides NEWER, CURRENT or INCOMPATIBLE. safeIdle and safeManual
 * share one gate and differ only in the screens they allow.
 */
package com.dratavio.plus.ui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

public final class UpdatePolicy {
    public static final String PACKAGE = "com.dratavio.plus";
    /**
     * 200 MiB, that is 209 715 200 bytes; a metadata size must lie in 1 up to this value.
     */
    public static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * One hour, or 3 600 000 ms, between automatic checks.
     */
    public static final long AUTO_INTERVAL_MS = 60L * 60L * 1000L;

    public enum Result {
        NEWER,
        CURRENT,
        INCOMPATIBLE
    }

    /**
     * Construction fails with IllegalArgumentException unless every field passes, and both hashes
     * are stored lowercased. Example: versionName 1.4.2-rc1 passes, .1 fails on its first
     * character, and names over 64 characters fail.
     */
    public static final class Metadata {
        public final String packageName;
        public final long versionCode;
        public final String versionName;
        public final String downloadUrl;
        public final String sha256;
        public final String signerSha256;
        public final long size;

        public Metadata(
            String packageName,
            long versionCode,
            String versionName,
            String downloadUrl,
            String sha256,
            String signerSha256,
            long size
        ) {
            // The version code must lie in 1 to 2 100 000 000. The URL must end with ?sha256=
            // followed by this same hash, which ties the link to the declared artifact digest.
            if (
                !PACKAGE.equals(packageName)
                || versionCode <= 0
                || versionCode > 2_100_000_000L
                || versionName == null
                || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,63}")
                || !downloadUrlAllowed(downloadUrl, sha256)
                || !validSha256(sha256)
                || !validSha256(signerSha256)
                || size <= 0
                || size > MAX_APK_BYTES
            ) {
                throw new IllegalArgumentException("Invalid update metadata");
            }

            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256.toLowerCase(Locale.ROOT);
            this.signerSha256 = signerSha256.toLowerCase(Locale.ROOT);
            this.size = size;
        }
    }

    private UpdatePolicy() {
    }

    /**
     * A remote with a lower or equal code is CURRENT, not INCOMPATIBLE: with installed 41, remote
     * 42 is NEWER while 41 or 40 is CURRENT. Zero installed signers or more than one is always
     * INCOMPATIBLE.
     */
    public static Result compare(
        Metadata remote,
        String installedPackage,
        long installedCode,
        Set<String> installedSigners
    ) {
        if (
            remote == null
            || !PACKAGE.equals(installedPackage)
            || installedCode <= 0
            || installedSigners == null
            || installedSigners.size() != 1
            || !installedSigners.contains(remote.signerSha256)
        ) {
            return Result.INCOMPATIBLE;
        }
        return remote.versionCode > installedCode ? Result.NEWER : Result.CURRENT;
    }

    /**
     * Automatic offers are allowed only on the START and COMPLETE screens.
     */
    public static boolean safeIdle(
        String screen,
        boolean resumed,
        boolean focused,
        boolean busy,
        boolean requested,
        boolean running,
        boolean installation,
        String phase
    ) {
        return (
            ("START".equals(screen) || "COMPLETE".equals(screen))
            && gates(
                    resumed,
                    focused,
                    busy,
                    requested,
                    running,
                    installation,
                    phase
                )
        );
    }

    /**
     * Manual checks may also interrupt the CODE, BLOCKED, PERMISSION, INSTALL_PERMISSION and
     * INSTALLATION screens.
     */
    public static boolean safeManual(
        String screen,
        boolean resumed,
        boolean focused,
        boolean busy,
        boolean requested,
        boolean running,
        boolean installation,
        String phase
    ) {
        boolean manual = "START".equals(screen)
            || "COMPLETE".equals(screen)
            || "CODE".equals(screen)
            || "BLOCKED".equals(screen)
            || "PERMISSION".equals(screen)
            || "INSTALL_PERMISSION".equals(screen)
            || "INSTALLATION".equals(screen);
        return manual
            && gates(
                resumed,
                focused,
                busy,
                requested,
                running,
                installation,
                phase
            );
    }

    /**
     * Not resumed, unfocused, busy, requested or running each refuse. When installation is true
     * the phase must be IDLE, SUCCEEDED or FAILED; when it is false the phase is ignored.
     */
    private static boolean gates(
        boolean resumed,
        boolean focused,
        boolean busy,
        boolean requested,
        boolean running,
        boolean installation,
        String phase
    ) {
        if (!resumed || !focused || busy || requested || running) {
            return false;
        }
        return !installation
            || "IDLE".equals(phase)
            || "SUCCEEDED".equals(phase)
            || "FAILED".equals(phase);
    }

    public static boolean validSha256(String value) {
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }

    /**
     * The metadata endpoint must have the fixed path and no query at all.
     */
    public static boolean metadataUrlAllowed(String value) {
        URI uri = trustedUri(value);
        return uri != null
            && uri.getRawQuery() == null
            && "/wp-json/dratavio-updates/v1/latest".equals(uri.getRawPath());
    }

    /**
     * The query must be exactly sha256= plus 64 lowercase hex digits, so uppercase digits or extra
     * parameters fail.
     */
    public static boolean downloadUrlAllowed(String value) {
        URI uri = trustedUri(value);
        return uri != null
            && "/wp-json/dratavio-updates/v1/download".equals(uri.getRawPath())
            && uri.getRawQuery() != null
            && uri.getRawQuery().matches("sha256=[0-9a-f]{64}");
    }

    /**
     * validSha256 runs first, so a null hash never reaches toLowerCase. The hash is lowercased to
     * match the lowercase-only query.
     */
    public static boolean downloadUrlAllowed(String value, String sha256) {
        return validSha256(sha256)
            && downloadUrlAllowed(value)
            && value.endsWith("?sha256=" + sha256.toLowerCase(Locale.ROOT));
    }

    /**
     * Accepts only Number values whose text is 1 to 19 digits with no leading zero: Integer 7
     * passes, while 0, -3 and Double 7.0 fail. A 19-digit value above Long.MAX_VALUE fails in
     * parseLong with NumberFormatException, itself an IllegalArgumentException.
     */
    public static long positiveInteger(Object value) {
        if (!(value instanceof Number)
            || !value.toString().matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException(
                "Invalid metadata number"
            );
        }
        return Long.parseLong(value.toString());
    }

    /**
     * Due when never checked (previous -1), when now is earlier than previous, or after a full
     * hour: with previous 5 000, now 3 604 999 is not due and 3 605 000 is. A negative now is
     * never due.
     */
    public static boolean autoDue(long now, long previous) {
        return now >= 0
            && (
                previous < 0
                || now < previous
                || now - previous >= AUTO_INTERVAL_MS
            );
    }

    /**
     * Requires at most 256 characters, https, the fixed update host, the default port, no user
     * info and no fragment. A parse error yields null.
     */
    private static URI trustedUri(String value) {
        if (value == null || value.length() > 256) {
            return null;
        }
        try {
            URI uri = new URI(value);
            if (
                !"https".equals(uri.getScheme())
                || !"updates.example".equals(uri.getHost())
                || uri.getPort() != -1
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
            ) {
                return null;
            }
            return uri;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }
}
