/*
 * Decorates a showing AlertDialog in place. It finds the platform's parentPanel layout by resource
 * name, then either replaces the title area with a header built around the dialog's title or
 * inserts that header, and it appends a version line. For dialogs owned by an Activity, it also
 * lays a clickable veil view over that activity's content. Tags on the added views let repeated
 * apply calls skip anything already added. Each veil is owned by one Backdrop, kept in the static
 * backdrops map until it closes itself when the dialog's window detaches or the dialog stops
 * showing.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * AlertDialog header with a centred version line and a backdrop veil behind
 * dialogs.
 *
 * <p>The veil is a plain {@link View} added to the activity's own content root,
 * not the dialog's decor view. A decoration failure degrades to a stock
 * dialog.</p>
 */
public final class DialogBranding {
    /**
     * Owns one dialog's veil. open adds the veil to the content root and subscribes to layout and
     * detach events, and close undoes exactly that once. After close, the closed flag keeps later
     * callbacks inert.
     */
    private static final class Backdrop implements android.view.View.OnAttachStateChangeListener,
            android.view.ViewTreeObserver.OnGlobalLayoutListener {
        final AlertDialog dialog;
        final View decor;
        final ViewGroup content;
        final android.view.View veil;
        /**
         * Kept so close removes the listener from the same observer it was added to, and only
         * while isAlive reports true.
         */
        ViewTreeObserver observed;
        boolean closed;

        Backdrop(AlertDialog dialog, Activity activity) {
            this.dialog = dialog;
            this.decor = dialog.getWindow().getDecorView();
            this.content = activity.findViewById(android.R.id.content);
            veil = new View(activity);
            veil.setTag("dratavio.dialog.veil");
            // Being clickable lets the veil consume touches aimed at the activity content beneath
            // the dialog.
            veil.setClickable(true);
            DrataVioStyle.background(activity, veil);
        }

        void open() {
            // Without a content root there is nothing to cover, so the backdrop closes at once,
            // which also drops its entry from backdrops.
            if (content == null) {
                close();
                return;
            }
            // Appended as the last child, so it draws above the existing content.
            content.addView(veil, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            decor.addOnAttachStateChangeListener(this);
            observed = content.getViewTreeObserver();
            observed.addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            if (closed) return;
            if (!dialog.isShowing()) {
                close();
                return;
            }
            // Reordering waits until the dialog's window has focus; layouts seen before that
            // change nothing.
            if (!decor.hasWindowFocus()) return;
            // Views added to content after the veil would sit above it, so it is moved back to the
            // end of the child list. The parent check skips a veil that has already been removed.
            if (veil.getParent() == content
                    && content.indexOfChild(veil) != content.getChildCount() - 1) {
                veil.bringToFront();
            }
        }

        @Override
        public void onViewAttachedToWindow(android.view.View view) {
        }

        @Override
        public void onViewDetachedFromWindow(android.view.View view) {
            close();
        }

        void close() {
            if (closed) return;
            closed = true;
            // Removes the map entry only if it still points at this backdrop, not at a newer one
            // for the same dialog.
            if (backdrops.get(dialog) == this) backdrops.remove(dialog);
            if (observed != null && observed.isAlive()) {
                observed.removeOnGlobalLayoutListener(this);
            }
            decor.removeOnAttachStateChangeListener(this);
            if (content != null && veil.getParent() == content) content.removeView(veil);
        }
    }

    private static final String BRAND = "dratavio.dialog.brand";
    private static final String HEADER = "dratavio.dialog.brand.header";
    private static final String VERSION = "dratavio.dialog.brand.version";
    /**
     * Weak keys let an unreferenced dialog drop out. decorate checks containsKey so each dialog
     * has at most one open backdrop.
     */
    private static final Map<AlertDialog, Backdrop> backdrops = new WeakHashMap<>();

    private DialogBranding() {
    }

    private static int dp(Context context, int value) {
        return DrataVioStyle.dp(context, value);
    }

    /**
     * Walks the ContextWrapper chain to the first Activity and stops if a wrapper returns itself
     * as its base. A dialog built on a themed wrapper around an activity still resolves to that
     * activity, while an application context yields null.
     */
    private static Activity activity(Context context) {
        for (Context current = context; current instanceof ContextWrapper; ) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Looks the id up by name in the android package; an unknown name gives 0 and so returns null
     * instead of searching.
     */
    private static View named(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", "android");
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * The title auto-sizes uniformly between 14 and 20 sp in 1 sp steps. The row is tagged HEADER,
     * while BRAND is handed to the BrandedHeader constructor and is what decorate looks for.
     */
    public static FrameLayout header(Context context, TextView title) {
        title.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        FrameLayout row = new BrandedHeader(context, title, BRAND);
        row.setTag(HEADER);
        return row;
    }

    public static void apply(AlertDialog dialog) {
        try {
            decorate(dialog);
        } catch (RuntimeException ignored) {
            // A decoration failure leaves the stock dialog.
        }
    }

    private static void decorate(AlertDialog dialog) {
        // Only a showing dialog has a decor view holding the panels searched below.
        if (dialog == null || dialog.getWindow() == null || !dialog.isShowing()) return;
        View root = named(dialog.getWindow().getDecorView(), "parentPanel");
        // Any other parentPanel leaves the dialog untouched, since the header and version line use
        // LinearLayout params.
        if (!(root instanceof LinearLayout)) return;
        Context context = dialog.getContext();
        ViewGroup panel = (ViewGroup) root;
        // Finding BRAND means a header was already built by an earlier call.
        if (panel.findViewWithTag(BRAND) == null) {
            View topPanel = named(panel, "topPanel");
            View titleView = named(panel, "alertTitle");
            // A dialog without a title view still gets a header, built around a fresh empty
            // TextView.
            TextView title = titleView instanceof TextView ? (TextView) titleView : new TextView(context);
            // The title must leave its old parent before the header adopts it, because a view with
            // a parent cannot be added again.
            if (title.getParent() instanceof ViewGroup) ((ViewGroup) title.getParent()).removeView(title);
            FrameLayout header = header(context, title);
            // The header goes at index 0 of the panel itself when topPanel is missing, or when
            // there was no title TextView but topPanel is visible, leaving that panel as it is.
            // Otherwise topPanel is emptied, forced visible and reused to hold the header.
            if (!(topPanel instanceof ViewGroup) || (!(titleView instanceof TextView)
                    && topPanel.getVisibility() == View.VISIBLE)) {
                header.setPadding(dp(context, 12), 0, dp(context, 12), 0);
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerParams.topMargin = dp(context, 12);
                panel.addView(header, 0, headerParams);
            } else {
                ViewGroup top = (ViewGroup) topPanel;
                top.removeAllViews();
                top.setVisibility(View.VISIBLE);
                top.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), 0);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                top.addView(header, new ViewGroup.LayoutParams(-1, -2));
            }
        }
        if (panel.findViewWithTag(VERSION) == null) {
            TextView version = new TextView(context);
            version.setTag(VERSION);
            version.setTextColor(0xff173a57);
            version.setGravity(Gravity.CENTER);
            version.setIncludeFontPadding(false);
            version.setTextSize(11f);
            // Starts empty so a failed lookup still sets valid text.
            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
                // Without the package info the line just shows blank.
            }
            version.setText(versionName);
            LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 24));
            // Added after all existing children, so it sits at the bottom of parentPanel, 24 dp
            // high.
            panel.addView(version, versionParams);
        }
        Activity activity = activity(context);
        // A finishing or destroyed activity gets no veil, but the header and version line above
        // are still kept.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // A closed backdrop has removed its own entry, so a later apply on the same dialog can
        // open a new one.
        if (!backdrops.containsKey(dialog)) {
            Backdrop backdrop = new Backdrop(dialog, activity);
            backdrops.put(dialog, backdrop);
            backdrop.open();
        }
    }

}
