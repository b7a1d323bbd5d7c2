/*
 * Inserts itself as a window's callback and forwards every call to the callback it replaced. Along
 * the way it reports user input through the interaction runnable and tracks whether a touch or key
 * is currently held. When a back action is supplied, back key events are routed through
 * ExitPolicy.BackKeySequence and consumed here instead of reaching the delegate. detach
 * deactivates the observer and unhooks it only while it is still at the top of the chain, so
 * several observers can be stacked on one window.
 */
package com.dratavio.plus.ui;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Wraps a window callback to report user input and, optionally, to take over the back key. */
final class WindowInputObserver implements Window.Callback {
    private final Window window;
    /**
     * Captured once at construction; everything not intercepted is passed straight through to it.
     */
    private final Window.Callback delegate;
    private final Runnable interaction;
    private final Runnable backAction;
    private final ExitPolicy.BackKeySequence backKeys = new ExitPolicy.BackKeySequence();
    /**
     * Key codes currently pressed, added on ACTION_DOWN and removed on ACTION_UP; repeated downs
     * of one key collapse into a single entry.
     */
    private final Set<Integer> heldKeys = new HashSet<>();
    /**
     * Once false, the observer only forwards: no state tracking, no interaction callbacks and no
     * back handling.
     */
    private boolean active = true;
    private boolean touching;

    private WindowInputObserver(Window window, Runnable interaction, Runnable backAction) {
        this.window = window;
        this.delegate = window.getCallback();
        this.interaction = interaction;
        this.backAction = backAction;
    }

    static WindowInputObserver attach(Window window, Runnable interaction) {
        return attach(window, interaction, null);
    }

    static WindowInputObserver attach(Window window, Runnable interaction, Runnable backAction) {
        // Returns null instead of wrapping a missing callback, so callers must null-check before
        // calling detach.
        if (window == null || window.getCallback() == null) return null;
        WindowInputObserver observer = new WindowInputObserver(window, interaction, backAction);
        window.setCallback(observer);
        return observer;
    }

    boolean isInteracting() {
        return active && (touching || !heldKeys.isEmpty());
    }

    /**
     * Deactivation happens before the chain check, so an observer buried under a newer one still
     * stops reporting and simply forwards until that newer one unhooks it.
     */
    void detach() {
        active = false;
        touching = false;
        backKeys.cancel();
        heldKeys.clear();
        if (window.getCallback() != this) return;
        // Skip already detached observers further down the chain.
        Window.Callback next = delegate;
        // Example: the window holds A, A's delegate is B, B's delegate is C, and B was detached
        // earlier; detaching A restores C instead of B, while an active observer stops the walk
        // and becomes the top callback.
        while (next instanceof WindowInputObserver) {
            WindowInputObserver observer = (WindowInputObserver) next;
            if (observer.active) break;
            next = observer.delegate;
        }
        window.setCallback(next);
    }

    /**
     * Every forwarding method calls this, so the active check lives in one place.
     */
    private void reportInteraction() {
        if (active) interaction.run();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (active) {
            int action = event.getActionMasked();
            // Only the first pointer's down and the gesture's final up or cancel change touching;
            // extra pointers going down or up leave it as it is.
            if (action == MotionEvent.ACTION_DOWN) touching = true;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
            }
            // Reports on every motion event, moves included, so interaction fires continuously
            // during a drag.
            reportInteraction();
        }
        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (active) {
            // Key repeats arrive as further ACTION_DOWN events and are absorbed by the set.
            if (event.getAction() == KeyEvent.ACTION_DOWN) heldKeys.add(event.getKeyCode());
            if (event.getAction() == KeyEvent.ACTION_UP) heldKeys.remove(event.getKeyCode());
            reportInteraction();
            // With a back action set, the back key is always consumed here and never
            // reaches the delegate. Other keys keep their normal delegate behavior.
            if (backAction != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) backKeys.down();
                else if (event.getAction() == KeyEvent.ACTION_UP && backKeys.up(event.isCanceled())) {
                    backAction.run();
                }
                return true;
            }
        }
        return delegate.dispatchKeyEvent(event);
    }

    /**
     * Shortcut, trackball and generic motion events count as interaction but never change what
     * isInteracting reports.
     */
    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) { reportInteraction(); return delegate.dispatchKeyShortcutEvent(event); }
    @Override public boolean dispatchTrackballEvent(MotionEvent event) { reportInteraction(); return delegate.dispatchTrackballEvent(event); }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { reportInteraction(); return delegate.dispatchGenericMotionEvent(event); }
    /**
     * Accessibility population and panel or menu setup are forwarded without counting as user
     * input.
     */
    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return delegate.dispatchPopulateAccessibilityEvent(event); }
    @Override public View onCreatePanelView(int featureId) { return delegate.onCreatePanelView(featureId); }
    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return delegate.onCreatePanelMenu(featureId, menu); }
    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) { return delegate.onPreparePanel(featureId, view, menu); }
    @Override public boolean onMenuOpened(int featureId, Menu menu) { return delegate.onMenuOpened(featureId, menu); }
    /**
     * Selecting a menu item, unlike opening or preparing a menu, counts as interaction.
     */
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { reportInteraction(); return delegate.onMenuItemSelected(featureId, item); }
    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { delegate.onWindowAttributesChanged(attrs); }
    @Override public void onContentChanged() { delegate.onContentChanged(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (active) {
            // A focus change can swallow the matching up events, so held state is reset here to
            // keep isInteracting from staying true.
            touching = false;
            backKeys.cancel();
            heldKeys.clear();
            reportInteraction();
        }
        delegate.onWindowFocusChanged(hasFocus);
    }
    @Override public void onAttachedToWindow() { delegate.onAttachedToWindow(); }
    /**
     * While active, detachment from the window is reported as interaction before the delegate
     * handles it.
     */
    @Override public void onDetachedFromWindow() { reportInteraction(); delegate.onDetachedFromWindow(); }
    @Override public void onPanelClosed(int featureId, Menu menu) { delegate.onPanelClosed(featureId, menu); }
    @Override public boolean onSearchRequested() { return delegate.onSearchRequested(); }
    @Override public boolean onSearchRequested(SearchEvent event) { return delegate.onSearchRequested(event); }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return delegate.onWindowStartingActionMode(callback); }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return delegate.onWindowStartingActionMode(callback, type); }
    @Override public void onActionModeStarted(ActionMode mode) { delegate.onActionModeStarted(mode); }
    @Override public void onActionModeFinished(ActionMode mode) { delegate.onActionModeFinished(mode); }
    @Override public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int device) { delegate.onProvideKeyboardShortcuts(data, menu, device); }
    @Override public void onPointerCaptureChanged(boolean hasCapture) { delegate.onPointerCaptureChanged(hasCapture); }
}
