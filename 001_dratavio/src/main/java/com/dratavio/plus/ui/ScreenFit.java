/*
 * Shrinks the LinearLayout inside a ScrollView so its content fits the visible height, scaling it
 * down to no less than 70% from its top centre. apply adds the listener to the body and its scroll
 * view once, then fit runs again on every layout change of either. fit does nothing while the
 * keyboard is showing.
 */
package com.dratavio.plus.ui;

import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.WeakHashMap;

final class ScreenFit {
    /**
     * Content taller than 1/0.7 of the viewport stays at 70% and scrolls for the rest.
     */
    private static final float SMALLEST = 0.70f;
    /**
     * Weak keys let discarded bodies be garbage-collected; the map only records which bodies
     * already have listeners.
     */
    private static final WeakHashMap<LinearLayout, Boolean> WATCHED = new WeakHashMap<>();

    private ScreenFit() { }

    static void apply(LinearLayout body) {
        ViewParent parent = body.getParent();
        if (!(parent instanceof ScrollView)) return;
        final ScrollView scroll = (ScrollView) parent;

        // put returns null only the first time for a body, so calling apply again never adds
        // duplicate listeners.
        if (WATCHED.put(body, Boolean.TRUE) == null) {
            View.OnLayoutChangeListener changed = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit(scroll, body);
            body.addOnLayoutChangeListener(changed);
            scroll.addOnLayoutChangeListener(changed);
        }
        fit(scroll, body);
    }

    private static boolean keyboardOpen(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    private static void fit(ScrollView scroll, LinearLayout body) {
        int viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        int content = body.getHeight();
        // A zero height means no layout has happened yet, so fit runs again from the listener
        // later.
        if (viewport <= 0 || content <= 0 || keyboardOpen(scroll)) return;

        // getHeight is the unscaled layout height; e.g. viewport 1000 and content 1250 give 0.8,
        // while content 2000 gives 0.5, which is raised to 0.7.
        float factor = content > viewport ? Math.max(SMALLEST, viewport / (float) content) : 1f;
        body.setPivotX(body.getWidth() / 2f);
        body.setPivotY(0f);
        // Changes of 0.004 or less are ignored so rounding noise does not keep rescaling the view.
        if (Math.abs(body.getScaleX() - factor) > 0.004f) {
            body.setScaleX(factor);
            body.setScaleY(factor);
        }
        // Scaling leaves the layout height as it was, so the scroll view can still scroll into
        // empty space; e.g. 1250 × 0.8 = 1000 ≤ 1001 resets the scroll to the top.
        if (factor < 1f && content * factor <= viewport + 1 && scroll.getScrollY() != 0) scroll.scrollTo(0, 0);
    }
}
