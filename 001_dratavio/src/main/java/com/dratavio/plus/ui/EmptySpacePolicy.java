/*
 * Finds the tallest vertical gap between controls, keeping 16 dp margins at top and bottom, and
 * fits a centred box of fixed aspect ratio into it. It returns left, top, right and bottom in dp,
 * or null when nothing fits.
 */
package com.dratavio.plus.ui;

import java.util.Arrays;
import java.util.Comparator;

public final class EmptySpacePolicy {
    private EmptySpacePolicy() {}

    public static float[] place(float width, float height,
                                float[][] controls, boolean landscape) {
        if (width < 180f || height <= 0f || controls == null
                || controls.length == 0) return null;
        float[][] ordered = controls.clone();
        Arrays.sort(ordered, Comparator.comparingDouble(item -> item[0]));
        float left = 0f;
        float right = 0f;
        // Marks the bottom of the area already covered, starting at the top margin.
        float cursor = 16f;
        for (float[] control : ordered) {
            float top = Math.max(16f, Math.min(height - 16f, control[0]));
            float bottom = Math.max(16f, Math.min(height - 16f, control[1]));
            // A control that ends above the covered area leaves no new gap.
            if (bottom <= cursor) continue;
            if (top - cursor > right - left) { left = cursor; right = top; }
            cursor = Math.max(cursor, bottom);
        }
        if (height - 16f - cursor > right - left) {
            left = cursor;
            right = height - 16f;
        }
        int min = landscape ? 112 : 160;
        if (right - left < min) return null;

        float ratio = landscape ? 3.4941764f : 1.0588236f;
        float preferred = landscape ? 280f : 160f;
        float boxWidth = Math.min(width - 48f, preferred);
        float boxHeight = boxWidth / ratio;
        // Keeps 16 dp of clearance above and below the box.
        float freeHeight = right - left - 32f;
        if (boxHeight > freeHeight) {
            boxHeight = freeHeight;
            boxWidth = boxHeight * ratio;
        }
        if (boxWidth < (landscape ? 220 : 112)) return null;
        float boxLeft = (width - boxWidth) / 2f;
        // Example: a portrait 360 by 640 view with one control spanning 0 to 100 leaves the gap
        // 100 to 624. The box is then 160 wide and about 151 high, placed at left 100 and top
        // about 286.
        float boxTop = (left + right - boxHeight) / 2f;
        return new float[]{
                boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight
        };
    }
}
