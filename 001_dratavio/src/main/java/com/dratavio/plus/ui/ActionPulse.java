/*
 * Draws attention to a row of buttons after inactivity. attach keeps at most one pulse per owner
 * and restarts it only when the button set changes. Each pulse reposts itself every 500 ms on the
 * first button. While that button has focus, is shown, and no consent screen covers it (when
 * behindConsent is set), the pulse waits waits[step] ms, blinks buttons[step] times[step] times,
 * then moves to the next step. Losing visibility resets the sequence to step 0, and stop cancels
 * both the blink and the tick loop.
 */
package com.dratavio.plus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ActionPulse implements Runnable {
    private static final long TICK = 500L;
    private static final int BLUE = 0xFF2271B1;
    /**
     * Weak keys let an owner be collected without an explicit detach; run also removes its own
     * entry once it stops.
     */
    private static final WeakHashMap<Object, ActionPulse> ACTIVE = new WeakHashMap<>();

    /**
     * Held weakly so the pulse, which sits in the first button's message queue, does not keep the
     * owner or the buttons alive.
     */
    private final WeakReference<Object> owner;
    private final boolean behindConsent;
    private final WeakReference<Button>[] buttons;
    /**
     * waits and times are read in parallel by step, and step also indexes buttons. So times needs
     * at least waits.length entries, and buttons at least as many.
     */
    private final long[] waits;
    private final int[] times;
    private int step;
    /**
     * Uptime when the current wait began; it is reset on hiding, when a step fires, and when a
     * blink ends.
     */
    private long since;
    private boolean blinking, stopped;
    private ValueAnimator blink;

    private ActionPulse(Object owner, boolean behindConsent, Button[] buttons, long[] waits, int[] times) {
        this.owner = new WeakReference<>(owner);
        this.behindConsent = behindConsent;
        this.buttons = new WeakReference[buttons.length];
        for (int i = 0; i < buttons.length; i++) this.buttons[i] = new WeakReference<>(buttons[i]);
        this.waits = waits;
        this.times = times;
        since = SystemClock.uptimeMillis();
        // Starts the tick loop; buttons[0] must be non-null, which attach checks before
        // constructing.
        buttons[0].postDelayed(this, TICK);
    }

    public static void attach(Object owner, boolean behindConsent, Button[] buttons,
                              long[] inactivityMs, int[] blinkCounts) {
        if (owner == null) return;
        ActionPulse current = ACTIVE.get(owner);
        // A null or empty array, or a missing first button, means detach: any running pulse for
        // the owner is stopped and forgotten.
        if (buttons == null || buttons.length == 0 || buttons[0] == null) {
            if (current != null) {
                current.stop();
                ACTIVE.remove(owner);
            }
            return;
        }
        // A live pulse over the same buttons, compared by identity in the same order, keeps
        // running, so repeated attach calls don't reset its step or timer.
        if (current != null && !current.stopped && current.same(buttons)) return;
        if (current != null) current.stop();
        ACTIVE.put(owner, new ActionPulse(owner, behindConsent, buttons, inactivityMs, blinkCounts));
    }

    public static void detach(Object owner) {
        attach(owner, false, null, null, null);
    }

    private boolean same(Button[] next) {
        if (next.length != buttons.length) return false;
        for (int i = 0; i < next.length; i++) {
            if (buttons[i].get() != next[i]) return false;
        }
        return true;
    }

    private void stop() {
        stopped = true;
        if (blink != null) blink.cancel();
        Button first = buttons[0].get();
        // Only the first button ever has this runnable posted, so that is the only queue to clear.
        if (first != null) first.removeCallbacks(this);
    }

    private static Activity activityOf(Button button) {
        Context context = button.getContext();
        // Unwraps wrapper contexts until an Activity appears; the self-reference check prevents an
        // endless loop on a wrapper whose base is itself.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override public void run() {
        Button host = buttons[0].get();
        Object hostOwner = owner.get();
        if (stopped || host == null || hostOwner == null || !host.isAttachedToWindow()) {
            // Removes the map entry only if it still points at this pulse, so a newer pulse for
            // the same owner stays registered.
            if (hostOwner != null && ACTIVE.get(hostOwner) == this) ACTIVE.remove(hostOwner);
            return;
        }
        Activity activity = activityOf(host);
        boolean visible = host.hasWindowFocus() && host.isShown()
                && (!behindConsent || activity == null || !ConsentController.active(activity));
        long now = SystemClock.uptimeMillis();
        if (!visible) {
            // Hidden or covered: the sequence starts over from the first button, with a fresh
            // wait.
            step = 0;
            since = now;
            if (blink != null && blinking) blink.cancel();
        } else if (!blinking && step < waits.length && now - since >= waits[step]) {
            Button target = buttons[step].get();
            int blinks = times[step];
            // The step advances even when the target cannot blink, so a disabled or hidden button
            // is skipped rather than retried.
            step++;
            since = now;
            if (target != null && target.isShown() && target.isEnabled() && target.getBackground() != null) {
                play(target, blinks);
            }
        }
        host.postDelayed(this, TICK);
    }

    private void play(Button target, int times) {
        ColorStateList originalText = target.getTextColors();
        int startText = target.getCurrentTextColor();
        // Opaque white text marks a filled button: it gets a white overlay and its text shifts to
        // blue. Other buttons get a blue overlay and their text shifts to white.
        boolean primary = startText == Color.WHITE;
        int fill = primary ? Color.WHITE : 0x002271B1;
        int accent = primary ? BLUE : Color.WHITE;
        ArgbEvaluator color = new ArgbEvaluator();
        // The 0→1→1→0 keyframes hold the peak for the middle third of each 1800 ms play; the
        // repeat count of times-1 gives times plays in total, and at least one.
        blink = ValueAnimator.ofFloat(0f, 1f, 1f, 0f);
        blink.setDuration(1800L);
        blink.setRepeatCount(Math.max(0, times - 1));
        blink.addUpdateListener(animator -> {
            float stage = (float) animator.getAnimatedValue();
            if (target.getBackground() == null) return;
            // The fill's alpha is replaced by the animated stage, e.g. stage 0.5 gives alpha 128
            // over the background.
            target.getBackground().setColorFilter(Color.argb(Math.round(255f * stage),
                    Color.red(fill), Color.green(fill), Color.blue(fill)), PorterDuff.Mode.SRC_ATOP);
            target.setTextColor((Integer) color.evaluate(stage, startText, accent));
        });
        blink.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                blinking = false;
                if (target.getBackground() != null) target.getBackground().clearColorFilter();
                target.setTextColor(originalText);
                // The wait for the next step counts from the end of this blink, not from its
                // start.
                since = SystemClock.uptimeMillis();
            }
        });
        blinking = true;
        blink.start();
    }

}
