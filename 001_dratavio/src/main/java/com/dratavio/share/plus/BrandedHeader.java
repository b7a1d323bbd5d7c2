/*
 * Lays out a header row with the logo at the left, an optional trailing view at the right, and a
 * title centered between them when it fits, otherwise wrapped in its own block below the row.
 * onMeasure works out the title rectangle through Plan and stores it, together with logoWidth and
 * rowHeight, in fields that onLayout reads back, so each layout depends on a measure pass having
 * run before it. To judge the fit, the title height is estimated with StaticLayout at the minimum
 * text size for the inline slot and at the maximum size for the full-width block.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Header with a bounded logo and adaptive title. */
public final class BrandedHeader extends FrameLayout {
    /**
     * Caller-supplied title; the constructor overrides its gravity, padding and ellipsizing and
     * caps it at three lines.
     */
    private final TextView title;
    private final ImageView brand;
    /**
     * This field and the five after it are written by onMeasure and read by onLayout; they hold
     * zero until the first measure.
     */
    private int logoWidth;
    private int rowHeight;
    private int titleLeft;
    private int titleWidth;
    private int titleTop;
    private int titleHeight;
    /**
     * At most one trailing child at a time; trailing(View) replaces it.
     */
    private View trailing;

    public BrandedHeader(Context context, TextView title, String navigationPackage) {
        super(context);
        this.title = title;
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setHorizontallyScrolling(false);
        title.setEllipsize(null);
        title.setMaxLines(3);
        title.setPadding(0, 0, 0, 0);
        addView(title, new LayoutParams(-1, -2));
        brand = new ImageView(context);
        brand.setTag(navigationPackage);
        brand.setContentDescription(
                "Velmora \u2014 Your life, your way");
        // getIdentifier returns 0 when no drawable has the name, so a second name is tried, and if
        // neither exists the application icon is used instead.
        int resource = getResources().getIdentifier(
                "dratavio_brand_horizontal", "drawable", context.getPackageName());
        if (resource == 0) {
            resource = getResources().getIdentifier(
                    "dratavio_plus_horizontal_logo", "drawable", context.getPackageName());
        }
        if (resource != 0) brand.setImageResource(resource);
        else brand.setImageDrawable(context.getApplicationInfo()
                .loadIcon(context.getPackageManager()));
        // Filtering smooths the bitmap when FIT_CENTER scales it into the dp(160) by dp(48) box.
        if (brand.getDrawable() instanceof BitmapDrawable) {
            ((BitmapDrawable) brand.getDrawable()).setFilterBitmap(true);
        }
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(brand, new LayoutParams(dp(160), dp(48)));
    }

    public void trailing(View view) {
        // The old view is removed before the new one is added, so only one trailing child remains;
        // passing null just removes the current one.
        if (trailing != null) removeView(trailing);
        trailing = view;
        if (trailing != null) addView(trailing, new LayoutParams(dp(48), dp(48)));
    }

    private int dp(int value) {
        return DrataVioStyle.dp(getContext(), value);
    }

    /**
     * Wraps the title text at the given width and size and returns the height of the result, using
     * a copy of the title's paint so the real TextView keeps its size. Empty text returns 0, and
     * the width is clamped to 1 so a negative inline width still builds a layout.
     */
    private int textHeight(int width, float size) {
        if (title.length() == 0) return 0;
        TextPaint paint = new TextPaint(title.getPaint());
        paint.setTextSize(size);
        return StaticLayout.Builder.obtain(title.getText(), 0, title.length(), paint,
                        Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build()
                .getHeight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // An UNSPECIFIED width falls back to dp(320) so the plan has a finite width to split.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
            width = dp(320);
        }
        int available = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        logoWidth = Math.min(dp(160), available);
        rowHeight = dp(48);
        // Reserves logo plus gap on both sides so the title stays centered. The result goes
        // negative on narrow widths; Plan then rejects the inline slot.
        int beside = available - 2 * (logoWidth + dp(8));
        // Autosize bounds are used when set (non-positive means unset). The inline fit is tested
        // at the smallest size and the block below at the largest, so the fallback leaves room for
        // the biggest text.
        float minSize = title.getAutoSizeMinTextSize() > 0
                ? title.getAutoSizeMinTextSize() : title.getTextSize();
        float maxSize = title.getAutoSizeMaxTextSize() > 0
                ? title.getAutoSizeMaxTextSize() : title.getTextSize();
        Plan plan = new Plan(available, logoWidth, rowHeight, dp(8), dp(128),
                textHeight(beside, minSize), textHeight(available, maxSize),
                title.length() != 0);
        titleLeft = plan.titleLeft;
        titleWidth = plan.titleWidth;
        titleTop = plan.titleTop;
        titleHeight = plan.titleHeight;
        // resolveSize may shrink the planned height under an AT_MOST or EXACTLY spec, so the title
        // is clipped to what remains below titleTop, never below 0.
        int height = resolveSize(plan.height + getPaddingTop() + getPaddingBottom(),
                heightSpec);
        titleHeight = Math.min(titleHeight, Math.max(0, height - getPaddingTop()
                - getPaddingBottom() - titleTop));
        // Every child is measured EXACTLY to its planned box; the trailing view shares the row
        // height.
        brand.measure(MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        if (trailing != null) {
            trailing.measure(MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        brand.layout(x, y, x + logoWidth, y + rowHeight);
        title.layout(x + titleLeft, y + titleTop, x + titleLeft + titleWidth,
                y + titleTop + titleHeight);
        if (trailing != null) {
            // The trailing view is aligned to the right padding edge using the final width,
            // independently of the plan.
            int end = getWidth() - getPaddingRight();
            trailing.layout(end - dp(48), y, end, y + rowHeight);
        }
    }

    /** Places the title between the logo row when it fits there, otherwise below it. */
    static final class Plan {
        /**
         * Example: available 400, logo 160, gap 8 leaves 400 - 2*168 = 64 for an inline title.
         * That is below a minimum of 128, so the title moves below with titleLeft 0, width 400,
         * titleTop 48 + 8 = 56 and a total height of 56 plus wideText.
         */
        final int titleLeft, titleWidth, titleTop, titleHeight, height;

        Plan(int available, int logo, int row, int gap, int minimum, int inlineText,
             int wideText, boolean hasText) {
            // Empty text always counts as inline, which gives a zero-height title and a header
            // exactly one row tall.
            boolean inline = !hasText || (available - 2 * (logo + gap) >= minimum
                    && inlineText <= row);
            titleLeft = inline ? logo + gap : 0;
            // Clamped to 1 because with no text the inline width can be negative.
            titleWidth = Math.max(1, inline ? available - 2 * (logo + gap) : available);
            titleTop = inline ? 0 : row + gap;
            titleHeight = hasText ? (inline ? row : wideText) : 0;
            // The header is never shorter than the logo row, even when the inline title has zero
            // height.
            height = Math.max(row, titleTop + titleHeight);
        }
    }
}
