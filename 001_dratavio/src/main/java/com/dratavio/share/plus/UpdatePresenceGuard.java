/*
 * matches looks up the installed package together with its signing certificates and hands it, with
 * the expected info, to sameInstallation. That method first compares identity fields and then
 * certificates. Any exception, including a package that is not installed, makes matches return
 * false.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Checks that an installed package is the same installation as the given
 * package info and is signed by the single expected certificate.
 */
public final class UpdatePresenceGuard {
	/**
	 * Lowercase hex SHA-256 digest of the only accepted certificate, compared with the output of
	 * hex().
	 */
	private static final String SIGNER =
		"8e001770e6bff5a88f9d5e9c221be2c71e11e792fe91ca9683a66f2ccafd5c74";

	private UpdatePresenceGuard() {
	}

	public static boolean matches(
		Context context, String packageName, PackageInfo expected
	) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo actual = manager.getPackageInfo(
				packageName, PackageManager.GET_SIGNING_CERTIFICATES
			);
			return sameInstallation(packageName, expected, actual);
		} catch (Exception ignored) {
			return false;
		}
	}

	static boolean sameInstallation(
		String packageName, PackageInfo expected, PackageInfo actual
	) throws Exception {
		// Every field must be present and equal: both package names, a positive version code,
		// positive first-install and last-update times, and the source path. A zero or negative
		// value in expected fails even when actual carries the same value.
		if (
			packageName == null || expected == null || actual == null ||
			!packageName.equals(expected.packageName) ||
			!packageName.equals(actual.packageName) ||
			expected.getLongVersionCode() <= 0 ||
			expected.getLongVersionCode() !=
				actual.getLongVersionCode() ||
			expected.firstInstallTime <= 0 ||
			expected.firstInstallTime != actual.firstInstallTime ||
			expected.lastUpdateTime <= 0 ||
			expected.lastUpdateTime != actual.lastUpdateTime ||
			expected.applicationInfo == null ||
			actual.applicationInfo == null ||
			expected.applicationInfo.sourceDir == null ||
			!expected.applicationInfo.sourceDir.equals(
				actual.applicationInfo.sourceDir
			)
		) {
			return false;
		}
		byte[] expectedCert = certificate(expected);
		byte[] actualCert = certificate(actual);
		// Both infos must hold byte-identical certificates, and the digest of the installed one
		// must equal SIGNER.
		return expectedCert != null && actualCert != null &&
			Arrays.equals(expectedCert, actualCert) &&
			SIGNER.equals(hex(MessageDigest.getInstance("SHA-256")
				.digest(actualCert)));
	}

	/**
	 * Returns null unless exactly one non-null signer is present, so a missing signingInfo or more
	 * than one signer fails the check.
	 */
	private static byte[] certificate(PackageInfo info) {
		Signature[] signers = info.signingInfo == null ? null :
			info.signingInfo.getApkContentsSigners();
		return signers == null || signers.length != 1 ||
			signers[0] == null ? null : signers[0].toByteArray();
	}

	private static String hex(byte[] digest) {
		StringBuilder value = new StringBuilder();
		for (byte part : digest) {
			// Each byte becomes two lowercase hex digits, high nibble first; the unsigned shift
			// plus mask keeps negative bytes within 0..15, e.g. -1 gives ff.
			value.append(
				Character.forDigit((part >>> 4) & 15, 16)
			).append(
				Character.forDigit(part & 15, 16)
			);
		}
		return value.toString();
	}
}
