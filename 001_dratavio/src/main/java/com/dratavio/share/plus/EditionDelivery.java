/*
 * Routes edition wake-ups and chooses how to present a pending edition prompt. signal and checked
 * may be called from any thread and hop to the main looper. signal refreshes in place when the
 * tracked activity has focus, and otherwise starts EditionCheckService or posts the fallback
 * notification. pending shows the prompt only when terms are accepted, navigation is ready and no
 * job is running. It uses a system overlay when permitted, an in-app overlay over a focused
 * activity, or else the overlay path again. As lifecycle callbacks, the class weakly tracks the
 * resumed activity and re-reads state shortly after each resume.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dratavio.plus.look.HomeChoice;

import java.lang.ref.WeakReference;

/**
 * Delivers an edition signal into the app's UI.
 *
 * <p>Delivery is a wake-up, not data: the durable fact is the pending state in
 * {@link EditionProvider}. {@link #pending} re-reads it and decides what to
 * show, so presentation converges no matter what order messages arrived in.</p>
 */
public final class EditionDelivery implements Application.ActivityLifecycleCallbacks {
    private static final String CHANNEL = "dratavio_edition";
    /**
     * CHECK_ID belongs to the service's ongoing notification. NOTICE_ID is shared by the fallback
     * notice and its PendingIntent request code.
     */
    static final int CHECK_ID = 63621;
    static final int NOTICE_ID = 63622;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final EditionDelivery INSTANCE = new EditionDelivery();
    private static Application installed;
    /**
     * Weak so a paused or destroyed activity is not retained. It is cleared on pause or destroy
     * only if it still refers to that activity.
     */
    private static java.lang.ref.WeakReference<Activity> foreground =
            new java.lang.ref.WeakReference<>(null);

    private EditionDelivery() {
    }

    public static void install(Application application) {
        // Repeated calls with the same Application register the callbacks only once.
        if (installed == application) return;
        installed = application;
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    /**
     * Any thread. With a focused window the state is refreshed in place;
     * otherwise the check service is started or the fallback notification
     * posted.
     */
    public static void signal(Context context, boolean wake) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            Activity activity = foreground.get();
            // A focused window means the app can show the prompt itself, so only a refresh is
            // needed and no service is started.
            if (activity != null && activity.hasWindowFocus()) {
                EditionProvider.refresh(app, true);
                return;
            }
            if (wake) {
                try {
                    // Starting a foreground service from the background can throw; the failure
                    // drops through to the fallback notification.
                    app.startForegroundService(new android.content.Intent(app, EditionCheckService.class));
                    return;
                } catch (RuntimeException ignored) {
                }
            }
            fallback(app);
        });
    }

    /**
     * Any thread. Re-reads the pending state and lets the check service
     * settle.
     */
    public static void checked(Context context) {
        MAIN.post(() -> {
            pending(context);
            // Runs after pending so the service's settle timer starts only once the state has been
            // re-read.
            EditionCheckService.completed();
        });
    }

    /** Main thread. Re-reads the durable state; converges regardless of order. */
    public static void pending(Context context) {
        Context app = context.getApplicationContext();
        // Calls from other threads are re-posted with the application context, so the body always
        // runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> pending(app));
            return;
        }
        Bundle state = EditionProvider.snapshot(app);
        // With no pending revision, any shown prompt and the fallback notice are removed.
        if (!state.getBoolean("pending")) {
            EditionOverlay.dismiss(app, null);
            cancelFallback(app);
            return;
        }
        String revision = state.getString("revision", "");
        String mode = state.getString("mode", "");
        // Keyed on both the revision and the mode read from this snapshot.
        if (EditionOverlay.decided(app, revision, mode)) {
            // Already answered: keep the revision from showing again.
            EditionOverlay.dismiss(app, revision);
            cancelFallback(app);
            return;
        }
        // Unaccepted terms or unready navigation hide the prompt without a notification; the
        // pending state remains and is read again later.
        if (!OverlayPermissionStep.termsAccepted(app)) {
            EditionOverlay.dismiss(app, null);
            return;
        }
        if (HomeChoice.navigationNotReady(app)) {
            EditionOverlay.dismiss(app, null);
            return;
        }
        // A job in progress hides the prompt and posts the fallback notification.
        if (busy(app)) {
            EditionOverlay.dismiss(app, null);
            fallback(app);
            return;
        }
        // Both actions capture the revision and mode read above, so answering a prompt that has
        // since been superseded is caught by EditionDecision's own state check.
        Runnable restart = () -> EditionDecision.decide(app, revision, mode, true);
        Runnable skip = () -> EditionDecision.decide(app, revision, mode, false);
        // In-app overlays need an actually-focused window, not just a resumed
        // activity.
        Activity activity = foreground.get();
        // Overlay permission takes priority. Without it, a focused activity other than the
        // permission screen hosts the prompt, and with neither, show is still called.
        if (EditionOverlay.canOverlay(app)) {
            EditionOverlay.show(app, mode, revision, restart, skip);
        } else if (activity != null && activity.hasWindowFocus()
                && !(activity instanceof OverlayPermissionActivity)) {
            EditionOverlay.showInApp(activity, mode, revision, restart, skip);
        } else {
            EditionOverlay.show(app, mode, revision, restart, skip);
        }
    }

    /** A presentation makes a pending fallback notification obsolete. */
    static void presented(Context context) {
        cancelFallback(context);
    }

    /** Terms accepted, navigation ready and no job running. */
    static boolean canPresent(Context context) {
        return OverlayPermissionStep.termsAccepted(context)
                && !HomeChoice.navigationNotReady(context)
                && !busy(context);
    }

    /** Main thread. Tracks the foreground activity and re-checks the pending state. */
    public static void resumed(Activity activity) {
        foreground = new java.lang.ref.WeakReference<>(activity);
        // EditionRegistration sees every resumed activity before the delayed state check.
        EditionRegistration.resume(activity);
        // Let the resume and its first focus arrive before reading the durable state.
        MAIN.postDelayed(() -> {
            // Skips the run if another activity resumed during the 350 ms, or if this one is
            // finishing, destroyed or unfocused.
            if (foreground.get() != activity || activity.isFinishing()
                    || activity.isDestroyed() || !activity.hasWindowFocus()) return;
            pending(activity);
        }, 350);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (foreground.get() == activity) foreground.clear();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (foreground.get() == activity) foreground.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    /** Asks DemoWorkService by reflection whether a job is running. */
    private static boolean busy(Context context) {
        try {
            Class<?> demo = Class.forName("com.dratavio.plus.DemoWorkService", true,
                    context.getClassLoader());
            // Calls the static isRunning found by name through the context's class loader. Only
            // Boolean TRUE counts as busy, so a null result reads as idle.
            return Boolean.TRUE.equals(demo.getMethod("isRunning").invoke(null));
        } catch (Exception ignored) {
            // Ambiguity means "busy".
            return true;
        }
    }

    private static Intent open(Context context) {
        // Targets the main activity by class name; SINGLE_TOP and REORDER_TO_FRONT bring an
        // existing instance forward instead of stacking a new one.
        return new Intent().setClassName(context.getPackageName(), "com.dratavio.plus.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    static Notification notification(Context context, boolean checking) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String name = ShareText.pick(context, "Изменение доступа", "Зміна доступу",
                "Zmiana dostępu", "Access changes");
        // Runs on every build; creating a channel with an existing id updates its name instead of
        // adding a second channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, name,
                NotificationManager.IMPORTANCE_DEFAULT));
        // checking=true is the service's ongoing notice, and false is the tappable fallback, which
        // stays until cancelled because auto-cancel is off.
        String text = checking
                ? ShareText.pick(context, "Проверка изменений доступа…",
                        "Перевірка змін доступу…", "Sprawdzanie zmian dostępu…",
                        "Checking access changes…")
                : ShareText.pick(context,
                        "Откройте DrataVio Plus для проверки новых настроек доступа.",
                        "Відкрийте DrataVio Plus для перевірки нових налаштувань доступу.",
                        "Otwórz DrataVio Plus, aby sprawdzić nowe ustawienia dostępu.",
                        "Open DrataVio Plus to check the new access settings.");
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("DrataVio Plus")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(context, NOTICE_ID, open(context),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setOngoing(checking)
                .setAutoCancel(false);
        builder.setCategory("status");
        return builder.build();
    }

    /** Last-resort wake-up when no in-app overlay can be shown. */
    static void fallback(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.notify(NOTICE_ID, notification(context, false));
        } catch (RuntimeException ignored) {
            // Nothing more can be shown; the pending state persists and is
            // re-checked on the next resume.
        }
    }

    private static void cancelFallback(Context context) {
        try {
            context.getSystemService(NotificationManager.class).cancel(NOTICE_ID);
        } catch (RuntimeException ignored) {
        }
    }

    /** Clears the fallback notification and re-evaluates the pending state. */
    public static void acknowledged(Context context) {
        // Cancels first, so a state that is still pending and busy can post the notice again
        // through pending.
        cancelFallback(context);
        pending(context);
    }
}
