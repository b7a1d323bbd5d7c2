/*
 * Decides whether extracted links and page sizes are consistent enough to use. Every page size
 * must be positive and finite, and every link must lie inside its page. At least one internal link
 * must jump to a different page.
 */
package com.dratavio.plus.ui;

import com.dratavio.plus.core.GuideLinks;

import java.util.List;

public final class GuideDocumentValidation {
    private GuideDocumentValidation() {}

    public static boolean usable(List<GuideLinks.Link> links, float[] pageWidths, float[] pageHeights) {
        if (links == null || links.isEmpty() || pageWidths == null
                || pageHeights == null || pageWidths.length == 0
                || pageWidths.length != pageHeights.length) return false;
        for (int page = 0; page < pageWidths.length; page++) {
            if (!finite(pageWidths[page]) || !finite(pageHeights[page])
                    || pageWidths[page] <= 0f || pageHeights[page] <= 0f) return false;
        }
        boolean crossPage = false;
        for (GuideLinks.Link link : links) {
            // Edges may overhang the page by up to 1.5 points. A single malformed link, including
            // null, fails the whole list rather than being skipped.
            if (link == null || link.page < 0 || link.page >= pageWidths.length
                    || !finite(link.x0) || !finite(link.y0) || !finite(link.x1) || !finite(link.y1)
                    || link.x0 < -1.5f || link.y0 < -1.5f || link.x1 <= link.x0 || link.y1 <= link.y0
                    || link.x1 > pageWidths[link.page] + 1.5f
                    || link.y1 > pageHeights[link.page] + 1.5f) return false;
            // External and anchor links are exempt from the target-range check and never count
            // toward crossPage.
            if (link.anchor != null || link.url != null) continue;
            if (link.target < 0 || link.target >= pageWidths.length) return false;
            crossPage |= link.target != link.page;
        }
        // A list with only same-page or external links returns false; for example, a single link
        // on page 2 that targets page 2.
        return crossPage;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
