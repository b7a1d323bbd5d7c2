/*
 * Turns a snapshot of installer and screen state into decisions about which actions and prompts
 * the UI may offer, and adds helpers for action ordering, progress percentage and a timed colour
 * pulse. Callers build an Input, pass it to evaluate, and feed the resulting Decision to
 * actionAllowed or promptAllowed. hintEligible and promptPriority then pick which allowed action
 * to highlight. PulseSchedule is the only stateful part and holds no clock, so the caller supplies
 * the time on every poll.
 */
package com.dratavio.plus.ui;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Presentation-only policy with no request construction, persistence or
 * native execution.
 */
public final class UiPolicy {
    public static final long FIRST_PULSE_MS = 3_000L;
    public static final long REPEAT_PULSE_MS = 5_000L;
    public static final long PULSE_DURATION_MS = 2_400L;
    public static final int PULSE_BLUE = 0xFF0B3864;
    public static final int PULSE_LIGHT_BLUE = 0xFF287AB3;
    public static final int STATUS_SUCCESS = 0;

    private UiPolicy() { }

    /**
     * Screen, phase and installer state are trimmed and upper-cased on construction, with null
     * becoming "", so the comparisons in evaluate ignore case and surrounding spaces; error only
     * has null replaced.
     */
    public static final class Input {
        public final String screen;
        public final String phase;
        public final String error;
        public final boolean busy;
        public final boolean serviceRequested;
        public final boolean workerRunning;
        public final boolean matchingInstaller;
        public final String installerState;
        public final boolean canRetryCurrent;
        public final int installerStatus;

        public Input(String screen, String phase, String error, boolean busy,
                     boolean serviceRequested, boolean workerRunning,
                     boolean matchingInstaller, String installerState,
                     boolean canRetryCurrent, int installerStatus) {
            this.screen = normalize(screen);
            this.phase = normalize(phase);
            this.error = error == null ? "" : error;
            this.busy = busy;
            this.serviceRequested = serviceRequested;
            this.workerRunning = workerRunning;
            this.matchingInstaller = matchingInstaller;
            this.installerState = normalize(installerState);
            this.canRetryCurrent = canRetryCurrent;
            this.installerStatus = installerStatus;
        }
    }

    public static final class Decision {
        public final boolean workInProgress;
        public final boolean retryAllowed;
        public final boolean canPromptInstall;

        private Decision(boolean workInProgress, boolean retryAllowed,
                         boolean canPromptInstall) {
            this.workInProgress = workInProgress;
            this.retryAllowed = retryAllowed;
            this.canPromptInstall = canPromptInstall;
        }
    }

    /**
     * Checks in order of precedence. Work in progress, or a completed screen or phase, blocks
     * everything; otherwise a READY or USER_ACTION installer allows an install prompt; otherwise
     * retry is decided. Installer state counts only when matchingInstaller is set and is treated
     * as "" otherwise.
     */
    public static Decision evaluate(Input input) {
        if (input == null) throw new IllegalArgumentException("input is required");
        String installer = input.matchingInstaller ? input.installerState : "";
        boolean progress = input.busy || input.serviceRequested || input.workerRunning
                || matchesAny(installer, "VERIFYING", "STAGING", "AWAITING_RESULT");
        boolean complete = matchesAny(input.screen, "COMPLETE", "COMPLETED", "DONE", "SUCCEEDED")
                || matchesAny(input.phase, "COMPLETE", "COMPLETED", "DONE", "SUCCEEDED");
        // A completed flow reports no progress yet still allows neither retry nor an install
        // prompt.
        if (progress || complete) return new Decision(progress, false, false);
        if (matchesAny(installer, "READY", "USER_ACTION")) {
            return new Decision(false, false, true);
        }
        // A FAILED installer allows retry only when the current attempt can be retried and its
        // status is not success. Any other installer state allows retry on RECOVERY_REQUIRED, a
        // BLOCKED screen or an ERROR phase.
        boolean retry = "FAILED".equals(installer)
                ? input.canRetryCurrent && input.installerStatus != STATUS_SUCCESS
                : "RECOVERY_REQUIRED".equals(installer) || "BLOCKED".equals(input.screen)
                || "ERROR".equals(input.phase);
        return new Decision(false, retry, false);
    }

    /**
     * Nothing is allowed while work is in progress. recover_install needs retry or an install
     * prompt, check and retry_install need retry, and every other action, including unknown names,
     * is allowed.
     */
    public static boolean actionAllowed(Decision decision, String action) {
        if (decision == null) throw new IllegalArgumentException("decision is required");
        if (decision.workInProgress) return false;
        if ("recover_install".equals(action)) {
            return decision.retryAllowed || decision.canPromptInstall;
        }
        if ("check".equals(action) || "retry_install".equals(action)) {
            return decision.retryAllowed;
        }
        return true;
    }

    /** While work is in progress, only resuming a requested or running worker from the start screen may prompt. */
    public static boolean promptAllowed(Input input, Decision decision, String action) {
        // Outside work in progress this gives the same answer as actionAllowed.
        if (!decision.workInProgress) return actionAllowed(decision, action);
        return "START".equals(input.screen) && "resume".equals(action)
                && !input.busy && (input.serviceRequested || input.workerRunning);
    }

    /** Support, close and guide actions never open the code entry prompt. */
    public static boolean codeEntryPromptAllowed(String action) {
        return !"contact_support".equals(action) && !"close".equals(action)
                && !"open_guide".equals(action);
    }

    /**
     * All conditions must hold, and a hint already shown is ruled out.
     */
    public static boolean hintEligible(boolean actionAllowed,
                                       boolean foreground,
                                       boolean attached,
                                       boolean clean,
                                       boolean alreadyShown,
                                       boolean priorityMatchesAction) {
        return actionAllowed && foreground && attached && clean && !alreadyShown
                && priorityMatchesAction;
    }

    /**
     * Lower numbers mean higher priority: the index in order, plus 100 when not secondary, so
     * every secondary action outranks every primary one. For example check is 9 as secondary and
     * 109 otherwise; unknown actions get Integer.MAX_VALUE and sort last.
     */
    public static int promptPriority(String action, boolean secondary) {
        String[] order = {
                "resume", "activate", "install_allow",
                "give_permission", "allow", "install", "confirm",
                "recover_install", "retry_install", "check",
                "purchase_buy", "purchase_reopen", "purchase_create",
                "purchase_request", "purchase_notify", "purchase_reserve",
                "open_folder", "open_guide", "play", "contact_support", "close"
        };
        for (int i = 0; i < order.length; i++) {
            if (order[i].equals(action)) return i + (secondary ? 0 : 100);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns 100 only when complete, 99 when current reaches or passes total while incomplete,
     * and -1 for a negative current or a non-positive total. BigInteger keeps current*100 from
     * overflowing long; for example 50 of 200 gives 25, rounding down.
     */
    public static int percent(long current, long total, boolean complete) {
        if (complete) return 100;
        if (current < 0 || total <= 0) return -1;
        if (current >= total) return 99;
        return BigInteger.valueOf(current)
                .multiply(BigInteger.valueOf(100L))
                .divide(BigInteger.valueOf(total))
                .intValue();
    }

    /**
     * The fraction is clamped to 0..1, with NaN treated as 0. The cosine makes two full cycles
     * across that range, so 0, 0.5 and 1 give PULSE_BLUE while 0.25 and 0.75 give
     * PULSE_LIGHT_BLUE.
     */
    public static int pulseColor(float fraction) {
        double clamped = Float.isNaN(fraction) ? 0D : Math.max(0D, Math.min(1D, fraction));
        double phase = (1D - Math.cos(clamped * 4D * Math.PI)) / 2D;
        int result = 0xFF000000;
        // Interpolates red, green and blue separately by shifting each channel out of both
        // colours, then ORs the result back in over the opaque alpha.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int blue = (PULSE_BLUE >>> shift) & 0xFF;
            int lightBlue = (PULSE_LIGHT_BLUE >>> shift) & 0xFF;
            result |= (int) Math.round(blue + (lightBlue - blue) * phase) << shift;
        }
        return result;
    }

    /** Pure pulse scheduler. */
    public static final class PulseSchedule {
        /**
         * lastAt is the most recent poll time and is used to detect a clock going backwards;
         * nextAt is when the next pulse is due; emitted counts pulses since reset.
         */
        private long lastAt;
        private long nextAt;
        private int emitted;
        private boolean active;

        /**
         * The first pulse falls FIRST_PULSE_MS after start: after reset(1000), poll(4000) returns
         * 1 and schedules the next pulse for 9000.
         */
        public void reset(long start) {
            lastAt = start;
            nextAt = plus(start, FIRST_PULSE_MS);
            emitted = 0;
            active = true;
        }

        public void cancel() {
            active = false;
        }

        /**
         * Returns the running pulse count when a pulse is due and 0 otherwise. Detachment,
         * background, or a time before the last poll cancels the schedule, which stays inactive
         * until reset.
         */
        public int poll(long now, boolean attached, boolean foreground) {
            if (!active) return 0;
            if (!attached || !foreground || now < lastAt) {
                cancel();
                return 0;
            }
            lastAt = now;
            if (now < nextAt) return 0;
            // Saturates at Integer.MAX_VALUE instead of wrapping negative.
            if (emitted < Integer.MAX_VALUE) emitted++;
            nextAt = plus(now, REPEAT_PULSE_MS);
            // At Long.MAX_VALUE nextAt can no longer move forward, so the schedule stops rather
            // than firing on every later poll.
            if (now == Long.MAX_VALUE) active = false;
            return emitted;
        }

        /**
         * Saturating add: a sum that would pass Long.MAX_VALUE yields Long.MAX_VALUE.
         */
        private static long plus(long base, long delta) {
            return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
        }
    }

    /**
     * Calls equals on each expected value, so a null actual simply doesn't match.
     */
    private static boolean matchesAny(String actual, String... expected) {
        for (String item : expected) if (item.equals(actual)) return true;
        return false;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
