/*
 * Shared constants and sizing math for the navigation buttons styled by GuideNavStyle.
 */
package com.dratavio.plus.ui;

public final class GuideNavGeometry {
    public static final float SCALE = 0.875f;
    public static final float INSET = 0.0625f;
    public static final float BUTTON_SP = 14f;
    public static final float COUNTER_SP = 12.25f;
    public static final float LABEL_RATIO = 1.0714285f;

    private GuideNavGeometry() {}

    public static float visible(float cell) {
        // SCALE equals 1 − 2 × INSET, the part of a cell left after the inset on each side.
        return cell * SCALE;
    }

    /**
     * The scale never exceeds 1, and every divisor is at least 1. For example, measured 200 in a
     * width of 150, with enough height, gives size × 0.75.
     */
    public static float fit(float size, float measured, float height, float availableWidth, float availableHeight) {
        float scale = Math.min(1f, Math.min(
                Math.max(1f, availableWidth) / Math.max(1f, measured),
                Math.max(1f, availableHeight) / Math.max(1f, height)));
        return size * scale;
    }
}
