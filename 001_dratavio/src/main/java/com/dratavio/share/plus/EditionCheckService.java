/*
 * Foreground service started when an edition signal asks for a wake-up. It shows the checking
 * notification and starts a refresh. It stops five seconds after completed() last reports a
 * settled check, or after 90 seconds, when it posts the fallback notification. The static active
 * field links completed() to the running instance.
 */
package com.dratavio.share.plus;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Short-lived foreground service that keeps the process alive while an
 * edition check runs, then stops itself.
 */
public final class EditionCheckService extends Service {
    /**
     * Set in onStartCommand and cleared in onDestroy; completed() does nothing while it is null.
     */
    private static EditionCheckService active;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> {
        // The check never settled: post the fallback notification and stop.
        EditionDelivery.fallback(this);
        finish();
    };
    private final Runnable settled = () -> {
        // Stops once no check is in progress any more.
        if (!EditionProvider.checkInProgress()) finish();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(EditionDelivery.CHECK_ID, EditionDelivery.notification(this, true),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            active = this;
            // Clearing both runnables before rescheduling restarts the 90-second window on each
            // start command instead of stacking timers.
            main.removeCallbacks(timeout);
            main.removeCallbacks(settled);
            main.postDelayed(timeout, 90_000);
            EditionProvider.refresh(this, true);
        } catch (RuntimeException ignored) {
            // A failed startForeground or refresh posts the fallback notification and stops the
            // service.
            EditionDelivery.fallback(this);
            finish();
        }
        return START_NOT_STICKY;
    }

    public static void completed() {
        EditionCheckService service = active;
        if (service == null) return;
        service.main.removeCallbacks(service.settled);
        // Each call pushes the settle check back, so it runs 5 s after the most recent completion.
        service.main.postDelayed(service.settled, 5_000);
    }

    private void finish() {
        main.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        finish();
    }

    @Override
    public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (active == this) active = null;
        super.onDestroy();
    }
}
