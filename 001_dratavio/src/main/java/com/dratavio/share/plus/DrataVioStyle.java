/*
 * Shared look of the share screens and their dialogs: rounded blue and white buttons, rounded
 * fills, the app's painted background and a page frame. page replaces the activity's content with
 * a header (navigation slot, "DrataVio Plus" title with its brand accent, × close), a weighted
 * body that callers fill, and a footer carrying the version line. dialog creates and shows an
 * AlertDialog through the app's dialog styling when that class is present, else plainly.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.ui.ThemeBackground;

/** Static styling helpers; never instantiated. */
final class DrataVioStyle {
    private DrataVioStyle() {}

    /** Primary fill, checked borders and accents. */
    private static final int BLUE = 0xFF2271B1;
    /** Text on white. */
    private static final int INK = 0xFF183B5A;
    /** Thin border of secondary buttons and cards. */
    private static final int LINE = 0xFF94B5CF;
    private static final String NAVIGATION = "dratavio.share.navigation";

    /** Rounds dp times density: 16 dp at density 2.75 gives 44 px. */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A rounded fill; callers add their own stroke. */
    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /** Blue fill with white text for primary, white with a thin border for secondary, grey when disabled. */
    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        GradientDrawable fill = shape(context, primary ? BLUE : Color.WHITE, 17);
        if (!primary) fill.setStroke(dp(context, 1), LINE);
        GradientDrawable disabled = shape(context, 0xFFE3EAF2, 17);
        disabled.setStroke(dp(context, 1), 0xFFB8C5D3);
        StateListDrawable states = new StateListDrawable();
        // The first matching entry wins, so the disabled state must come before the catch-all.
        states.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        states.addState(new int[0], fill);
        button.setBackground(states);
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]
        }, new int[] {0xFF7C8D9E, primary ? Color.WHITE : INK}));
        button.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9));
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.BOLD);
    }

    /** A secondary button with tighter corners and no minimum size, for headers and notices. */
    static void small(Button button) {
        button(button, false);
        GradientDrawable fill = shape(button.getContext(), Color.WHITE, 13);
        fill.setStroke(dp(button.getContext(), 1), LINE);
        button.setBackground(fill);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setTextSize(14);
    }

    /** A record card: white and rounded, with a blue border while checked. */
    static void selectionCard(CheckBox box) {
        Context context = box.getContext();
        GradientDrawable checked = shape(context, Color.WHITE, 14);
        checked.setStroke(dp(context, 2), BLUE);
        GradientDrawable plain = shape(context, Color.WHITE, 14);
        plain.setStroke(dp(context, 1), LINE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_checked}, checked);
        states.addState(new int[0], plain);
        box.setBackground(states);
    }

    /** Paints the app's background onto a veil that covers a screen. */
    static void background(Activity activity, View veil) {
        ThemeBackground.apply(activity, veil);
    }

    static LinearLayout column(Activity activity) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Adds a full-width child 10 dp below the previous one. */
    static void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(parent.getContext(), 10);
        parent.addView(child, params);
    }

    /**
     * Builds the page frame and sets it as the content view. A null onClose leaves the header
     * without a close button. Returns the vertical body, to which callers add weighted children.
     */
    static LinearLayout page(Activity activity, String title, Runnable onClose) {
        LinearLayout frame = column(activity);
        background(activity, frame);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), 0);
        FrameLayout navigation = new FrameLayout(activity);
        navigation.setTag(NAVIGATION);
        header.addView(navigation, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView label = new TextView(activity);
        label.setText(title);
        label.setTextSize(20);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(0xFF173A57);
        label.setGravity(Gravity.CENTER);
        BrandAccent.apply(label);
        header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // Without a close action an empty slot keeps the title centred.
        View end = new View(activity);
        if (onClose != null) {
            Button close = new Button(activity);
            small(close);
            close.setText("×");
            close.setTextSize(22);
            close.setPadding(0, 0, 0, 0);
            close.setOnClickListener(v -> onClose.run());
            end = close;
        }
        header.addView(end, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        frame.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = column(activity);
        frame.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout footer = new FrameLayout(activity);
        footer.setTag("dratavio.share.footer");
        TextView version = new TextView(activity);
        version.setTag("dratavio.share.version");
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        version.setText(versionName);
        version.setTextSize(11);
        version.setTextColor(0xFF173A57);
        footer.addView(version, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        frame.addView(footer, new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        activity.setContentView(frame);
        return body;
    }

    /** Puts the zone (for example a back button) into the header's navigation slot of the current page. */
    static void navigation(Activity activity, LinearLayout zone) {
        FrameLayout slot = activity.getWindow().getDecorView().findViewWithTag(NAVIGATION);
        if (slot == null) return;
        slot.removeAllViews();
        slot.addView(zone, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Creates and shows the dialog, with the error border when error is set, and returns it.
     * The app's DialogStyle is looked up by name, so share screens work without it; any failure
     * there falls back to a plain show.
     */
    static AlertDialog dialog(AlertDialog.Builder builder, boolean error) {
        AlertDialog dialog = null;
        try {
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle", true,
                    DrataVioStyle.class.getClassLoader());
            dialog = (AlertDialog) style.getMethod(error ? "showError" : "show", AlertDialog.Builder.class)
                    .invoke(null, builder);
        } catch (Throwable ignored) { }
        if (dialog == null) dialog = builder.create();
        if (!dialog.isShowing()) dialog.show();
        return dialog;
    }
}
