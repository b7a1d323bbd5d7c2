/*
 * When an animation ends, it calls restore on its BluePulse, which returns the button's alpha to
 * the captured value.
 */
package com.dratavio.plus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BluePulseEndListener extends AnimatorListenerAdapter {
    final BluePulse outer;
    BluePulseEndListener(BluePulse outer) { this.outer = outer; }
    @Override public void onAnimationEnd(Animator animation) { outer.restore(); }
}
