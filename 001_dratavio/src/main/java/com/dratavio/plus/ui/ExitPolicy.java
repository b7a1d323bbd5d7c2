/*
 * Decides whether leaving a screen needs confirmation and whether leaving closes the task. It also
 * tracks one-shot confirmation answers and back-key press pairs.
 */
package com.dratavio.plus.ui;

public final class ExitPolicy {
    private ExitPolicy() {}

    public enum Action { BACK, CLOSE }

    public static final class Confirmation {
        public final Action action;
        private boolean resolved;

        public Confirmation(Action action) {
            if (action == null) throw new IllegalArgumentException("action required");
            this.action = action;
        }

        /**
         * Only the first resolution counts: after yes or cancel, every later yes call returns
         * false.
         */
        public boolean yes() {
            if (resolved) return false;
            resolved = true;
            return true;
        }

        public void cancel() { resolved = true; }
    }

    public static boolean requiresConfirmation(UiPolicy.Input state) {
        if (state == null) throw new IllegalArgumentException("fresh input required");
        if (state.workerRunning) return true;
        if (state.serviceRequested && "INSTALLATION".equals(state.screen)) return true;
        // The three installer states count only when the installer matches.
        return state.matchingInstaller && (
                "VERIFYING".equals(state.installerState)
                        || "STAGING".equals(state.installerState)
                        || "AWAITING_RESULT".equals(state.installerState)
        );
    }

    public static boolean closesTask(Action action, String screen) {
        // Back on the START screen closes the task, just as Close does anywhere.
        return action == Action.CLOSE || "START".equals(screen);
    }

    public static final class BackKeySequence {
        private boolean pressed;

        public void down() { pressed = true; }

        public boolean up(boolean cancelled) {
            // An up with no preceding down, or a cancelled one, is ignored; either way the press
            // is cleared.
            boolean accepted = pressed && !cancelled;
            pressed = false;
            return accepted;
        }

        public void cancel() { pressed = false; }
    }
}
