/*
 * Enlarges the title to 20 sp and lets it wrap onto at most two lines. This happens only when its
 * text exactly matches the restart question in one of the four supported languages; other titles
 * are left untouched.
 */
package com.dratavio.share.plus;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Styles the restart prompt's title: a larger size that may wrap to two
 * lines.
 */
public final class EditionNoticeStyle {
    private EditionNoticeStyle() {
    }

    public static void question(TextView title) {
        String text = title.getText().toString();
        if (!text.equals("Перезапустить навигацию?")
                && !text.equals("Перезапустити навігацію?")
                && !text.equals("Uruchomić ponownie nawigację?")
                && !text.equals("Restart the navigation?")) return;
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        // Turning off horizontal scrolling is what lets the two-line limit take effect as
        // wrapping.
        title.setHorizontallyScrolling(false);
        title.setMaxLines(2);
        title.setIncludeFontPadding(false);
    }
}
