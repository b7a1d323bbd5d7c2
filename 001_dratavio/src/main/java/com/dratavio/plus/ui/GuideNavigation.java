/*
 * Page steps clamped to the valid range: next never passes the last page, and previous never drops
 * below 0. For example, next(4, 5) stays 4, and a pageCount of 0 gives 0.
 */
package com.dratavio.plus.ui;

public final class GuideNavigation {
    private GuideNavigation() {}

    public static int next(int current, int pageCount) {
        int last = Math.max(0, pageCount - 1);
        return Math.min(last, current + 1);
    }

    public static int previous(int current) {
        return Math.max(0, current - 1);
    }

    public static int home() {
        return 0;
    }
}
