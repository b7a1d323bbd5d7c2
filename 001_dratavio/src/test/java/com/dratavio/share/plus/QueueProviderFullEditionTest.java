/*
 * Walks the queue provider through one import cycle in the Full edition. The test stages two
 * records, peeks at the pending id and count, and reads the packed file back through its pending
 * URI. It then claims the import once, reports a successful result, checks that the result is kept
 * and that nothing stays pending. The edition comes from TrafficConfig preferences tied to the
 * install time of a fake navigation package.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.dratavio.plus.traffic.TrafficConfig;
import com.dratavio.share.core.Exchange;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication does not compile yet, so a plain Application runs the test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueueProviderFullEditionTest {
    @Test public void stagesRecordsForTheNavigationAppInTheFullEdition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Full edition, set by test code only: the edition keys tied to the navigation app's install.
        PackageInfo igo = new PackageInfo();
        igo.packageName = "jp.pioneer.mbg.avicsync";
        // 1234 must match the igo_set_done_install value written just below.
        igo.firstInstallTime = 1234L;
        shadowOf(app.getPackageManager()).installPackage(igo);
        TrafficConfig.prefs(app).edit().putString("igo_set", "full").putString("igo_set_done", "full")
                .putLong("igo_set_done_install", 1234L).commit();
        // Registers the provider under its authority, so resolver calls on QueueProvider.URI reach
        // it.
        Robolectric.setupContentProvider(QueueProvider.class, "com.dratavio.plus.share.queue");
        // stage returns the id of the new import.
        String id = QueueProvider.stage(app, Arrays.asList(
                new JSONObject().put("type", "favorite").put("title", "Depot"),
                new JSONObject().put("type", "favorite").put("title", "Gate 4")), false);

        ContentResolver resolver = app.getContentResolver();
        Bundle peek = resolver.call(QueueProvider.URI, "peek", null, null);
        assertEquals(id, peek.getString("id"));
        assertEquals(2, peek.getInt("count"));
        // The file lives at pending/<id> under the provider URI. It is read with a 2 MiB cap (1 <<
        // 21 bytes) and unpacked in staged order, so index 1 is Gate 4.
        try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(QueueProvider.URI, "pending/" + id))) {
            assertEquals("Gate 4", Exchange.unpack(Exchange.read(in, 1 << 21)).get(1).getString("title"));
        }
        // claim takes the import id as its argument and answers ok the first time.
        assertTrue(resolver.call(QueueProvider.URI, "claim", id, null).getBoolean("ok"));
        // A claimed import cannot be claimed a second time.
        assertNotNull(resolver.call(QueueProvider.URI, "claim", id, null).getString("error"));
        Bundle outcome = new Bundle();
        outcome.putBoolean("success", true);
        // The result call carries the outcome bundle, and success true is then read back through
        // QueueProvider.result.
        assertTrue(resolver.call(QueueProvider.URI, "result", id, outcome).getBoolean("ok"));
        assertTrue(QueueProvider.result(app, id).getBoolean("success"));
        // Once a result is stored, pending returns an empty string.
        assertEquals("", QueueProvider.pending(app));
    }
}
