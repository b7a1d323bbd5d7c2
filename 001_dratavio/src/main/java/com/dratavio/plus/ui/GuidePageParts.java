/*
 * Splits tall content into viewport-sized steps that overlap slightly, tracks the current step,
 * and maps any step to its scroll top. Results are meaningful only after configure, which also
 * selects the step nearest the current scroll position.
 */
package com.dratavio.plus.ui;

public final class GuidePageParts {
    private float maximumTop;
    private float stride = 1f;
    private int index;
    private int count = 1;

    public void configure(float contentHeight, float visibleHeight, float overlap, float currentTop) {
        contentHeight = nonNegativeFinite(contentHeight);
        visibleHeight = Math.max(1f, nonNegativeFinite(visibleHeight));
        // Overlap is capped at a quarter of the viewport, so the stride is at least three quarters
        // of it.
        overlap = Math.min(visibleHeight / 4f, nonNegativeFinite(overlap));
        currentTop = nonNegativeFinite(currentTop);
        maximumTop = Math.max(0f, contentHeight - visibleHeight);
        stride = Math.max(1f, visibleHeight - overlap);
        // For example, content 2500, visible 1000 and overlap 100 give maximumTop 1500, stride
        // 900, and count ceil(1.67) + 1 = 3.
        count = (int) Math.min(Integer.MAX_VALUE,
                Math.ceil((double) maximumTop / stride) + 1d);
        index = nearest(currentTop);
    }

    public int count() { return count; }

    public int index() { return index; }

    public float top() { return top(index); }

    public float top(int page) {
        int selected = clamp(page);
        // The last step always snaps to maximumTop, so the final view ends exactly at the content
        // bottom; the tops from the example above are 0, 900 and 1500.
        return selected == count - 1
                ? maximumTop
                : (float) Math.min(maximumTop, (double) selected * stride);
    }

    public boolean next() {
        if (index >= count - 1) return false;
        index++;
        return true;
    }

    public boolean previous() {
        if (index <= 0) return false;
        index--;
        return true;
    }

    public void first() { index = 0; }

    public void last() { index = count - 1; }

    public void select(int page) { index = clamp(page); }

    /**
     * Compares the floored step with the one after it, then prefers the last step if maximumTop is
     * closer. With tops 0, 900 and 1500, a top of 1300 selects step 2.
     */
    private int nearest(float top) {
        double value = Math.min(maximumTop, top);
        int selected = clamp((int) Math.min(Integer.MAX_VALUE, Math.floor(value / stride)));
        int next = selected < count - 1 ? selected + 1 : selected;
        if (Math.abs(value - top(next)) < Math.abs(value - top(selected))) selected = next;
        return Math.abs(value - maximumTop) < Math.abs(value - top(selected))
                ? count - 1 : selected;
    }

    private int clamp(int page) { return Math.max(0, Math.min(count - 1, page)); }

    private static float nonNegativeFinite(float value) {
        return Float.isNaN(value) || Float.isInfinite(value) || value < 0f ? 0f : value;
    }
}
