/*
 * Checks that the edition provider's pending call answers only the navigation package signed with
 * the test app's own certificate. Setup gives the app a known signature and writes a Full edition
 * with matching card and server revisions into TrafficConfig preferences. Each test installs
 * packages under chosen uids and sets the Binder calling uid before calling the provider.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import com.dratavio.plus.traffic.TrafficConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditionProviderTest {
    private static final String IGO = "jp.pioneer.mbg.avicsync";
    private static final Uri EDITION = Uri.parse("content://com.dratavio.plus.edition");
    private static final Signature OURS = new Signature("0102");
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowPackageManager pm;

    /**
     * Installs a package with a single signature and maps the uid to it, so a call from that uid
     * resolves to this package name.
     */
    private void install(String name, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // 1000 equals the igo_set_done_install value written in setup.
        info.firstInstallTime = 1000;
        info.signatures = new Signature[] {signature};
        pm.installPackage(info);
        pm.setPackagesForUid(uid, name);
    }

    @Before public void fullEditionPending() {
        pm = shadowOf(app.getPackageManager());
        // Gives the test app the OURS signature that callers are compared against.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OURS};
        // Test code stands in for the server's answer and the applied card.
        TrafficConfig.prefs(app).edit().putString("igo_set", "full").putString("igo_set_done", "full")
                .putLong("igo_set_done_install", 1000).putString("igo_set_card", "full")
                .putString("igo_srv_changed", "7").putString("igo_set_card_revision", "7").commit();
    }

    @Test public void pendingAnswersTheSignedNavigationApp() {
        // uid 10077 maps to the navigation package signed alike, so the call is allowed and
        // reports the Full edition as pending.
        install(IGO, 10077, OURS);
        ShadowBinder.setCallingUid(10077);
        // The call goes through the ContentResolver, so the provider sees the uid set through
        // ShadowBinder.
        Bundle state = app.getContentResolver().call(EDITION, "pending", null, null);
        assertTrue(state.getBoolean("pending"));
        assertEquals("full", state.getString("mode"));
    }

    @Test public void pendingRefusesAnyOtherCaller() {
        // Sets up two refusals. uid 10078 is another package with the right signature, and uid
        // 10077 is the navigation package signed with 0304. Both must throw SecurityException, so
        // both the package name and the signature are checked.
        install("com.example.other", 10078, OURS);
        install(IGO, 10077, new Signature("0304"));
        for (int uid : new int[] {10078, 10077}) {
            ShadowBinder.setCallingUid(uid);
            assertThrows(SecurityException.class, () -> app.getContentResolver().call(EDITION, "pending", null, null));
        }
    }
}
