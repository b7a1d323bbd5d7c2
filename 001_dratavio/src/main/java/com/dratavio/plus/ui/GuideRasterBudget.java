/*
 * Picks bitmap dimensions for rendering one page, within a pixel limit derived from free heap, the
 * cache budget and fixed caps.
 */
package com.dratavio.plus.ui;

public final class GuideRasterBudget {
    private static final int MAX_DIMENSION = 4096;
    private static final long MAX_PIXELS = 12L * 1024L * 1024L;

    private GuideRasterBudget() {}

    public static final class Size {
        public final int width;
        public final int height;
        public final long pixelLimit;

        private Size(int width, int height, long pixelLimit) {
            this.width = width;
            this.height = height;
            this.pixelLimit = pixelLimit;
        }
    }

    public static Size fit(float pageWidth, float pageHeight, int viewportWidth,
            long availableHeap, long cacheBudget) {
        // An invalid page size yields a 1 × 1 bitmap with a limit of 1.
        if (!finite(pageWidth) || !finite(pageHeight) || pageWidth <= 0f || pageHeight <= 0f) {
            return new Size(1, 1, 1L);
        }
        // The heap is divided by 24 and the cache by 8 per pixel. The smaller result, capped at 12
        // Mi pixels and at least 1, becomes the limit.
        long byHeap = Math.max(0L, availableHeap) / 24L;
        long byCache = Math.max(0L, cacheBudget) / 8L;
        long pixelLimit = Math.max(1L, Math.min(MAX_PIXELS, Math.min(byHeap, byCache)));
        double target = Math.max(1, viewportWidth);
        // The scale is the lesser of 1.5 × the viewport fit and the scale that exactly fills the
        // limit. For a 600 × 800 page, viewport 1000 and limit 1,000,000, that is 2.5 against
        // about 1.443, which gives 866 × 1154.
        double scale = Math.min(target / pageWidth * 1.5d, Math.sqrt(pixelLimit / ((double) pageWidth * pageHeight)));
        scale = Math.min(scale, (double) MAX_DIMENSION / Math.max(pageWidth, pageHeight));
        int width = Math.max(1, (int) Math.floor(pageWidth * scale));
        int height = Math.max(1, (int) Math.floor(pageHeight * scale));
        // Flooring and the 1-pixel minimums can still exceed the limit at extreme aspect ratios;
        // in that case the longer side is cut.
        if ((long) width * height > pixelLimit) {
            if (width >= height) width = Math.max(1, (int) (pixelLimit / height));
            else height = Math.max(1, (int) (pixelLimit / width));
        }
        return new Size(width, height, pixelLimit);
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
