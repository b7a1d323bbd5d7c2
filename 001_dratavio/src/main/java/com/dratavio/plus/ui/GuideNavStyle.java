package com.dratavio.plus.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

public final class GuideNavStyle {
    private GuideNavStyle() {}

    public static void button(Button button) {
        // Float insets are fractions of the bounds, so the background shrinks by 6.25% on each
        // side.
        button.setBackground(new InsetDrawable(
                button.getBackground(),
                GuideNavGeometry.INSET, GuideNavGeometry.INSET,
                GuideNavGeometry.INSET, GuideNavGeometry.INSET));
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(GuideNavGeometry.BUTTON_SP);
        button.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> fit(button, false));
    }

    public static void counter(Button button) {
        button.setMaxLines(2);
        button.setLineSpacing(0f, 1f);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(GuideNavGeometry.COUNTER_SP);
        button.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> fit(button, true));
    }

    public static void refreshCounter(Button button) {
        fit(button, true);
    }

    private static void fit(Button button, boolean counter) {
        // Buttons that are not laid out yet are skipped; the listener runs fit again once they
        // have a size.
        if (button.getWidth() <= 0 || button.getHeight() <= 0) return;
        float density = button.getResources().getDisplayMetrics().density;
        // The fit always starts from the base sp size rather than the current text size, so
        // repeated fits do not keep shrinking the text.
        float size = (counter ? GuideNavGeometry.COUNTER_SP : GuideNavGeometry.BUTTON_SP)
                * button.getResources().getDisplayMetrics().scaledDensity;
        TextPaint paint = new TextPaint(button.getPaint());
        paint.setTextSize(size);
        // A split limit of 2 leaves any further newlines inside the second line.
        String[] lines = button.getText().toString().split("\n", 2);
        float width;
        float height;
        // For counters, the first line is measured bold at 12.25 × 1.0714285 ≈ 13.125 sp. The
        // height adds both line heights, each rounded up, plus a 2 dp gap, and the width is that
        // of the wider line.
        if (counter) {
            paint.setTypeface(Typeface.create(button.getTypeface(), Typeface.BOLD));
            paint.setTextSize(size * GuideNavGeometry.LABEL_RATIO);
            width = paint.measureText(lines[0]);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            height = (float) Math.ceil(metrics.descent - metrics.ascent);
            paint.setTypeface(Typeface.create(button.getTypeface(), Typeface.NORMAL));
            paint.setTextSize(size);
            metrics = paint.getFontMetrics();
            height += (float) Math.ceil(metrics.descent - metrics.ascent) + 2f * density;
            if (lines.length > 1) width = Math.max(width, paint.measureText(lines[1]));
        } else {
            width = paint.measureText(lines[0]);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            height = metrics.descent - metrics.ascent;
        }
        // Plain buttons pad by 4 dp horizontally and 2 dp vertically, plus the inset fraction of
        // their size. At 200 × 80 px and density 2, that gives paddingX 8 + 13 = 21 and paddingY 4
        // + 5 = 9. Counters use no padding.
        int paddingX = counter ? 0 : Math.round(4f * density)
                + (int) Math.ceil(button.getWidth() * GuideNavGeometry.INSET);
        int paddingY = counter ? 0 : Math.round(2f * density)
                + (int) Math.ceil(button.getHeight() * GuideNavGeometry.INSET);
        // Padding is reset only when it differs, because setPadding requests a new layout that
        // would retrigger this listener.
        if (button.getPaddingLeft() != paddingX || button.getPaddingTop() != paddingY) {
            button.setPadding(paddingX, paddingY, paddingX, paddingY);
        }
        // Counters get their width minus 8 dp and their visible height minus 2 dp. Plain buttons
        // get their size minus padding on both sides.
        float updated = GuideNavGeometry.fit(
                size,
                width,
                height,
                button.getWidth() - (counter ? 8f * density : paddingX * 2f),
                counter
                        ? GuideNavGeometry.visible(button.getHeight()) - 2f * density
                        : button.getHeight() - paddingY * 2f);
        // The 0.05 px tolerance keeps a size change that would make no visible difference from
        // causing another layout and another fit call.
        if (Math.abs(button.getTextSize() - updated) > 0.05f) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, updated);
        }
    }
}
