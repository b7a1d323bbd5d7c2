/*
 * Tracks the one current screen and derives from it which controls appear or are enabled. back
 * always returns to START.
 */
package com.dratavio.plus.core;

/** Screen model in which exactly one screen is visible at a time. */
public final class ScreenFlow {
    public enum Screen { START, PERMISSION, INSTALL_PERMISSION, CHECKING, BLOCKED, CODE, INSTALLATION, COMPLETE }
    private Screen current = Screen.START;
    public Screen current(){ return current; }
    public void show(Screen screen){ current = screen; }
    public void back(){ current = Screen.START; }
    public boolean languageVisible(){ return current == Screen.START; }
    public boolean retryEnabled(boolean checking){ return current == Screen.BLOCKED && !checking; }
    /**
     * Activation requires the CODE screen, not busy, and code, legal and ready all true.
     */
    public boolean activationEnabled(boolean busy, boolean code, boolean legal, boolean ready){
        return current == Screen.CODE && !busy && code && legal && ready;
    }
}
