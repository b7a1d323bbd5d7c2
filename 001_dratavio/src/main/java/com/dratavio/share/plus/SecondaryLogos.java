/*
 * Rearranges an existing header bar into a centered title with a logo at its start. regulations
 * handles a bar holding a close Button and a title TextView; traffic handles a bar holding a
 * leading view, a title and a plain View spacer. Both size their children as 48 dp squares,
 * restyle the title through title(), insert a tagged logo at index 0, and give the trailing spacer
 * double width so the title stays centered. A bar that already has the tagged logo, or whose
 * children don't match the expected shape, is left untouched, so repeated calls do nothing.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SecondaryLogos {
    /**
     * Tag set on the inserted logo; both public methods look for it to skip a bar they already
     * changed.
     */
    private static final String LOGO = "dratavio.reset.secondary.logo";

    private SecondaryLogos() {
    }

    /**
     * Converts dp to pixels by screen density, rounded; e.g. 48 dp at density 2.0 gives 96 px, and
     * at 1.5 gives 72 px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static LogoReset.LogoView logo(Activity activity) {
        LogoReset.LogoView logo = new LogoReset.LogoView(activity);
        logo.setTag(LOGO);
        // getIdentifier returns 0 when no drawable of that name exists in the app's package.
        int logoResource = activity.getResources().getIdentifier(
                "dratavio_plus_logo", "drawable", activity.getPackageName());
        // Falls back to the application icon when the drawable is missing.
        logo.setImageResource(logoResource == 0 ? activity.getApplicationInfo().icon
                : logoResource);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("DrataVio Plus");
        int padding = dp(activity, 4);
        logo.setPadding(padding, padding, padding, padding);
        return logo;
    }

    /**
     * Centers the title and turns on uniform auto-size; clearing the ellipsize setting means text
     * shrinks rather than being cut with an ellipsis.
     */
    private static void title(TextView title) {
        title.setGravity(Gravity.CENTER);
        title.setEllipsize(null);
        title.setMinWidth(0);
        if ("DrataVio Plus".contentEquals(title.getText())) {
            // The app name stays on a single line of fixed height.
            title.setSingleLine(true);
            title.setHorizontallyScrolling(false);
            title.setMaxLines(1);
            // The cast needs the title's existing params to be LinearLayout params, which holds
            // because both callers pass a child of a LinearLayout bar.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    title.getLayoutParams();
            params.height = Math.round(48f * title.getResources().getDisplayMetrics().density);
            title.setLayoutParams(params);
            // Text shrinks in 1 sp steps from 18 down to 10 sp to fit the 48 dp height.
            title.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Any other title may wrap over unlimited lines, with a 12 sp minimum size.
            title.setSingleLine(false);
            title.setMaxLines(Integer.MAX_VALUE);
            title.setAutoSizeTextTypeUniformWithConfiguration(
                    12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /**
     * Replaces the visible text of the back button with an arrow. The former text
     * becomes the button's content description.
     */
    public static void regulations(Activity activity, LinearLayout bar) {
        // A second call finds the logo tag and returns here.
        if (bar.findViewWithTag(LOGO) != null || bar.getChildCount() != 2
                || !(bar.getChildAt(0) instanceof Button)
                || !(bar.getChildAt(1) instanceof TextView)) {
            return;
        }

        Button close = (Button) bar.getChildAt(0);
        TextView title = (TextView) bar.getChildAt(1);
        int size = dp(activity, 48);
        close.setContentDescription(close.getText());
        close.setText("\u2190");
        close.setPadding(0, 0, 0, 0);
        close.setGravity(Gravity.CENTER);
        close.setAutoSizeTextTypeUniformWithConfiguration(
                18, 26, 1, TypedValue.COMPLEX_UNIT_SP);
        // New params make the button a 48 dp square, replacing whatever size it had.
        close.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        title(title);

        // Index 0 puts the logo first, giving the order logo, close, title, spacer.
        bar.addView(logo(activity), 0,
                new LinearLayout.LayoutParams(size, size));
        // A trailing spacer as wide as the logo and the close button together keeps
        // the title centered; it is hidden from accessibility services.
        View trailingBalance = new View(activity);
        trailingBalance.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bar.addView(trailingBalance,
                new LinearLayout.LayoutParams(size * 2, size));
    }

    public static void traffic(Activity activity, LinearLayout bar) {
        // The exact class check accepts only a plain View last, not a Button, TextView or other
        // subclass.
        if (bar.findViewWithTag(LOGO) != null || bar.getChildCount() != 3
                || !(bar.getChildAt(1) instanceof TextView)
                || bar.getChildAt(2).getClass() != View.class) {
            return;
        }

        View leading = bar.getChildAt(0);
        TextView title = (TextView) bar.getChildAt(1);
        View trailingBalance = bar.getChildAt(2);
        int size = dp(activity, 48);
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(size, size);
        // The same 3 dp vertical margins are copied to the spacer and the logo so all three
        // squares line up.
        icon.topMargin = dp(activity, 3);
        icon.bottomMargin = dp(activity, 3);
        leading.setLayoutParams(icon);

        // The existing spacer grows to balance the logo and the leading view.
        LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(size * 2, size);
        balanceParams.topMargin = icon.topMargin;
        balanceParams.bottomMargin = icon.bottomMargin;
        trailingBalance.setLayoutParams(balanceParams);
        trailingBalance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        title(title);

        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(size, size);
        logoParams.topMargin = icon.topMargin;
        logoParams.bottomMargin = icon.bottomMargin;
        bar.addView(logo(activity), 0, logoParams);
    }

}
