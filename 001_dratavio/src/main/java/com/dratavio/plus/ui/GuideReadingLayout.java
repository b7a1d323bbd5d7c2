/*
 * Reports whether content is taller than the viewport plus both insets, treating negative insets
 * as zero.
 */
package com.dratavio.plus.ui;

public final class GuideReadingLayout {
    private GuideReadingLayout() {}

    public static boolean needsScroll(float contentHeight, float viewportHeight, float topInset,
            float bottomInset) {
        return contentHeight > viewportHeight + Math.max(0f, topInset)
                + Math.max(0f, bottomInset);
    }
}
