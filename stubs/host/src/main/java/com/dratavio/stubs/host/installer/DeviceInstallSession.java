/*
 * Stands in for the device's package installer at the end of a session. Robolectric's own session
 * reports success the moment it is committed, with an empty result intent (no EXTRA_STATUS, which
 * the device always sends). Here commit only keeps the status receiver, and result sends it what
 * the device's installer sends when it finishes: the session id, the status and the package name.
 * Only the host installs it (tests and the start command), as a Robolectric shadow.
 */
package com.dratavio.stubs.host.installer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class DeviceInstallSession extends ShadowPackageInstaller.ShadowSession {
    private static final Map<Integer, IntentSender> RECEIVERS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        RECEIVERS.put(sessionId(), receiver);
    }

    /** Reports the end of a committed session to its receiver, as the device's installer does. */
    public static void result(Context context, int sessionId, int status, String packageName)
            throws IntentSender.SendIntentException {
        IntentSender receiver = RECEIVERS.remove(sessionId);
        if (receiver == null) throw new IllegalStateException("Session " + sessionId + " was not committed");
        receiver.sendIntent(context, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName), null, null);
    }

    // Robolectric keeps the id private in its session shadow.
    private int sessionId() {
        try {
            Field field = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
            field.setAccessible(true);
            return field.getInt(this);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Robolectric's session id is not reachable", error);
        }
    }
}
