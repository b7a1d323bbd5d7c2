/*
 * Fakes a navigation package through Robolectric's package manager shadow. The package shares the
 * test app's signing certificate, exposes a permission-guarded exported activity and files
 * provider, and declares protocol 1 in its metadata. install then records the Full edition in
 * TrafficConfig preferences against that package's install time. Tests call install in setup,
 * before building any screen that looks the navigation app up.
 */
package com.dratavio.share.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dratavio.plus.traffic.TrafficConfig;

/**
 * Test code: a compatible navigation app, signed alike, with its request activity and files
 * provider, in the Full edition, as Compatibility.check wants it.
 */
public final class CompatibleNavigation {
    /**
     * The package name the fake app is registered under; the files provider's authority is also
     * built from it.
     */
    private static final String IGO = "jp.pioneer.mbg.avicsync";

    public static void install(Application app) {
        // The same Signature is given to the fake package and to the test app's own entry, so any
        // comparison of their signatures matches.
        Signature signer = new Signature("0102");
        PackageInfo igo = new PackageInfo();
        igo.packageName = IGO;
        // This install time must equal the igo_set_done_install value written at the end, which
        // ties the saved edition to this installation.
        igo.firstInstallTime = 1234L;
        igo.signatures = new Signature[] {signer};
        igo.applicationInfo = new ApplicationInfo();
        igo.applicationInfo.packageName = IGO;
        igo.applicationInfo.enabled = true;
        igo.applicationInfo.metaData = new Bundle();
        igo.applicationInfo.metaData.putInt(Compatibility.PROTOCOL, 1);
        shadowOf(app.getPackageManager()).installPackage(igo);
        // Replaces the signatures on the test app's own package entry in place with the shared
        // signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signer};
        ActivityInfo request = new ActivityInfo();
        request.packageName = IGO;
        request.name = "com.dratavio.share.igo.RequestActivity";
        request.exported = true;
        request.enabled = true;
        // The request activity requires Compatibility.PERMISSION, and so does read access to the
        // provider below.
        request.permission = Compatibility.PERMISSION;
        request.applicationInfo = igo.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(request);
        ProviderInfo files = new ProviderInfo();
        files.packageName = IGO;
        files.name = "com.dratavio.share.igo.Files";
        // The authority is the package name plus .share.files; ShareActivityTest builds its export
        // URI on the same pattern.
        files.authority = IGO + ".share.files";
        files.exported = true;
        files.enabled = true;
        files.readPermission = Compatibility.PERMISSION;
        files.applicationInfo = igo.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(files);
        // Stores full as both the chosen and the applied edition, together with the install time
        // it was applied for.
        TrafficConfig.prefs(app).edit().putString("igo_set", "full").putString("igo_set_done", "full")
                .putLong("igo_set_done_install", 1234L).commit();
    }
}
