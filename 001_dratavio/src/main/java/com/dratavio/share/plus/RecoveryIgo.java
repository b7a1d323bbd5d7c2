/*
 * Decides whether the companion navigation package can take part in recovery. It checks that the
 * package is installed and enabled, that its signature matches this app's, and that its version
 * and declared protocol meet the minimums. check() collects these facts from PackageManager and
 * passes them to the pure evaluate() for the decision.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

public final class RecoveryIgo {
    public static final String PACKAGE = "jp.pioneer.mbg.avicsync";
    /**
     * Compared against PackageInfo.getLongVersionCode(), not the visible version name.
     */
    public static final long MIN_VERSION = 100_942_003L;

    private RecoveryIgo() { }

    public enum Result {
        READY, MISSING, DISABLED, WRONG_SIGNATURE, UPDATE_REQUIRED, UNAVAILABLE
    }

    /**
     * Conditions are tested in a fixed order and the first one that fails wins. For example,
     * installed, enabled and trusted with version equal to MIN_VERSION but protocol 0 gives
     * UPDATE_REQUIRED, while a disabled package gives DISABLED whatever its version.
     */
    public static Result evaluate(
        boolean installed, boolean enabled, boolean trusted, long version, int protocol) {
        if (!installed) return Result.MISSING;
        if (!enabled) return Result.DISABLED;
        if (!trusted) return Result.WRONG_SIGNATURE;
        return version >= MIN_VERSION && protocol >= 1 ? Result.READY : Result.UPDATE_REQUIRED;
    }

    public static Result check(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(PACKAGE, PackageManager.GET_META_DATA);
            ApplicationInfo application = info.applicationInfo;
            if (application == null) return Result.UNAVAILABLE;
            // A suspended package is treated the same as a disabled one.
            boolean enabled = application.enabled && (application.flags & ApplicationInfo.FLAG_SUSPENDED) == 0;
            boolean trusted = packageManager.checkSignatures(context.getPackageName(), PACKAGE)
                == PackageManager.SIGNATURE_MATCH;
            // Protocol defaults to 0 when the meta-data bundle or the key is absent.
            int protocol = application.metaData == null
                ? 0 : application.metaData.getInt("com.dratavio.recovery.PROTOCOL", 0);
            ProviderInfo provider = packageManager.resolveContentProvider("jp.pioneer.mbg.avicsync.recovery", 0);
            // The recovery provider counts only if it is enabled and exported, belongs to the same
            // package, and is guarded by the SHARE_DATA permission for both reads and writes.
            boolean callable = provider != null && provider.enabled && provider.exported
                && PACKAGE.equals(provider.packageName)
                && "com.dratavio.permission.SHARE_DATA".equals(provider.readPermission)
                && "com.dratavio.permission.SHARE_DATA".equals(provider.writePermission);
            // An unusable provider forces protocol to 0, so an installed, enabled and trusted
            // package reports UPDATE_REQUIRED rather than READY.
            if (!callable) protocol = 0;
            return evaluate(true, enabled, trusted, info.getLongVersionCode(), protocol);
        } catch (PackageManager.NameNotFoundException exception) { return Result.MISSING; }
        catch (RuntimeException exception) { return Result.UNAVAILABLE; }
    }
}
