/*
 * State machine for the retry: enter, a successful external launch, pause (leaving) and resume
 * (returning) make a check possible. beginCheck hands out a generation token; accept stores a
 * result only for the newest token; canRetry needs ABSENT; consumeRetry spends it. Every other
 * transition calls invalidate, which bumps generation, so in-flight checks are rejected.
 */
package com.dratavio.plus;

/** Model of the existing-iGO retry flow. */
public final class ExistingIgoPolicy {
    public enum Result { UNKNOWN, CHECKING, PRESENT, ABSENT, UNREADABLE }

    private boolean active;
    private boolean returned;
    private boolean leftForManager;
    private boolean launched;
    private long generation;
    private Result result = Result.UNKNOWN;

    /**
     * Starting at PRESENT keeps retry unavailable until a check reports ABSENT.
     */
    public void enter() {
        if (active) return;
        active = true;
        returned = false;
        leftForManager = false;
        launched = false;
        invalidate();
        result = Result.PRESENT;
    }

    public void leave() {
        active = false;
        returned = false;
        leftForManager = false;
        launched = false;
        invalidate();
    }

    public void externalLaunchSucceeded() {
        if (!active) return;
        launched = true;
        returned = false;
        leftForManager = false;
        invalidate();
    }

    /**
     * Invalidates even when inactive or not launched.
     */
    public void pause() {
        if (active && launched) leftForManager = true;
        invalidate();
    }

    /** True while the gate is active and a return from the external manager is registered. */
    public boolean resume() {
        if (active && launched && leftForManager) {
            returned = true;
            leftForManager = false;
            launched = false;
        }
        invalidate();
        return active && returned;
    }

    public long beginCheck() {
        // -1 never equals generation, which only increases from zero, so accept rejects it.
        if (!active || !returned) return -1;
        result = Result.CHECKING;
        return ++generation;
    }

    public boolean accept(long check, Result checked) {
        if (!active || !returned || check != generation || result != Result.CHECKING) {
            return false;
        }
        // Anything other than ABSENT or PRESENT, including CHECKING, is stored as UNREADABLE.
        result = checked == Result.ABSENT || checked == Result.PRESENT
                ? checked : Result.UNREADABLE;
        return true;
    }

    public boolean canRetry(boolean busy) {
        return active && returned && !busy && result == Result.ABSENT;
    }

    /** Consumes only a currently valid return-from-manager confirmation. */
    public boolean consumeRetry(boolean busy) {
        if (!canRetry(busy)) return false;
        invalidate();
        return true;
    }

    public Result result() {
        return result;
    }

    private void invalidate() {
        generation++;
        result = Result.UNKNOWN;
    }
}
