/*
 * Draws attention to a set of buttons by pulsing them one at a time. A single Runnable, tick,
 * drives the cycle through a main-looper Handler. Each run pulses buttons[index], and the end of
 * that pulse advances index and posts the next tick, so only one pulse is pending or running at
 * once. A pulse is first handed by reflection to an ActionPulse class, and if that fails a local
 * ValueAnimator tints the button. stop ends the cycle for good and also runs when the current
 * button leaves the screen.
 */
package com.dratavio.share.plus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

final class HomePulse {
    /**
     * Bound to the main looper, so tick and the posted callbacks run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::next;
    private final Button[] buttons;
    /**
     * Button to pulse next; wraps to 0 after the last one.
     */
    private int index;
    /**
     * Once true nothing is rescheduled again; it is never reset.
     */
    private boolean stopped;
    private ValueAnimator animation;

    HomePulse(Button... buttons) {
        if (buttons == null || buttons.length == 0) {
            throw new IllegalArgumentException("Buttons required");
        }
        // The array is cloned so later changes by the caller do not alter the cycle. The first
        // pulse comes 5 seconds after construction.
        this.buttons = buttons.clone();
        ui.postDelayed(tick, 5_000);
    }

    private void next() {
        if (stopped) return;
        Button button = buttons[index];
        if (!button.isAttachedToWindow() || !button.isShown()) {
            stop();
            return;
        }
        // Temporary conditions retry every 500 ms without moving index.
        if (!button.hasWindowFocus() || button.isPressed() || !button.isEnabled()) {
            ui.postDelayed(tick, 500);
            return;
        }
        // With system animations turned off, the check repeats every 5 seconds.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            ui.postDelayed(tick, 5_000);
            return;
        }
        if (nativeAnimation(button)) return;
        ColorStateList texts = button.getTextColors();
        int source = button.getCurrentTextColor();
        int border = 0xff2272b1;
        int fill = Color.WHITE;
        ArgbEvaluator colors = new ArgbEvaluator();
        // The values 0→1→1→0 over 1800 ms make the pulse rise, hold, then fall.
        animation = ValueAnimator.ofFloat(0f, 1f, 1f, 0f);
        animation.setDuration(1_800);
        animation.addUpdateListener(value -> {
            if (stopped || !button.hasWindowFocus()) {
                value.cancel();
                return;
            }
            float progress = (float) value.getAnimatedValue();
            // Tint alpha is round(255 × progress), so progress 0.5 gives 128 over the border
            // colour.
            button.getBackground().setColorFilter(
                    Color.argb(Math.round(255 * progress),
                            Color.red(border), Color.green(border), Color.blue(border)),
                    PorterDuff.Mode.SRC_ATOP);
            button.setTextColor((Integer) colors.evaluate(progress, source, fill));
        });
        // ValueAnimator.cancel also calls onAnimationEnd, so a pulse cut short by lost focus still
        // restores the colours and advances the cycle.
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator value) {
                button.getBackground().clearColorFilter();
                button.setTextColor(texts);
                if (stopped) return;
                index = (index + 1) % buttons.length;
                // With the 1800 ms duration, the next tick waits 5000 − 1800 = 3200 ms, so pulses
                // start 5 seconds apart. After wrapping past the last button the pause is 30
                // seconds.
                ui.postDelayed(tick, index == 0 ? 30_000 : Math.max(0, 5_000 - value.getDuration()));
            }
        });
        animation.start();
    }

    /**
     * Attaches this object to ActionPulse, looks up its pulse in the ACTIVE map, plays it once,
     * and hooks the blink animator so the cycle continues. Any reflective or runtime failure
     * detaches and returns false so next uses the local animation.
     */
    private boolean nativeAnimation(Button button) {
        try {
            Class<?> owner = button.getContext().getClassLoader()
                    .loadClass("com.dratavio.plus.ui.ActionPulse");
            owner.getMethod("attach", Object.class, boolean.class, Button[].class,
                    long[].class, int[].class)
                    .invoke(null, this, false, new Button[]{button},
                            new long[]{Long.MAX_VALUE}, new int[]{1});
            Field active = owner.getDeclaredField("ACTIVE");
            active.setAccessible(true);
            Object pulse = ((Map<?, ?>) active.get(null)).get(this);
            Method play = owner.getDeclaredMethod("play", Button.class, int.class);
            play.setAccessible(true);
            play.invoke(pulse, button, 1);
            Field blink = owner.getDeclaredField("blink");
            blink.setAccessible(true);
            animation = (ValueAnimator) blink.get(pulse);
            animation.addListener(new AnimatorListenerAdapter() {
                // Guards against handling the end twice for one pulse.
                private boolean ended;

                @Override
                public void onAnimationEnd(Animator value) {
                    if (ended) return;
                    ended = true;
                    animation = null;
                    detachNative();
                    if (stopped) return;
                    index = (index + 1) % buttons.length;
                    ui.postDelayed(tick, index == 0 ? 30_000
                            : Math.max(0, 5_000 - value.getDuration()));
                }
            });
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            detachNative();
            animation = null;
            return false;
        }
    }

    /**
     * Failures are ignored, so it can be called whether or not anything is attached.
     */
    private void detachNative() {
        try {
            buttons[0].getContext().getClassLoader()
                    .loadClass("com.dratavio.plus.ui.ActionPulse")
                    .getMethod("detach", Object.class)
                    .invoke(null, this);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Cancelling the animation runs its end listener, which sees stopped and does not reschedule.
     */
    void stop() {
        stopped = true;
        ui.removeCallbacks(tick);
        if (animation != null) {
            animation.cancel();
        }
        detachNative();
    }
}
