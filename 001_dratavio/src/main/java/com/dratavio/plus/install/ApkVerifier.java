/*
 * Checks an APK against its ApkSpec. verify streams the file through SHA-256 and compares the
 * result with the expected digest, then asks PackageManager to parse the archive. verifyInstalled
 * reads the installed package's info instead. Both paths end in verifyInfo, which checks the
 * package name, the versionCode and that exactly one current signer exists. It returns that signer
 * certificate's lowercase SHA-256 hex.
 */
package com.dratavio.plus.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ApkVerifier {
    /**
     * IOException that carries a machine-readable code with its message. Only the
     * installed-package lookup failure raises it here.
     */
    static final class VerificationException extends IOException {
        final String code;

        VerificationException(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private ApkVerifier() {}

    static String verify(Context context, ApkSpec spec) throws IOException {
        if (!spec.file.isFile() || spec.file.length() <= 0) {
            throw new IOException("APK is missing or empty");
        }
        MessageDigest digest = digest();
        try (FileInputStream input = new FileInputStream(spec.file)) {
            // Reads in 128 KiB chunks, so a large APK is hashed without being loaded whole.
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        // hex produces lowercase, which matches the digest the ApkSpec constructor lowercased.
        if (!hex(digest.digest()).equals(spec.sha256)) {
            throw new IOException("APK SHA-256 mismatch");
        }
        // Archive parsing asks for both the signing info and the legacy signatures.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(spec.file.getAbsolutePath(), flags);
        if (info == null) {
            throw new IOException("Android cannot parse APK");
        }
        return verifyInfo(info, spec);
    }

    /**
     * On API 28+ only GET_SIGNING_CERTIFICATES is requested, so verifyInfo reads signingInfo
     * there. A NameNotFoundException becomes a coded VerificationException.
     */
    static String verifyInstalled(Context context, ApkSpec spec) throws IOException {
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        try {
            return verifyInfo(
                    context.getPackageManager().getPackageInfo(spec.packageName, flags),
                    spec);
        } catch (PackageManager.NameNotFoundException e) {
            throw new VerificationException("INSTALLED_PACKAGE_NOT_VISIBLE",
                    "Android confirmed installation, but its package details are "
                            + "unavailable. Retry verification after updating DrataVio Plus.");
        }
    }

    private static String verifyInfo(PackageInfo info, ApkSpec spec) throws IOException {
        // getLongVersionCode exists from API 28; older releases expose only the int versionCode.
        long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                : info.versionCode;
        if (!spec.packageName.equals(info.packageName) || version != spec.versionCode) {
            throw new IOException("APK package name or versionCode differs from manifest");
        }
        // Uses the legacy signatures array when signingInfo is null or on older releases. A set
        // with more than one current signer is rejected.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length != 1) {
            throw new IOException("APK must have exactly one current signing certificate");
        }
        String signerDigest = hex(digest().digest(signatures[0].toByteArray()));
        // An empty spec signer skips the pin, but the computed digest is still returned to the
        // caller.
        if (!spec.signerSha256.isEmpty() && !signerDigest.equals(spec.signerSha256)) {
            throw new IOException("APK signing certificate differs from manifest");
        }
        return signerDigest;
    }

    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    static String hex(byte[] input) {
        StringBuilder result = new StringBuilder(input.length * 2);
        for (byte value : input) {
            // Masking with 0xff turns a signed byte such as -1 into 255, which prints as ff, so
            // each byte yields exactly two characters.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
