/*
 * Wraps a FooterLayout holding a help button and version text in a padded FrameLayout for guide
 * screens.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Builds the guide footer with help, version, regulations and logo.
 */
public final class GuideChrome {
    private GuideChrome() {}

    public static FrameLayout footer(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int minimumHeight = Math.round(56f * density);
        int height = Math.round(48f * density);
        int side = Math.round(34f * density);
        int gap = Math.round(8f * density);
        FrameLayout footer = new FrameLayout(activity);
        footer.setTag("dratavio.guide.help");
        footer.setMinimumHeight(minimumHeight);
        // 8dp padding on all sides but the bottom, under a 56dp minimum height; the inner footer
        // is a fixed 48dp, the same height FooterGeometry uses.
        footer.setPadding(gap, gap, gap, 0);

        // The help button's callback does nothing here.
        Button help = ContactUi.helpButton(activity, () -> {});
        TextView version = VersionUi.create(activity, null);
        footer.addView(
                new FooterLayout(activity, help, version),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
        );
        return footer;
    }
}
