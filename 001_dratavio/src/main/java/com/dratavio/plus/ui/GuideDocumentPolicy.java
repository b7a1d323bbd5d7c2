/*
 * Recognizes one fixed guide layout from its extracted links, so the UI can decide whether to use
 * the document's own contents page and how tall a footer band to treat as navigation.
 * supportsNativeContents requires a 41-page document whose page 0 has internal links to every page
 * in CONTENT_TARGETS. usesNativeContents adds a gate: either a saved flag or a schema anchor on
 * page 0. footerHeight tries three footer layouts page by page through matchesPage, which compares
 * each low link's rectangle to expected coordinates within TOLERANCE. boundedFooterHeight then
 * accepts that height only for a matching page width and enough page height.
 */
package com.dratavio.plus.ui;

import com.dratavio.plus.core.GuideLinks;

import java.util.List;

public final class GuideDocumentPolicy {
    /**
     * Allowed error in points for each rectangle edge, so an edge at 12.9 matches an expected 12
     * but 13.6 does not.
     */
    private static final float TOLERANCE = 1.5f;
    /**
     * Each of these pages must be the target of at least one internal link on page 0. Order does
     * not matter because each target is searched for independently.
     */
    private static final int[] CONTENT_TARGETS = {32, 1, 9, 15, 21, 27};

    private GuideDocumentPolicy() {}

    public static boolean supportsNativeContents(List<GuideLinks.Link> links, int pageCount) {
        if (pageCount != 41 || links == null) return false;
        for (int target : CONTENT_TARGETS) {
            boolean found = false;
            for (GuideLinks.Link link : links) {
                // A link counts only if it is an internal page jump, with no url and no anchor,
                // and has positive width and height. A zero-size rectangle never satisfies a
                // target.
                if (link != null && link.page == 0 && link.target == target && link.url == null
                        && link.anchor == null && link.x1 > link.x0 && link.y1 > link.y0) {
                    found = true;
                    break;
                }
            }
            // One missing target is enough to reject the document.
            if (!found) return false;
        }
        return true;
    }

    public static boolean usesNativeContents(boolean savedContents, List<GuideLinks.Link> links, int pageCount) {
        boolean schema = false;
        if (links != null) {
            for (GuideLinks.Link link : links) {
                // The |= keeps scanning every link, and one match on page 0 is enough. Null
                // entries are skipped by the short-circuit before any field is read.
                schema |= link != null && link.page == 0 && "guide_schema_v2".equals(link.anchor);
            }
        }
        // Neither trigger is sufficient on its own. The page-0 contents links must also be
        // present, so a saved flag alone still returns false for a document that lacks them.
        return (savedContents || schema) && supportsNativeContents(links, pageCount);
    }

    public static float footerHeight(List<GuideLinks.Link> links, int pageCount) {
        // Null links, or a page count outside 2..512, yields 0. This also keeps the page-by-page
        // scan bounded.
        if (links == null || pageCount < 2 || pageCount > 512) return 0;
        // Variants are tried in the order 0, 1, 2, and the first one that every page satisfies
        // wins. Variant 0 returns 125 and the others return 60, the same y thresholds matchesPage
        // uses for each.
        for (int variant = 0; variant < 3; variant++) {
            boolean matches = true;
            // The loop stops at the first page that fails, because matches is part of its
            // condition.
            for (int page = 0; page < pageCount && matches; page++) {
                matches = matchesPage(links, page, pageCount, variant);
            }
            if (matches) return variant == 0 ? 125 : 60;
        }
        return 0;
    }

    /**
     * The footerHeight parameter holds a result of the footerHeight method. Exact float comparison
     * works because that method returns only these literal values. The page width must be within
     * 1.5 of 450, and the page height must exceed footerHeight + 120; for example, a footer height
     * of 60 with page height 180 returns 0, while page height 181 returns 60.
     */
    public static float boundedFooterHeight(float footerHeight, float pageWidth, float pageHeight) {
        return (footerHeight == 125 || footerHeight == 60)
                && near(pageWidth, 450) && finite(pageHeight) && pageHeight > footerHeight + 120
                ? footerHeight : 0;
    }

    /**
     * Each flag starts true when the page cannot need that button. Page 0 has no previous; the
     * last page has no next, except in variant 2, whose last page must link forward to page 0;
     * only page 0 in variant 2 is excused from contents. Every footer link on the page must match
     * an expected button, or the page fails.
     */
    private static boolean matchesPage(List<GuideLinks.Link> links, int page, int pageCount, int variant) {
        boolean previous = page == 0;
        boolean next = page == pageCount - 1 && variant != 2;
        boolean contents = variant == 2 && page == 0;
        float threshold = variant == 0 ? 125 : 60;
        for (GuideLinks.Link link : links) {
            if (link == null || link.page != page || link.anchor != null) continue;
            // Any non-finite coordinate rejects the page, even on a link outside the footer band,
            // because this check runs before the threshold skip.
            if (!finite(link.x0) || !finite(link.x1) || !finite(link.y0) || !finite(link.y1)) return false;
            // Links starting at or below the threshold in y lie outside the footer and are
            // ignored. In variant 1, a link with y0 = 60 is skipped, while y0 = 59 is checked.
            if (link.y0 >= threshold) continue;
            // Variant 0 tolerates one specific external link in the left footer corner. Any other
            // external URL inside the band rejects the page.
            if (variant == 0 && "https://wa.me/10000000000".equals(link.url)
                    && rectangle(link, 12, 4, 130, 50)) continue;
            if (link.url != null) return false;
            if (variant == 0) {
                // Duplicate matching buttons are accepted, since setting a flag to true again
                // changes nothing.
                if (page > 0 && link.target == page - 1 && rectangle(link, 12, 61, 152, 125)) previous = true;
                else if (page + 1 < pageCount && link.target == page + 1
                        && rectangle(link, 298, 61, 438, 125)) next = true;
                else if (link.target == 0 && rectangle(link, 157, 61, 293, 125)) contents = true;
                else return false;
            } else if (variant == 1) {
                if (page > 0 && link.target == page - 1 && rectangle(link, 16, 14, 150, 56)) previous = true;
                else if (page + 1 < pageCount && link.target == page + 1
                        && rectangle(link, 300, 14, 434, 56)) next = true;
                else if (link.target == 0 && rectangle(link, 160, 28, 290, 52)) contents = true;
                else return false;
            } else {
                // Previous and next share these vertical bounds; only their x ranges differ.
                float x0 = 16.5f;
                float y0 = 14.25f;
                float x1 = 148.5f;
                float y1 = 57.75f;
                // The target here is always page + 1, or page 0 on the last page. For example,
                // page 40 of 41 needs a link to page 0 in the right-hand rectangle. A target-0
                // link in that rectangle is taken as next before the contents test runs.
                if (page > 0 && link.target == page - 1 && rectangle(link, x0, y0, x1, y1)) previous = true;
                else if (link.target == (page + 1 < pageCount ? page + 1 : 0)
                        && rectangle(link, 301.5f, y0, 433.5f, y1)) next = true;
                else if (link.target == 0 && rectangle(link, 179.25f, 33.75f, 270.75f, 54.75f)) contents = true;
                else return false;
            }
        }
        // All three buttons must be present, or pre-excused, for the page to match.
        return previous && next && contents;
    }

    private static boolean rectangle(GuideLinks.Link link, float x0, float y0, float x1, float y1) {
        // All four edges must each be within TOLERANCE of the expected values.
        return near(link.x0, x0) && near(link.y0, y0)
                && near(link.x1, x1) && near(link.y1, y1);
    }

    private static boolean near(float value, float expected) {
        // NaN or infinite coordinates are never near any value.
        return finite(value) && Math.abs(value - expected) <= TOLERANCE;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
