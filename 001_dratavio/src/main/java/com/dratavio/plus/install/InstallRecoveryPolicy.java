/*
 * Pure decision helpers for resuming an interrupted install. They tell whether two specs or two
 * queues describe the same APKs, and whether a pending result may be confirmed as success or
 * retried, given a state string and an installer result code.
 */
package com.dratavio.plus.install;

import java.util.List;

final class InstallRecoveryPolicy {
    private InstallRecoveryPolicy() {}

    /**
     * Compares every field except file, so the same APK at a different path still matches.
     */
    static boolean sameSpec(ApkSpec first, ApkSpec second) {
        return first != null && second != null
                && first.componentId.equals(second.componentId)
                && first.sha256.equals(second.sha256)
                && first.packageName.equals(second.packageName)
                && first.versionCode == second.versionCode
                && first.signerSha256.equals(second.signerSha256);
    }

    /**
     * Order matters: the same specs in different positions do not form the same queue. Both lists
     * must be non-null.
     */
    static boolean sameQueue(List<ApkSpec> first, List<ApkSpec> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); ++index) {
            if (!sameSpec(first.get(index), second.get(index))) {
                return false;
            }
        }
        return true;
    }

    static boolean canVerifySuccess(String state, int resultCode,
            boolean replacementStillPending, boolean installedBundleVerified) {
        return resultCode == 0
                && replacementStillPending
                && installedBundleVerified
                && ("RECOVERY_REQUIRED".equals(state)
                || "AWAITING_RESULT".equals(state));
    }

    /**
     * Code 0 is never retried. A positive code, e.g. 3 in FAILED with a recoverable bundle,
     * returns true; a negative code such as -1 needs retryFromStorage.
     */
    static boolean canRetry(String state, int resultCode, boolean hasRecoverableBundle,
            boolean retryFromStorage) {
        if (!hasRecoverableBundle || resultCode == 0) {
            return false;
        }
        if (!"FAILED".equals(state)
                && !"RECOVERY_REQUIRED".equals(state)
                && !"AWAITING_RESULT".equals(state)
                && !"USER_ACTION".equals(state)) {
            return false;
        }
        return (resultCode > 0 && resultCode != Integer.MIN_VALUE)
                || retryFromStorage;
    }
}
