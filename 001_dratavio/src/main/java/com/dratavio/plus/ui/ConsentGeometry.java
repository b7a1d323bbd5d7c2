/*
 * Integer pixel arithmetic for placing the consent card. bottom and fits test whether a card fits
 * below a desired top. fallbackTop picks a top either over the full viewport or above a keyboard
 * band from top to bottom, returning -1 when neither fits.
 */
package com.dratavio.plus.ui;

/**
 * Pure layout geometry for the first-launch consent/recovery modal: keeps the
 * card either below or above the band covered by the soft keyboard.
 */
public final class ConsentGeometry {
    private ConsentGeometry() {}

    public static int bottom(int viewportHeight, int margin) {
        // Clamped to zero when the margin exceeds the viewport height.
        return Math.max(0, viewportHeight - margin);
    }

    public static boolean fits(int cardHeight, int desiredTop, int viewportHeight,
            int margin) {
        return bottom(viewportHeight, margin) - desiredTop >= cardHeight + margin;
    }

    /**
     * True only when both the first and the second choice are accepted and
     * the card fits.
     */
    public static boolean mayContinue(boolean firstAccepted,
            boolean secondAccepted, boolean cardFits) {
        return firstAccepted && secondAccepted && cardFits;
    }

    public static int fallbackTop(int top, int bottom, int cardHeight,
            int viewportHeight, int margin) {
        if (cardHeight <= 0 || margin < 0 || viewportHeight <= 0
                || bottom < top) return -1;
        int fullOverlayMinimum = viewportHeight - margin;
        int fullOverlay = fullOverlayMinimum - cardHeight;
        // Example: viewport 2000, margin 40, card 600, band 1200..2000. fullOverlay is 1360, below
        // the required 2040, so the code falls through. aboveIme is min(1160, 1960) - 600 = 560,
        // which is at least 40, so 560 is returned.
        if (fullOverlay >= Math.max(margin, bottom + margin)) return fullOverlay;
        int aboveIme = Math.min(top - margin, fullOverlayMinimum)
                - cardHeight;
        return aboveIme >= margin ? aboveIme : -1;
    }
}
