/*
 * Dims a button's alpha in a pulse. It captures the background, text colours and alpha at
 * construction. onPulse lowers the alpha by up to 22% along a sine of the animator's value, and it
 * stops as soon as the button is replaced, disabled, hidden or unfocused, or animations are turned
 * off. stop cancels the animator, and restore puts the alpha back exactly once.
 */
package com.dratavio.plus.ui;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.widget.Button;

final class BluePulse {
    /**
     * Finds the first GradientDrawable in a drawable tree. It tries layers in order, then the
     * children of inset and scale drawables, then the current state's drawable. Depth above 8
     * returns null.
     */
    private static GradientDrawable gradient(Drawable source, int depth) {
        if (source == null || depth > 8) return null;
        if (source instanceof GradientDrawable) return (GradientDrawable) source;
        if (source instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) source;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                GradientDrawable nested = gradient(layers.getDrawable(i), depth + 1);
                if (nested != null) return nested;
            }
        } else if (source instanceof InsetDrawable) {
            return gradient(((InsetDrawable) source).getDrawable(), depth + 1);
        } else if (source instanceof ScaleDrawable) {
            return gradient(((ScaleDrawable) source).getDrawable(), depth + 1);
        }
        Drawable current = source.getCurrent();
        // The identity check stops the recursion for drawables whose current drawable is
        // themselves.
        if (current != source) return gradient(current, depth + 1);
        return null;
    }

    private final Button button;
    private final Drawable originalBackground;
    private final Drawable animatedBackground;
    private final ColorStateList originalText;
    private final float originalAlpha;
    private GradientDrawable colorLayer;
    private ColorStateList originalTint, pulseText;
    private PorterDuff.Mode originalTintMode;
    private ValueAnimator animator;
    private boolean restored;

    BluePulse(Button button) {
        this.button = button;
        this.originalBackground = button.getBackground();
        this.animatedBackground = originalBackground;
        this.originalText = button.getTextColors();
        this.originalAlpha = button.getAlpha();
    }

    boolean owns(Button active) {
        // Ownership ends after restore, or once the button's background is no longer the one
        // captured at construction.
        return !restored && active == button && button.getBackground() == animatedBackground;
    }

    boolean isRunning() {
        return !restored && animator != null && animator.isRunning();
    }

    boolean originalPrimary() {
        // -1 is opaque white (0xFFFFFFFF), so this is true when the text for the current state is
        // white.
        return originalText.getColorForState(button.getDrawableState(),
                originalText.getDefaultColor()) == -1;
    }

    void stop() {
        // The update listeners are removed before cancel, so no further onPulse runs. restore is
        // guarded, so ending twice is harmless.
        ValueAnimator active = animator;
        animator = null;
        if (active != null) {
            active.removeAllUpdateListeners();
            active.cancel();
        }
        restore();
    }

    void start() {
        if (restored || animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2400L);
        animator.addUpdateListener(this::onPulse);
        animator.addListener(new BluePulseEndListener(this));
        animator.start();
    }

    final void restore() {
        // Runs once; afterwards owns and isRunning report false.
        if (restored) return;
        restored = true;
        button.setAlpha(originalAlpha);
    }

    private void onPulse(ValueAnimator source) {
        if (!owns(button) || !button.isEnabled() || !button.isShown() || !button.hasWindowFocus()
                || !ValueAnimator.areAnimatorsEnabled()) {
            stop();
            return;
        }
        float stage = (float) source.getAnimatedValue();
        // E.g. stage 0.5 gives sin(π/2) = 1, so alpha × 0.78; at stages 0 and 1 the alpha is the
        // original.
        button.setAlpha(originalAlpha * (1f - 0.22f * (float) Math.sin(stage * Math.PI)));
    }

}
