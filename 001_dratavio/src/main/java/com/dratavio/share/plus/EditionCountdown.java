/*
 * Holds one deadline and a terminal flag. arm sets the deadline to now plus 15 s exactly once,
 * seconds shows what is left, due reports expiry, and decide or cancel end the countdown.
 */
package com.dratavio.share.plus;

/**
 * Fifteen-second countdown for the edition prompt.
 *
 * <p>It is armed once and reaches exactly one terminal transition: the user's
 * choice or the countdown.</p>
 */
final class EditionCountdown {
    static final long DURATION_MS = 15_000;

    private long deadline = -1;
    private boolean terminal;

    boolean arm(long now) {
        // Rejects re-arming, negative clocks and times whose sum would overflow.
        if (terminal || deadline >= 0 || now < 0 || now > Long.MAX_VALUE - DURATION_MS) return false;
        deadline = now + DURATION_MS;
        return true;
    }

    boolean started() {
        return deadline >= 0;
    }

    int seconds(long now) {
        if (deadline < 0) return 15;
        // Rounds up. With 14001 ms left it shows 15, with 1 ms it shows 1, and past the deadline
        // it shows 0.
        return (int) Math.max(0, Math.min(15, (deadline - now + 999) / 1000));
    }

    boolean due(long now) {
        return !terminal && deadline >= 0 && now >= deadline;
    }

    /** Claims the one terminal transition. */
    boolean decide() {
        if (terminal) return false;
        terminal = true;
        return true;
    }

    void cancel() {
        terminal = true;
    }
}
