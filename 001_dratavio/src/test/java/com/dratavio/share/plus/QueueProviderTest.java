/*
 * Checks the queue provider outside the Full edition, since no edition preferences are written.
 * Staging throws IOException with the Russian message that exchange is only available in Full. The
 * provider then reports an empty queue, refuses a claim and has nothing pending.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;


import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication does not compile yet, so a plain Application runs the tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueueProviderTest {
    @Test public void refusesStagingOutsideTheFullEdition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(QueueProvider.class, "com.dratavio.plus.share.queue");
        try {
            // Staging a single record is enough to reach the edition check.
            QueueProvider.stage(app, Collections.singletonList(new JSONObject().put("type", "favorite")), false);
            fail("staged outside Full");
        } catch (IOException expected) {
            assertEquals("Обмен доступен только в версии Full.", expected.getMessage());
        }
        ContentResolver resolver = app.getContentResolver();
        Bundle peek = resolver.call(QueueProvider.URI, "peek", null, null);
        // An empty queue peeks as id "" and count 0, not null.
        assertEquals("", peek.getString("id"));
        assertEquals(0, peek.getInt("count"));
        // Claiming a never-staged id of 36 zeros returns an error entry instead of throwing.
        assertNotNull(resolver.call(QueueProvider.URI, "claim", "0".repeat(36), null).getString("error"));
        assertEquals("", QueueProvider.pending(app));
    }
}
