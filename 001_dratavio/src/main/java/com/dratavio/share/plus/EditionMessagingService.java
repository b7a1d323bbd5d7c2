/*
 * Firebase messaging entry point. Token changes go to EditionRegistration. A data message with a
 * valid revision from a registered user updates the stored signal_revision using
 * EditionSignal.newest. It then asks EditionDelivery to deliver, waking the check service only for
 * high-priority messages.
 */
package com.dratavio.share.plus;

import com.dratavio.share.core.EditionSignal;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives edition wake-ups. The message only records the newest revision
 * and triggers delivery; the pending state decides what is shown.
 */
public final class EditionMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        EditionRegistration.tokenChanged(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only a well-formed wake-up for a registered user counts.
        String revision = EditionSignal.revision(message.getData());
        if (revision == null || EditionRegistration.auth(this) == null) return;
        // Before the first signal the stored value is empty, and EditionSignal.newest receives it
        // together with the incoming revision.
        EditionRegistration.prefs(this).edit()
                .putString("signal_revision",
                        EditionSignal.newest(EditionRegistration.prefs(this)
                                .getString("signal_revision", ""), revision))
                .apply();
        // High priority may start the foreground check service. Normal priority only refreshes a
        // focused activity or posts the fallback notice.
        EditionDelivery.signal(this, message.getPriority() == RemoteMessage.PRIORITY_HIGH);
    }

    @Override
    public void onDeletedMessages() {
        // Messages were dropped: check again without a foreground wake-up.
        if (EditionRegistration.auth(this) != null) EditionDelivery.signal(this, false);
    }
}
