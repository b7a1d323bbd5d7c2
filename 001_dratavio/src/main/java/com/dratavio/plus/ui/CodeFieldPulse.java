/*
 * Drives one hint-colour animation per instance, starting from the colour the field had when the
 * pulser was built. start paints frame 0 and launches the animator. Each update first re-checks
 * owns and eligible and calls stop if either fails. Both the natural end and stop lead to restore,
 * and the restored latch makes restore act at most once. After that, start, owns and isRunning all
 * refuse, so a later pulse needs a new instance.
 */
package com.dratavio.plus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * One-shot hint-colour pulse for an idle code field. The hint colour is
 * painted afresh every frame via PurchasePolicy.codeHintColor and applied
 * through setHintTextColor.
 *
 * Ownership is an identity token: only a field still showing the colour THIS
 * instance installed may have its hint colour restored, so a colour written
 * by anyone else is never clobbered.
 *
 * The pulse only runs while the field is idle: enabled, shown, empty, with a
 * hint, and either unfocused or with the soft keyboard closed (checked via
 * WindowInsets.Type.ime on API 30+, keyboard-height fallback below it). It
 * stops as soon as that no longer holds, lands back on the original colour
 * after one 2.4s loop, and does nothing when animators are disabled.
 */
final class CodeFieldPulse {

    private final TextView field;
    /**
     * Captured once at construction. Restoring always returns to this value, whatever the field
     * showed later.
     */
    private final ColorStateList originalHint;
    private ValueAnimator animator;
    /**
     * The exact object last handed to the field. owns compares by reference, so a separately built
     * list with the same colour counts as someone else's.
     */
    private ColorStateList installedHint;
    /**
     * One-way latch: once set, the instance never paints or restores again.
     */
    private boolean restored;

    CodeFieldPulse(TextView field) {
        this.field = field;
        this.originalHint = field.getHintTextColors();
    }

    /** True while this field still shows THIS pulser's last colour. */
    boolean owns(TextView current) {
        return !restored && current == field
                && installedHint != null
                && field.getHintTextColors() == installedHint;
    }

    boolean isRunning() {
        return !restored && animator != null && animator.isRunning();
    }

    void start() {
        if (restored || !eligible()) return;
        // Paints frame 0 before the animator exists, so owns already holds when the first update
        // runs.
        setHint(PurchasePolicy.codeHintColor(0f));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(2400L);
        animator.addUpdateListener(animation -> {
            // stop cancels the animator, which fires onAnimationEnd and then restore. The second
            // restore call from stop then returns early on the latch.
            if (!owns(field) || !eligible()) {
                stop();
                return;
            }
            setHint(PurchasePolicy.codeHintColor((Float) animation.getAnimatedValue()));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs both on natural completion and after cancel, so every path ends in a single
                // restore.
                restore();
            }
        });
        animator.start();
    }

    private boolean eligible() {
        if (!ValueAnimator.areAnimatorsEnabled()) return false;
        if (!field.isEnabled() || !field.isShown() || !field.hasWindowFocus()) return false;
        // Only an empty field that has a hint to colour.
        if (field.getText().length() != 0 || field.getHint() == null) return false;
        // A focused field qualifies only while the soft keyboard is closed.
        if (field.hasFocus()) {
            WindowInsets root = field.getRootWindowInsets();
            if (Build.VERSION.SDK_INT >= 30 && root != null) {
                return !root.isVisible(WindowInsets.Type.ime());
            }
            // Treat a content frame shrunk by more than 180dp as an open
            // keyboard.
            Rect frame = new Rect();
            field.getWindowVisibleDisplayFrame(frame);
            // Example: root view 2400px and visible frame 1500px give a diff of 900. At density 3
            // the threshold is 540, so the keyboard counts as open and the field is not eligible.
            int diff = field.getRootView().getHeight() - frame.height();
            float threshold = 180f * field.getResources().getDisplayMetrics().density;
            return diff <= threshold;
        }
        return true;
    }

    private void setHint(int color) {
        installedHint = ColorStateList.valueOf(color);
        field.setHintTextColor(installedHint);
    }

    void stop() {
        ValueAnimator running = animator;
        // Clearing the field before cancelling makes isRunning false, and any re-entrant stop sees
        // no animator.
        animator = null;
        if (running != null) {
            running.removeAllUpdateListeners();
            running.cancel();
        }
        restore();
    }

    private void restore() {
        if (restored) return;
        // Only our own last write is undone; a colour set by anyone else stays.
        if (owns(field) && originalHint != null) {
            field.setHintTextColor(originalHint);
        }
        // Set even when ownership was lost, so a foreign colour is left alone and never retried.
        restored = true;
    }
}
