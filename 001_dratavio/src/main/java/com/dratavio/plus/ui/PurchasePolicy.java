/*
 * Holds stateless rules for a purchase panel: format checks for request identifiers and checkout
 * URLs, building the checkout URL, predicates for notify, reserve, purchase and reserved checkout,
 * flags for the code-entry row, and a pulsing hint colour. The predicates share one private
 * ready() test. It requires status CODE and no busy, pending, token or block condition, and each
 * predicate then adds its own request conditions. A request counts as placed when it has a
 * positive expiry and a valid identifier. It counts as absent when the expiry is 0 and the
 * identifier is null or blank.
 */
package com.dratavio.plus.ui;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contract for the local purchase panel.
 */
public final class PurchasePolicy {
    /**
     * Accepts 16 to 128 characters of ASCII letters, digits, underscore or hyphen; matches()
     * requires the whole string to fit.
     */
    private static final Pattern REQUEST_ID = Pattern.compile(
            "[A-Za-z0-9_-]{16,128}");
    /**
     * Group 1 is the request number with no leading zero; the optional language segment is limited
     * to ru/ or uk/.
     */
    private static final Pattern CHECKOUT = Pattern.compile(
            "https://shop\\.example/(?:ru/|uk/)?\\?dlx_pay=1"
                    + "&dlx_req=([1-9][0-9]*)");

    public static final class CodeActions {
        public final boolean showBuy;
        public final boolean buyPrimary;
        public final boolean showNumber;
        public final boolean showNotify;
        public final boolean showRetry;
        /** Make code entry the primary row. */
        public final boolean prioritizeCodeEntry;
        public final boolean compact;
        /** Whether an empty code should be prompted for automatically. */
        public final boolean promptEmptyCode;

        /**
         * compact is always false, and showBuy and buyPrimary are always true whatever the input;
         * showNumber receives the ready-code availability from codeActions.
         */
        private CodeActions(boolean accessPanelVisible, boolean showNumber,
                boolean readyAvailable, boolean readyBusy,
                boolean reservedMode, boolean horizontal,
                String status, boolean compactAvailable,
                boolean sessionAutomationBlocked) {
            // Code entry leads when the access panel is visible, in reserved mode, or in a
            // horizontal layout unless session automation is blocked. For example, horizontal with
            // no block gives true, but promptEmptyCode stays false because horizontal is set.
            boolean prioritize = accessPanelVisible || reservedMode
                    || (horizontal && !sessionAutomationBlocked);
            this.showBuy = true;
            this.buyPrimary = true;
            this.showNumber = showNumber;
            this.showNotify = showNumber;
            this.showRetry = readyAvailable && readyBusy;
            this.compact = false;
            // When a number is shown, the lowercase statuses accepted and unknown also make code
            // entry lead.
            if (showNumber && ("accepted".equals(status) || "unknown".equals(status))) {
                prioritize = true;
            }
            this.prioritizeCodeEntry = prioritize;
            this.promptEmptyCode = prioritize && !horizontal && !reservedMode;
        }
    }

    private PurchasePolicy() { }

    /** Returns the allowed checkout URL for a request number. */
    public static String checkoutUrl(String language, long requestNumber) {
        // Zero and negative numbers are rejected, in line with isAllowedCheckoutUrl accepting only
        // positive numbers, so every URL built here passes that check.
        if (requestNumber <= 0L) {
            throw new IllegalArgumentException("Positive request number required");
        }
        String normalised = normalizeLanguage(language);
        // Only ru and uk get their own path; pl, en and anything else use the root. For example,
        // "uk_UA" normalises to "uk" and yields the /uk/ path.
        String path = normalised.equals("ru")
                ? "/ru/"
                : normalised.equals("uk") ? "/uk/" : "/";
        return "https://shop.example" + path
                + "?dlx_pay=1&dlx_req=" + requestNumber;
    }

    /** Strict allowlist check for checkout URLs. */
    public static boolean isAllowedCheckoutUrl(String url) {
        if (url == null) return false;
        Matcher matcher = CHECKOUT.matcher(url);
        if (!matcher.matches()) return false;
        try {
            // A number that fits the pattern but exceeds the long range, such as twenty nines,
            // throws NumberFormatException and is rejected.
            return Long.parseLong(matcher.group(1)) > 0L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static boolean validRequestId(String requestId) {
        return requestId != null
                && REQUEST_ID.matcher(requestId).matches();
    }

    public static boolean mayNotify(String status,
            boolean readyCodeAvailable, boolean ready, boolean signedIn,
            boolean busy, boolean pendingReservation,
            boolean tokenUnavailable, boolean purchaseBlocked,
            long requestExpiresAt, String requestId,
            boolean noMatchAnnounced) {
        // Notification needs the no-match announcement, a ready panel and a placed request.
        return noMatchAnnounced && ready(status, readyCodeAvailable, ready,
                signedIn, busy, pendingReservation, tokenUnavailable,
                purchaseBlocked)
                && requestExpiresAt > 0L
                && validRequestId(requestId);
    }

    /** A fresh reservation needs a ready panel without a request. */
    public static boolean mayReserve(String status,
            boolean readyCodeAvailable, boolean ready, boolean signedIn,
            boolean busy, boolean pendingReservation,
            boolean tokenUnavailable, boolean purchaseBlocked,
            long requestExpiresAt, String requestId, boolean blocked) {
        // The blank check uses trim, so an identifier made only of spaces counts as no request.
        return ready(status, readyCodeAvailable, ready, signedIn, busy,
                pendingReservation, tokenUnavailable, purchaseBlocked)
                && requestExpiresAt == 0L
                && (requestId == null || requestId.trim().isEmpty())
                && !blocked;
    }

    public static boolean mayReserveForPurchase(String status,
            boolean readyCodeAvailable, boolean ready, boolean signedIn,
            boolean busy, boolean pendingReservation,
            boolean tokenUnavailable, boolean purchaseBlocked,
            long requestExpiresAt, String requestId,
            boolean blocked, boolean purchaseRequested) {
        // A purchase request lifts the blocked flag: blocked true with purchaseRequested true
        // passes false to mayReserve.
        return mayReserve(status, readyCodeAvailable, ready, signedIn, busy,
                pendingReservation, tokenUnavailable, purchaseBlocked,
                requestExpiresAt, requestId, blocked && !purchaseRequested);
    }

    public static boolean mayPurchase(String status,
            boolean readyCodeAvailable, boolean ready, boolean signedIn,
            boolean busy, boolean pendingReservation,
            boolean tokenUnavailable, boolean purchaseBlocked,
            long requestExpiresAt, String requestId,
            boolean purchaseRequested) {
        // Requires a ready panel and a placed request.
        return ready(status, readyCodeAvailable, ready, signedIn, busy,
                pendingReservation, tokenUnavailable, purchaseBlocked)
                && requestExpiresAt > 0L
                && validRequestId(requestId);
    }

    /**
     * Checkout completion is tracked only while the panel is CHECKING, the
     * component is alive and the block has not been detached.
     */
    public static boolean checkoutCompletionActive(String status,
            boolean componentLive, boolean blockDetached) {
        // Status is compared case-sensitively, so "checking" does not count.
        return "CHECKING".equals(status) && componentLive && !blockDetached;
    }

    /** The stored identifier remains valid only for the same placed request. */
    public static boolean mayOpenReservedCheckout(
            boolean reservedMode, boolean ready, boolean online,
            boolean signedIn, String readyRequestId,
            long readyRequestExpiresAt, String reservedId,
            long reservedRequestExpiresAt) {
        // validRequestId runs before equals, so readyRequestId is non-null at that point, and a
        // null reservedId simply fails equals. Both expiry times must match exactly, which ties
        // the stored identifier to the same request.
        return reservedMode && ready && online && signedIn
                && readyRequestExpiresAt > 0L
                && readyRequestExpiresAt == reservedRequestExpiresAt
                && validRequestId(readyRequestId)
                && readyRequestId.equals(reservedId);
    }

    public static CodeActions codeActions(boolean accessPanelVisible,
            boolean readyCodeAvailable, boolean readyAvailable,
            boolean readyBusy, boolean reservedMode) {
        // Sets horizontal and compact to false and status to empty, so the accepted/unknown rule
        // in CodeActions never applies through this overload.
        return codeActions(accessPanelVisible, readyCodeAvailable,
                readyAvailable, readyBusy, reservedMode, false, "", false);
    }

    public static CodeActions codeActions(boolean accessPanelVisible,
            boolean readyCodeAvailable, boolean readyAvailable,
            boolean readyBusy, boolean reservedMode, boolean horizontal,
            String status, boolean compactAvailable) {
        // Passes sessionAutomationBlocked as false, so a horizontal layout always makes code entry
        // lead through this overload.
        return codeActions(accessPanelVisible, readyCodeAvailable,
                readyAvailable, readyBusy, reservedMode, horizontal,
                status, compactAvailable, false);
    }

    public static CodeActions codeActions(boolean accessPanelVisible,
            boolean readyCodeAvailable, boolean readyAvailable,
            boolean readyBusy, boolean reservedMode, boolean horizontal,
            String status, boolean compactAvailable,
            boolean sessionAutomationBlocked) {
        return new CodeActions(accessPanelVisible, readyCodeAvailable,
                readyAvailable, readyBusy, reservedMode, horizontal,
                status, compactAvailable, sessionAutomationBlocked);
    }

    /**
     * Grey that pulses twice as the phase goes from 0 to 1.
     */
    public static int codeHintColor(float phase) {
        // NaN maps to 0, and the phase is clamped to 0..1 before use.
        double clamped = Float.isNaN(phase) ? 0D
                : Math.max(0D, Math.min(1D, phase));
        // mix is a raised cosine over two cycles: it is 0 at phases 0, 0.5 and 1, and 1 at 0.25
        // and 0.75.
        double mix = (1D - Math.cos(2D * Math.PI * clamped * 2D)) / 2D;
        // Grey runs from 67 to 117; at phase 0.25 mix is 1, which gives 117 and the opaque colour
        // 0xFF757575.
        int grey = (int) Math.round(67D + mix * 50D);
        return 0xff000000 | (grey << 16) | (grey << 8) | grey;
    }

    private static boolean ready(String status,
            boolean readyCodeAvailable, boolean ready, boolean signedIn,
            boolean busy, boolean pendingReservation,
            boolean tokenUnavailable, boolean purchaseBlocked) {
        // Status must be exactly "CODE", compared case-sensitively.
        return "CODE".equals(status) && readyCodeAvailable && ready
                && signedIn && !busy && !pendingReservation
                && !tokenUnavailable && !purchaseBlocked;
    }

    /** Safe normalization for the website's supported purchase locales. */
    public static String normalizeLanguage(String language) {
        // Underscores become hyphens and the region part is dropped, so " RU_ru " becomes "ru";
        // null or unsupported codes such as "de" give "en".
        String normalised = language == null ? ""
                : language.trim().replace('_', '-')
                        .toLowerCase(Locale.ROOT);
        int separator = normalised.indexOf('-');
        if (separator >= 0) normalised = normalised.substring(0, separator);
        if ("ru".equals(normalised) || "uk".equals(normalised)
                || "pl".equals(normalised)) return normalised;
        return "en";
    }
}
