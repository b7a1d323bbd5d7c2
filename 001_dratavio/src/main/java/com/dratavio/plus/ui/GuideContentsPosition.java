/*
 * Chooses a scroll offset for a saved contents position: the top stays the top, an unchanged width
 * and font scale reuse the saved pixels, and otherwise the saved card's new top plus the saved
 * fraction of its height is used.
 */
package com.dratavio.plus.ui;

/** Preserves the first visible card by absolute scroll or entry-relative progress. */
public final class GuideContentsPosition {
    private GuideContentsPosition() {}

    public static int restore(int pixels, int sourceWidth, float sourceFont, int targetWidth,
            float targetFont, int[] entryTop, int[] entryHeight, int entry, float fraction) {
        if (pixels <= 0) return 0;
        if (sourceWidth == targetWidth && Math.abs(sourceFont - targetFont) < 0.01f)
            return Math.max(0, pixels);
        // The entry is clamped to the array, so a stale index from a differently sized layout
        // cannot go out of range.
        int safeEntry = Math.max(0, Math.min(entryTop.length - 1, entry));
        return Math.max(0, entryTop[safeEntry] + Math.round(entryHeight[safeEntry] * fraction));
    }
}
