/*
 * Shows a one-time prompt asking whether to restart navigation after the edition mode ("full" or
 * "stock") changes. It appears as a system overlay window, as a dialog over an activity, or as a
 * high-importance notification when neither card can be shown. Every entry point posts to the main
 * looper, validates the mode/token pair, and checks EditionProvider's snapshot so that only the
 * currently pending revision is presented. One static Session in current owns the card; it waits
 * for the first drawn frame, then runs a 15-second countdown that picks Yes, or shows a manual
 * prompt. A committed decision is kept in memory and in private preferences as "mode:token", so
 * that revision is never presented again.
 */
package com.dratavio.share.plus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

public final class EditionOverlay {
    /**
     * The notification's content intent carries this action, with the mode and token under the two
     * extra keys below, so the opened activity receives the revision that was pending.
     */
    public static final String ACTION = "com.dratavio.share.EDITION_NOTICE";
    public static final String EXTRA_MODE = "dlx_edition_mode";
    public static final String EXTRA_TOKEN = "dlx_edition_token";
    private static final String CHANNEL = "dratavio_edition_changes";
    /**
     * One id is used both for the notification and as the PendingIntent request code, so each new
     * notice replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 0x444C5801;
    private static final String PRESENTATION_PREFS = "dratavio_edition_presentation";
    // One automatic interruption per edition revision survives process death.
    private static final String AUTOMATIC_REVISION = "automatic_revision";
    /**
     * Holds only the last decided "mode:token"; a newer decision overwrites it, so only the most
     * recent revision is remembered as decided across restarts.
     */
    private static final String DECISION_REVISION = "decision_revision";
    /**
     * show, showInApp and dismiss touch current and the session only inside posts to this handler,
     * so those paths run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak-keyed set that remembers which Application already has the lifecycle callbacks, so they
     * are registered once per application without keeping it alive.
     */
    private static final Set<Application> applications = Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());
    /**
     * The single open session, or null. It is assigned before open() runs, so first-frame and
     * visibility checks that compare current with this pass while the card mounts.
     */
    private static Session current;
    /**
     * Token of the last notification posted by this process. It is null after process death, so a
     * token-specific dismiss then leaves an older notice in place.
     */
    private static String notificationToken;
    /**
     * Lets decided() answer without reading preferences, and keeps the decision in force for this
     * process even when the preference commit fails.
     */
    private static String decisionInMemory;

    private EditionOverlay() { }

    private static int dp(Context context, int value) { return DrataVioStyle.dp(context, value);}
    private static String text(Context context, String ru, String uk, String pl, String en) {
        return ShareText.pick(context, ru, uk, pl, en);
    }
    /**
     * Because && binds tighter than ||, the pair is rejected when the mode is neither "full" nor
     * "stock", or the token is null, empty, longer than 256 chars, or contains a control
     * character. Example: ("full", a 300-char token) returns false.
     */
    private static boolean valid(String mode, String token) {
        if (!"full".equals(mode) && !"stock".equals(mode)
                || token == null || token.isEmpty() || token.length() > 256) return false;
        for (int i = 0; i < token.length(); i++) if (Character.isISOControl(token.charAt(i))) return false;
        return true;
    }
    public static boolean canOverlay(Context context) {
        // Any runtime failure from the settings query counts as no permission.
        try { return Settings.canDrawOverlays(context); } catch (RuntimeException ignored) { return false; }
    }
    public static boolean canNotify(Context context) {
        // On API 33+ the runtime notification permission is also required; below that, only the
        // app-wide enabled switch is checked.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }
    /**
     * Entry point for non-activity callers. It captures the application context, so the posted
     * work does not hold the caller.
     */
    public static void show(Context context, String mode, String token, Runnable yes, Runnable no) {
        if (!valid(mode, token)) return;
        final Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // Once an edition decision is committed, never re-present the matching revision.
            if (decided(app, token, mode)) {
                // Clears any card or notification still showing this token, so an already decided
                // revision leaves nothing on screen.
                dismiss(app, token);
                return;
            }
            // Requests whose pair no longer matches the pending revision in the provider snapshot
            // are dropped silently.
            if (!confirmed(app, mode, token) || !EditionDelivery.canPresent(app)) return;
            // The same pair already on screen is left alone, so the countdown is not restarted.
            if (current != null && current.matches(mode, token)) return;
            // A different revision replaces the old card; close() also clears current.
            if (current != null) current.close();
            // Without overlay permission, or when the device is locked or the screen is off, the
            // prompt goes straight to a notification.
            if (!canOverlay(app) || !interactive(app)) { notification(app, mode, token); return; }
            Session next = null;
            try {
                Context overlayContext = overlayContext(app);
                // A null owner selects the overlay-window path in Session.open().
                next = new Session(app, overlayContext, null, mode, token, yes, no);
                current = next;
                next.open();
                // The card now carries the prompt, so any notification is cancelled whatever its
                // token.
                cancelNotification(app, null);
            } catch (RuntimeException ignored) {
                // Fall back to a notification if the overlay cannot be shown.
                if (next != null) next.close();
                notification(app, mode, token);
            }
        });
    }
    /**
     * Presents the card as a dialog owned by the activity, so mounting needs no overlay
     * permission, though the automatic countdown still depends on it.
     */
    public static void showInApp(Activity activity, String mode, String token, Runnable yes, Runnable no) {
        if (!valid(mode, token)) return;
        MAIN.post(() -> {
            // Skip revisions that were already decided.
            if (decided(activity, token, mode)) {
                dismiss(activity, token);
                return;
            }
            // && binds tighter than ||, so the last test means "a session for this exact pair is
            // already open".
            if (activity.isFinishing() || activity.isDestroyed()
                    || !confirmed(activity, mode, token) || !EditionDelivery.canPresent(activity)
                    || !interactive(activity) || current != null && current.matches(mode, token)) return;
            if (current != null) current.close();
            // Without window focus nothing is shown and no notification is posted; any earlier
            // session was already closed by the previous step.
            if (!activity.getWindow().getDecorView().hasWindowFocus()) return;
            // Registers the callbacks that close this dialog when its activity pauses or is
            // destroyed.
            lifecycle(activity.getApplication());
            Session next = null;
            try {
                next = new Session(activity.getApplicationContext(), activity, activity, mode, token, yes, no);
                current = next;
                next.open();
                cancelNotification(activity, null);
            } catch (RuntimeException ignored) {
                if (next != null) next.close();
                notification(activity, mode, token);
            }
        });
    }
    /**
     * A null token means "whatever is showing"; a non-null token only affects a session or
     * notification with that token.
     */
    public static void dismiss(Context context, String token) {
        final Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // Keep the notification while a pending revision can still be presented.
            if (token == null && EditionProvider.snapshot(app).getBoolean("pending")
                    && EditionDelivery.canPresent(app)) return;
            // The token check keeps a dismiss for an old revision from closing a newer card.
            if (current != null && (token == null || current.token.equals(token))) current.close();
            // A non-null token cancels the notification only if it was posted for that token.
            cancelNotification(app, token);
        });
    }
    /**
     * Returns true when the permission is already granted or a settings screen was launched. It
     * tries the package-specific screen first, then the generic overlay list, and returns false
     * when the activity cannot host a screen or both launches fail.
     */
    public static boolean requestPermission(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || !activity.getWindow().getDecorView().hasWindowFocus()) return false;
        if (canOverlay(activity)) return true;
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (RuntimeException specificFailure) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                return true;
            } catch (RuntimeException ignored) { return false; }
        }
    }
    /**
     * Counts as interactive only when the keyguard is unlocked and the screen is on; a missing
     * service or a thrown exception means not interactive.
     */
    private static boolean interactive(Context context) {
        try {
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            PowerManager power = context.getSystemService(PowerManager.class);
            return keyguard != null && !keyguard.isKeyguardLocked() && power != null && power.isInteractive();
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Missing keys default to false and "", which never equal a validated non-empty token, so an
     * empty snapshot never confirms.
     */
    private static boolean confirmed(Context context, String mode, String token) {
        Bundle mirror = EditionProvider.snapshot(context);
        return mirror.getBoolean("pending") && mode.equals(mirror.getString("mode", ""))
                && token.equals(mirror.getString("revision", ""));
    }
    /**
     * Returns true only the first time a token is seen, persisting it with a synchronous commit so
     * the reservation survives process death. Example: the first call with "r1" stores it and
     * returns true; a later call with "r1", even after a restart, returns false and the card falls
     * back to the manual prompt.
     */
    private static boolean reserveAutomatic(Context context, String token) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PRESENTATION_PREFS, Context.MODE_PRIVATE);
            if (token.equals(prefs.getString(AUTOMATIC_REVISION, ""))) return false;
            return prefs.edit().putString(AUTOMATIC_REVISION, token).commit();
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * The key joins mode and token, so the same token under the other mode is undecided. Example:
     * after recording "full:r1", asking for ("stock", "r1") returns false.
     */
    static boolean decided(Context context, String token, String mode) {
        final String revision = mode + ":" + token;
        if (revision.equals(decisionInMemory)) return true;
        try {
            return revision.equals(context.getSharedPreferences(PRESENTATION_PREFS,
                    Context.MODE_PRIVATE).getString(DECISION_REVISION, ""));
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Invalid pairs are never recorded; the in-memory value is set before the write, so a failed
     * commit still blocks re-presentation in this process.
     */
    static void recordDecision(Context context, String token, String mode) {
        if (!valid(mode, token)) return;
        decisionInMemory = mode + ":" + token;
        try {
            context.getSharedPreferences(PRESENTATION_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(DECISION_REVISION, decisionInMemory).commit();
        } catch (RuntimeException ignored) { }
    }
    /**
     * Builds a window context of the overlay type on the default display, whose WindowManager can
     * add TYPE_APPLICATION_OVERLAY windows. A missing display throws, which the caller turns into
     * a notification.
     */
    private static Context overlayContext(Context context) {
        // Show the card on the default display.
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) throw new IllegalStateException("Display unavailable");
        return context.createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
    /**
     * Any mode other than "full" gets the locked wording; valid() limits modes to "full" and
     * "stock".
     */
    private static String status(Context context, String mode) {
        return "full".equals(mode)
                ? text(context, "Дополнительные функции открыты", "Додаткові функції відкрито",
                "Dodatkowe funkcje odblokowane", "Extra features are unlocked")
                : text(context, "Дополнительные функции закрыты", "Додаткові функції закрито",
                "Dodatkowe funkcje zablokowane", "Extra features are locked");
    }
    private static String question(Context context) {
        return text(context, "Перезапустить навигацию?", "Перезапустити навігацію?",
                "Uruchomić ponownie nawigację?", "Restart the navigation?");
    }

    /**
     * Locale.ROOT keeps the number formatting fixed, while the template itself comes from the
     * localized pick.
     */
    private static String countdownText(Context context, int seconds) {
        return String.format(Locale.ROOT, text(context,
                "Ваша навигация будет перезагружена через %d с.",
                "Вашу навігацію буде перезапущено через %d с.",
                "Nawigacja zostanie uruchomiona ponownie za %d s.",
                "Your navigation will restart in %d s."), seconds);
    }

    private static String manualText(Context context) {
        return text(context, "Для перезапуска навигации нажмите «Да».",
                "Щоб перезапустити навігацію, натисніть «Так».",
                "Aby ponownie uruchomić nawigację, naciśnij „Tak”.",
                "Press Yes to restart the navigation.");
    }
    /**
     * Builds and posts the fallback notice unless the revision is already decided or notifications
     * are blocked. canNotify has already confirmed the manager exists, and any other failure is
     * swallowed.
     */
    private static void notification(Context context, String mode, String token) {
        if (decided(context, token, mode) || !canNotify(context)) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The high-importance channel is created once; later runs reuse it as it stands.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        text(context, "Изменение дополнительных функций",
                                "Зміна додаткових функцій",
                                "Zmiany dodatkowych funkcji",
                                "Additional feature changes"),
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            // The data URI includes the encoded token, so each revision yields a distinct
            // PendingIntent. The task flags bring an existing activity instance forward to receive
            // the extras.
            Intent openIntent = new Intent(ACTION)
                    .setClassName(context.getPackageName(), "com.dratavio.plus.MainActivity")
                    .setData(Uri.parse("dratavio://edition-notice/" + Uri.encode(token)))
                    .putExtra(EXTRA_MODE, mode)
                    .putExtra(EXTRA_TOKEN, token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and
            // FLAG_IMMUTABLE gives the explicit mutability the platform requires.
            PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String status = status(context, mode);
            String prompt = question(context);
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setColor(0xFF2271B1)
                    .setContentTitle(status)
                    .setContentText(prompt)
                    .setStyle(new Notification.BigTextStyle().bigText(prompt))
                    .setContentIntent(pending)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
            // Recorded only after notify succeeds, so a failed post leaves the previous token in
            // place.
            notificationToken = token;
        } catch (RuntimeException ignored) { }
    }
    private static void cancelNotification(Context context, String token) {
        // A null token cancels unconditionally; a token that differs from the recorded one leaves
        // the notification alone.
        if (token != null && !token.equals(notificationToken)) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
        } catch (RuntimeException ignored) { }
        // Cleared even when cancel threw, so a later token-specific cancel will not match a stale
        // value.
        notificationToken = null;
    }
    private static void lifecycle(Application application) {
        // add() returns false for an application already registered, so callbacks are never
        // registered twice.
        if (application == null || !applications.add(application)) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPaused(Activity a) { leaving(a); }
            @Override public void onActivityDestroyed(Activity a) { leaving(a); }
            // Pausing or destroying the owning activity closes its dialog without recording a
            // decision, so the revision stays presentable.
            private void leaving(Activity activity) { if (current != null && current.owner == activity) current.close(); }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }
    /**
     * State for one presented card, whether an overlay window or an activity dialog. The
     * ComponentCallbacks interface is used only in overlay mode, to resize the card on
     * configuration changes.
     */
    private static final class Session implements ComponentCallbacks {
        final Context app;
        final Context ui;
        final Activity owner;
        final String mode;
        final String token;
        final Runnable yes;
        final Runnable no;
        final WindowManager wm;
        final Card card;
        /**
         * choose() proceeds only when decide() returns true; arm, seconds, due, started and cancel
         * drive the timer from elapsedRealtime.
         */
        final EditionCountdown countdown = new EditionCountdown();
        final BroadcastReceiver screenOff;
        ViewTreeObserver.OnPreDrawListener firstFrame;
        WindowManager.LayoutParams params;
        Dialog dialog;
        /**
         * The runnables are fields so close() can remove the exact instances posted to MAIN.
         */
        final Runnable tick = this::tick;
        final Runnable timeoutChoice = () -> choose(true);
        /**
         * Fires 2 s after open(); if the first frame never armed the card, the prompt moves to the
         * notification.
         */
        final Runnable mountTimeout = () -> {
            if (!this.closed && current == this && !this.armed) fallback();
        };
        /**
         * Starts at 15 to match the initial text, so tick() rewrites the label only when the
         * whole-second value changes.
         */
        int displayedSeconds = 15;
        boolean armed;
        boolean manualOnly;
        boolean mounted;
        boolean closed;
        /**
         * Ensures the Yes timeout is posted at most once, even if tick runs again.
         */
        boolean timeoutPosted;
        /**
         * These flags let close() unregister only what was actually registered, so repeated or
         * early closes do not throw.
         */
        boolean receiverRegistered;
        boolean callbacksRegistered;
        Session(Context app, Context ui, Activity owner, String mode, String token, Runnable yes,
                Runnable no) {
            this.app = app; this.ui = ui; this.owner = owner; this.mode = mode; this.token = token; this.yes = yes; this.no = no;
            this.wm = ui.getSystemService(WindowManager.class);
            // Thrown before current is set, so show()'s catch just posts the notification.
            if (wm == null) throw new IllegalStateException("Window manager unavailable");
            card = new Card(this);
            // Turning the screen off hands the prompt over to the notification.
            screenOff = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) { fallback(); }
            };
        }
        /**
         * A closed session never matches, so a new request for the same pair replaces it.
         */
        boolean matches(String mode, String token) { return !closed && this.mode.equals(mode) && this.token.equals(token); }
        @SuppressLint({"RtlHardcoded", "WrongConstant", "UnspecifiedRegisterReceiverFlag"})
        void open() {
            if (owner == null) {
                // Starts at 1×1; size(false) fills in the real size before addView. The window
                // dims what lies behind but takes no key focus, and touches outside the card pass
                // through to other windows.
                params = new WindowManager.LayoutParams(1, 1,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                params.dimAmount = 0.28f;
                params.gravity = Gravity.CENTER;
                params.setTitle("DrataVio Plus");
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
                // apply is false because the view is not yet added; updateViewLayout would fail on
                // an unattached view.
                size(false);
                wm.addView(card, params);
                // Set only after addView succeeds, so close() never tries to remove a window that
                // was never added.
                mounted = true;
                // Callbacks go on the window context, whose configuration is what the card is
                // drawn with.
                ui.registerComponentCallbacks(this);
                callbacksRegistered = true;
                // API 33+ requires an export flag for runtime receivers; the screen-off broadcast
                // comes from the system.
                if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                receiverRegistered = true;
            } else {
                // Back can cancel the dialog but outside touches cannot. Any dismissal closes the
                // session without recording a decision, and close() dismissing it again re-enters
                // close(), which returns early.
                dialog = new Dialog(owner, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                dialog.setContentView(card);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(ignored -> close());
                dialog.show();
                mounted = true;
                // The window exists only after show(), so the transparent background and dim are
                // applied afterwards, letting the card's rounded drawable show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setDimAmount(0.28f);
                // Re-fits the card when the activity frame changes, for example when the keyboard
                // opens. size() returns early when nothing changed, so this cannot loop.
                dialog.getWindow().getDecorView().addOnLayoutChangeListener(
                        (v, l, t, r, b, ol, ot, orr, ob) -> size(true));
                size(true);
            }
            // Returning true never blocks drawing. armed makes the setup run once, and the inner
            // post checks visibility after the frame has been laid out.
            firstFrame = () -> {
                // Start the countdown only after the card has been drawn.
                if (closed || armed || !visible()) return true;
                armed = true;
                card.post(() -> {
                    if (closed || current != this || !visible()) fallback();
                    else {
                        // The prompt is manual when overlay permission is missing or this token
                        // already used its one automatic countdown. Example: "r1" shown again
                        // after a process restart gets the "press Yes" text and no timer.
                        manualOnly = !(canOverlay(app)
                                && reserveAutomatic(app, token));
                        if (manualOnly) {
                            card.countdown.setText(manualText(ui));
                        } else {
                            countdown.arm(SystemClock.elapsedRealtime());
                            card.countdown.setText(countdownText(ui, 15));
                            MAIN.post(tick);
                        }
                        // Reported for both automatic and manual presentation, once the card has
                        // proven fully visible.
                        EditionDelivery.presented(app);
                    }
                });
                return true;
            };
            card.getViewTreeObserver().addOnPreDrawListener(firstFrame);
            // Fall back to a notification if the card is not drawn in time.
            MAIN.postDelayed(mountTimeout, 2000L);
        }
        /**
         * For a dialog, the activity's visible frame is used, which excludes bars and the
         * keyboard. Otherwise the window bounds minus system bars and cutout are used, ignoring
         * visibility so that hidden bars are still avoided.
         */
        Rect usable() {
            if (owner != null) {
                Rect activityFrame = new Rect();
                owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(activityFrame);
                if (activityFrame.width() > 0 && activityFrame.height() > 0) return activityFrame;
            }
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Rect screen = new Rect(metrics.getBounds());
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            screen.inset(insets.left, insets.top, insets.right, insets.bottom);
            return screen;
        }
        /**
         * Example with dp() giving 2 px per dp and a 720×1400 px safe area: availableW is 672,
         * width is min(1120, 672) = 672. That is under 720, so the base is 240 dp; a font scale of
         * 1.3 adds 30 for 270 dp = 540 px, well under availableH 1352.
         */
        void size(boolean apply) {
            if (closed) return;

            // Fit the card inside the usable area, leaving a margin.
            final Rect safe = usable();
            final int availableW = Math.max(1, safe.width() - dp(ui, 24));
            final int availableH = Math.max(1, safe.height() - dp(ui, 24));
            final int width = Math.max(1, Math.min(dp(ui, 560), availableW));

            // Grow the height with the font scale, by at most 70 dp, and add
            // extra room on narrow screens.
            final float fontScale = Math.max(1f, ui.getResources().getConfiguration().fontScale);
            final int baseMaximumDp = (width < dp(ui, 360) ? 240 : 210)
                    + (int) Math.min(70f, (fontScale - 1f) * 100f);
            final int height = Math.max(1, Math.min(dp(ui, baseMaximumDp), availableH));

            if (owner == null) {
                // Skipping unchanged sizes avoids needless window relayouts.
                if (params.width == width && params.height == height) return;
                params.width = width;
                params.height = height;
                if (apply && mounted) wm.updateViewLayout(card, params);
            } else {
                if (dialog == null || dialog.getWindow() == null) return;
                WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
                if (attrs.width == width && attrs.height == height
                        && attrs.gravity == Gravity.CENTER) return;
                attrs.width = width;
                attrs.height = height;
                attrs.gravity = Gravity.CENTER;
                attrs.y = 0;
                attrs.x = 0;
                dialog.getWindow().setAttributes(attrs);
            }
        }
        /**
         * Called from the buttons with their own answer and from the timeout with true. A decision
         * runs in order: reserve, record, close, cancel the notice, then run the action.
         */
        void choose(boolean positive) {
            if (closed || current != this) return;
            // Hand a hidden card over to the notification instead of deciding.
            if (!visible()) { fallback(); return; }
            if (!countdown.decide()) return;
            // Any decision consumes this revision, including the timeout.
            reserveAutomatic(app, token);
            // Recording before close ensures a re-entrant show() for this pair from any callback
            // sees it as decided.
            recordDecision(app, token, mode);
            Runnable action = positive ? yes : no;
            // Closing before the action means current is already null if the action opens another
            // prompt.
            close();
            cancelNotification(app, null);
            if (action != null) action.run();
        }
        /**
         * After the countdown starts, even a dialog needs overlay permission to count as visible,
         * and an overlay card always needs it. The final test requires the card's full size within
         * its global visible rect, so a card clipped by the screen or its parents counts as
         * hidden.
         */
        boolean visible() {
            boolean countdownAllowed = !countdown.started() || canOverlay(app);
            if (closed || current != this || !mounted || !interactive(app) || !EditionDelivery.canPresent(app)
                    || !confirmed(app, mode, token) || owner == null && !canOverlay(app)
                    || !countdownAllowed || !card.isAttachedToWindow() || !card.isShown()
                    || card.getWindowVisibility() != View.VISIBLE || card.getWidth() <= 0 || card.getHeight() <= 0) {
                return false;
            }
            Rect shown = new Rect();
            return card.getGlobalVisibleRect(shown)
                    && shown.width() >= card.getWidth() && shown.height() >= card.getHeight();
        }
        /**
         * Runs every 200 ms and re-checks visibility each time, so the card hands off to the
         * notification as soon as it is hidden. Example: when seconds drops from 15 to 14, the
         * text is rewritten once.
         */
        void tick() {
            if (closed || current != this || manualOnly) return;
            if (!visible()) { fallback(); return; }
            long now = SystemClock.elapsedRealtime();
            int visibleSeconds = countdown.seconds(now);
            if (displayedSeconds != visibleSeconds) {
                displayedSeconds = visibleSeconds;
                card.countdown.setText(countdownText(ui, visibleSeconds));
            }
            // Once due, tick stops rescheduling itself and a single Yes is posted 100 ms later;
            // choose() re-checks visibility then.
            if (countdown.due(now)) {
                // Choose Yes after a short grace period.
                if (!timeoutPosted) {
                    timeoutPosted = true;
                    MAIN.postDelayed(timeoutChoice, 100L);
                }
            } else MAIN.postDelayed(tick, 200L);
        }
        /**
         * Closes first, then posts the notice only if the revision is still pending;
         * notification() itself also skips decided revisions.
         */
        void fallback() {
            if (closed) return;
            close();
            if (confirmed(app, mode, token)) notification(app, mode, token);
        }
        /**
         * Idempotent, and closed is set first, so re-entrant calls from the dismiss listener,
         * detach or window-visibility hooks return immediately. The immediate removal detaches
         * synchronously while closed is already true, so no fallback follows.
         */
        void close() {
            if (closed) return;
            closed = true;
            if (current == this) current = null;
            countdown.cancel();
            MAIN.removeCallbacks(tick); MAIN.removeCallbacks(timeoutChoice);
            MAIN.removeCallbacks(mountTimeout);
            if (firstFrame != null && card.getViewTreeObserver().isAlive())
                card.getViewTreeObserver().removeOnPreDrawListener(firstFrame);
            if (callbacksRegistered) { ui.unregisterComponentCallbacks(this); callbacksRegistered = false; }
            if (receiverRegistered) { try { app.unregisterReceiver(screenOff); } catch (RuntimeException ignored) { } receiverRegistered = false; }
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (owner == null && mounted) { try { wm.removeViewImmediate(card); } catch (RuntimeException ignored) { } }
            mounted = false;
        }

        @Override public void onConfigurationChanged(Configuration newConfig) {
            // Resize after the configuration change has been dispatched.
            MAIN.post(() -> {
                if (closed) return;
                try {
                    size(true);
                } catch (RuntimeException ignored) {
                    // A resize that throws ends the card and moves the prompt to the notification.
                    fallback();
                }
            });
        }
        @Override public void onLowMemory() { }
    }
    /**
     * Auto-size scales uniformly from minimum to maximum sp in 1 sp steps and wraps instead of
     * ellipsizing; it relies on the layout weights to bound each label's height.
     */
    private static TextView label(Context context, int minimum, int maximum) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(null, Typeface.NORMAL);
        text.setTextColor(0xFF173A57);
        // Drop padding below the cap height. Gravity then centers the actual
        // letters, not a larger blank font box.
        text.setIncludeFontPadding(false);
        // Prefer a valid vertical wrap. AutoSize may shrink, never ellipsize.
        text.setHorizontallyScrolling(false);
        text.setEllipsize(null);
        // Shrink the text uniformly between the given sizes to make it fit.
        text.setAutoSizeTextTypeUniformWithConfiguration(minimum, maximum, 1,
                TypedValue.COMPLEX_UNIT_SP);
        return text;
    }
    private static TextView button(Context context, String value, boolean positive) {
        TextView button = label(context, 14, 18);
        button.setText(value);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setSingleLine(true);
        button.setTextColor(positive ? Color.WHITE : 0xFF17365D);
        button.setPadding(dp(context, 10), dp(context, 6),
                dp(context, 10), dp(context, 6));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(context, 14));
        fill.setColor(positive ? 0xFF2271B1 : Color.WHITE);
        // Outline width is half of 3 dp, rounded, at least 1 px. Example: at 2 px per dp, 6 / 2
        // gives 3 px.
        if (!positive) fill.setStroke(Math.max(1,
                Math.round(dp(context, 3) / 2f)), 0xFF94B5CF);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(context, 14));
        // The mask gives the ripple the same rounded shape as the fill.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x553B9CEC), fill, mask));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }
    @SuppressLint({"ViewConstructor", "ClickableViewAccessibility"})
    private static final class Card extends LinearLayout {
        final Session session;
        final TextView countdown;
        Card(Session session) {
            // Built on the session's ui context, so in overlay mode the views use the overlay
            // window context and its display.
            super(session.ui);
            this.session = session; Context c = session.ui;
            setOrientation(VERTICAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE); background.setCornerRadius(dp(c, 18));
            background.setStroke(Math.max(1, Math.round(dp(c, 3) / 2f)), 0xFF94B5CF);
            setBackground(background); setElevation(dp(c, 6));

            TextView status = label(c, 12, 19);
            status.setTypeface(Typeface.DEFAULT_BOLD); status.setMaxLines(2);
            status.setText(status(c, session.mode)); status.setTextColor(0xFF17365D);
            addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

            TextView question = label(c, 12, 20);
            question.setMaxLines(2);
            question.setText(EditionOverlay.question(c)); question.setTextColor(0xFF244560);
            addView(question, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

            LinearLayout buttons = new LinearLayout(c);
            buttons.setOrientation(HORIZONTAL);
            TextView no = button(c, text(c, "Нет", "Ні", "Nie", "No"), false);
            TextView yes = button(c, text(c, "Да", "Так", "Tak", "Yes"), true);
            no.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { session.choose(false); } });
            yes.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { session.choose(true); } });
            buttons.addView(no, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f); right.leftMargin = dp(c, 12); buttons.addView(yes, right);
            LayoutParams actions = new LayoutParams(LayoutParams.MATCH_PARENT, dp(c, 48));
            actions.topMargin = dp(c, 10); addView(buttons, actions);

            countdown = label(c, 12, 15);
            countdown.setMaxLines(3); countdown.setTextColor(0xFF244560);
            countdown.setText(countdownText(c, 15));
            // The largest weight and up to three lines give the longer countdown or manual
            // sentence room to wrap.
            LayoutParams timer = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.6f);
            timer.topMargin = dp(c, 6); addView(countdown, timer);
        }
        // Applies only to overlay mode: when the window stops being visible, the prompt moves to
        // the notification. It is posted so the window is not torn down during the visibility
        // dispatch.
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (session != null && session.owner == null && session.mounted && !session.closed
                    && visibility != View.VISIBLE) MAIN.post(session::fallback);
        }
        // Detaching while still mounted and open means the window was removed from outside
        // close(), so the prompt moves to the notification.
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (session != null && session.mounted && !session.closed) MAIN.post(session::fallback);
        }
    }
}
