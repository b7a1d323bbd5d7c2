/*
 * Converts the header's dp slots into pixel positions for a given width and density, rounding each
 * value separately. It also provides a helper that shrinks text to fit a width.
 */
package com.dratavio.plus.ui;

public final class GuideHeaderLayout {
    public final int height;
    public final int top;
    public final int bottom;
    public final int homeLeft;
    public final int labelLeft;
    public final int houseSize;
    public final int houseTop;
    public final int baseline;
    public final int closeLeft;
    public final int closeRight;
    public final int homeRight;

    public GuideHeaderLayout(int width, float density) {
        height = Math.round(56f * density);
        top = Math.round(4f * density);
        bottom = Math.round(52f * density);
        homeLeft = Math.round(8f * density);
        // Home ends 64 dp from the right, leaving an 8 dp gap before close starts at 56 dp; close
        // ends 8 dp from the edge. At width 400 and density 1, home spans 8..336 and close spans
        // 344..392.
        homeRight = width - Math.round(64f * density);
        closeLeft = width - Math.round(56f * density);
        closeRight = width - Math.round(8f * density);
        houseSize = Math.round(32f * density);
        houseTop = Math.round(8f * density);
        labelLeft = Math.round(40f * density);
        baseline = Math.round(40f * density);
    }

    /**
     * Shrinks proportionally only when the text is too wide; for example, size 20, measured 200
     * and available 150 gives 15. A zero measured width is never divided by, because that case
     * returns size unchanged.
     */
    public static float fittedTextSize(float size, float measuredWidth, int availableWidth) {
        return measuredWidth > availableWidth ? size * Math.max(1, availableWidth) / measuredWidth : size;
    }
}
