/*
 * Puts a fixed translucent white colour filter in SRC_ATOP mode over a button's background. Null
 * buttons, missing backgrounds and failures are ignored.
 */
package com.dratavio.plus.look;

import android.widget.Button;

/** tints the button's background with a translucent white veil */
public final class PurchaseLook {

    private static final int VEIL = 0x47FFFFFF;

    private PurchaseLook() {}

    public static void soften(Button b) {
        if (b == null) return;
        try {
            android.graphics.drawable.Drawable d = b.getBackground();
            // mutate keeps the filter from reaching other views that share this drawable's state.
            if (d != null) d.mutate().setColorFilter(
                    new android.graphics.PorterDuffColorFilter(VEIL,
                            android.graphics.PorterDuff.Mode.SRC_ATOP));
        } catch (Throwable ignored) {
        }
    }
}
