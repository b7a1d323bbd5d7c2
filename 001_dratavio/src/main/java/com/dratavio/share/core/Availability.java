/*
 * Reduces install facts to one of six results, checked in a fixed order: missing parts, then a
 * different navigation, then update eligibility, then revision. visible is true only for
 * UPDATE_NAVIGATION, UPDATE_PLUS and READY.
 */
package com.dratavio.share.core;

public final class Availability {
    public enum Result { MISSING, OTHER_NAVIGATION, STOCK, UPDATE_NAVIGATION, UPDATE_PLUS, READY }
    /**
     * The five-argument form treats the caller as eligible for updates.
     */
    public static Result check(boolean map, boolean iGO, boolean igoNavigation, int revision, boolean current) {
        return check(map, iGO, igoNavigation, revision, current, true);
    }
    public static Result check(boolean map, boolean iGO, boolean igoNavigation, int revision,
            boolean current, boolean updateEligible) {
        if (!map || !iGO) return Result.MISSING;
        if (!igoNavigation) return Result.OTHER_NAVIGATION;
        if (!updateEligible) return Result.STOCK;
        // For example, revision 2 gives UPDATE_PLUS whatever current is. Revision 1 with current
        // false, or revision 0 or below, falls through to UPDATE_NAVIGATION.
        if (revision > 1) return Result.UPDATE_PLUS;
        if (revision == 1 && current) return Result.READY;
        return Result.UPDATE_NAVIGATION;
    }
    public static boolean visible(Result result) {
        return result != Result.MISSING && result != Result.OTHER_NAVIGATION && result != Result.STOCK;
    }
}
