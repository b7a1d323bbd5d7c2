package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditionMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void registered() throws Exception {
        LiveSession.set(app);
    }

    /** A high-priority push as Firebase hands it to the service. */
    private void push(String type) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("schema", "1").putExtra("type", type).putExtra("revision", "12")
                .putExtra("google.delivered_priority", "high");
        Robolectric.buildService(EditionMessagingService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void editionChangedWakesTheCheckService() {
        push("edition_changed");
        assertEquals("12", EditionRegistration.prefs(app).getString("signal_revision", ""));
        assertEquals(EditionCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void anInvalidMessageIsDropped() {
        push("edition_gone");
        assertNull(EditionRegistration.prefs(app).getString("signal_revision", null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
