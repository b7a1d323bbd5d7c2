/*
 * Drives a pulsing hint on an AlertDialog's positive button. The button is restyled once, then a
 * main-thread tick every 200 ms checks whether the hint may show. It starts a
 * UiPolicy.PulseSchedule when the button first becomes eligible, and launches a BluePulse whenever
 * the schedule's poll returns non-zero and no pulse is running. An ineligible tick, the window
 * input callback, or an activity resume or pause returns it to idle, so the schedule restarts from
 * the next eligible tick. The instance is reachable only through the handler and the registered
 * listeners, and dispose removes all of them.
 */
package com.dratavio.plus.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

final class DialogHints implements Application.ActivityLifecycleCallbacks, View.OnAttachStateChangeListener {
    private final Activity activity;
    private final AlertDialog dialog;
    private final Button yes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiPolicy.PulseSchedule schedule = new UiPolicy.PulseSchedule();
    private WindowInputObserver input;
    private BluePulse pulse;
    /**
     * Starts true; only a pause or resume of this same activity changes it.
     */
    private boolean resumed = true;
    /**
     * True while idle; the next eligible tick resets the schedule to that tick's time before
     * polling.
     */
    private boolean waiting = true;
    private boolean disposed;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already posted can still run after dispose, so it stops here without
            // rescheduling itself.
            if (disposed) return;
            if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                if (!UiPolicy.hintEligible(resumed, yes.hasWindowFocus(), yes.isShown(), yes.isEnabled(), input != null && input.isInteracting(), ValueAnimator.areAnimatorsEnabled())) {
                    idleAgain();
                } else {
                    long now = SystemClock.elapsedRealtime();
                    if (waiting) { schedule.reset(now); waiting = false; }
                    if ((pulse == null || !pulse.isRunning()) && schedule.poll(now, true, true) != 0) { stopPulse(); pulse = new BluePulse(yes); pulse.start(); }
                }
                handler.postDelayed(this, 200L);
                return;
            }
            // The dialog is dismissed or the activity is ending, so the tick is not reposted and
            // everything is torn down.
            dispose();
        }
    };

    private DialogHints(Activity activity, AlertDialog dialog, Button yes) {
        this.activity = activity; this.dialog = dialog; this.yes = yes;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF2271B1); background.setCornerRadius(ContactUi.dp(activity, 12));
        // Clearing the tint list stops a theme background tint from recoloring the custom blue
        // drawable.
        yes.setBackground(background); yes.setBackgroundTintList(null);
        yes.setTextColor(0xFFFFFFFF); yes.setAllCaps(false);
        yes.setMinHeight(ContactUi.dp(activity, 48)); yes.setMinimumHeight(ContactUi.dp(activity, 48));
        yes.setPadding(ContactUi.dp(activity, 20), ContactUi.dp(activity, 8), ContactUi.dp(activity, 20), ContactUi.dp(activity, 8));
        input = WindowInputObserver.attach(dialog.getWindow(), this::idleAgain);
        yes.addOnAttachStateChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        handler.post(tick);
    }

    static void attach(Activity activity, AlertDialog dialog) {
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Without a positive button nothing is attached and no listeners are registered.
        if (yes != null) new DialogHints(activity, dialog, yes);
    }

    private void idleAgain() { schedule.cancel(); waiting = true; stopPulse(); }
    private void stopPulse() { if (pulse != null) { pulse.stop(); pulse = null; } }
    /**
     * The detach listener, the destroy callback and the tick can all reach this, but the flag
     * makes only the first call do the teardown.
     */
    private void dispose() {
        if (disposed) return;
        disposed = true;
        idleAgain();
        handler.removeCallbacks(tick);
        if (input != null) input.detach();
        input = null;
        yes.removeOnAttachStateChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
    @Override public void onViewAttachedToWindow(View v) {}
    @Override public void onViewDetachedFromWindow(View v) { dispose(); }
    /**
     * Application callbacks fire for every activity, so each handler acts only for the activity
     * this hint belongs to.
     */
    @Override public void onActivityResumed(Activity a) { if (a == activity) { resumed = true; idleAgain(); } }
    @Override public void onActivityPaused(Activity a) { if (a == activity) { resumed = false; idleAgain(); } }
    @Override public void onActivityDestroyed(Activity a) { if (a == activity) dispose(); }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
}
