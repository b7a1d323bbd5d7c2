/*
 * Acts as a vertical LinearLayout that switches to its own layout on short landscape screens. When
 * compact and at least 440dp wide, onMeasure places children in a centred block: consecutive
 * ordinary buttons share rows of two, and other children span the block. Each computed rectangle
 * is stored in positions, and onLayout replays it. Otherwise both passes fall back to
 * LinearLayout, and compact mode only adds text auto-sizing to the buttons.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ResponsiveBody extends LinearLayout {
    /**
     * Maximum width of the centred block in dp.
     */
    private static final int BLOCK = 620;
    /**
     * Keyed by view identity; rebuilt on every arranged measure pass and read only in the
     * following layout pass.
     */
    private final Map<View, Rect> positions = new IdentityHashMap<>();
    /**
     * Decided in onMeasure and reused in onLayout, so both passes take the same branch.
     */
    private boolean arranged;

    public ResponsiveBody(Context context) {
        super(context);
        setClipToPadding(false);
    }

    private int dp(int value) { return DrataVioStyle.dp(getContext(), value); }

    /**
     * Matches the exact class name only, so subclasses of that button are treated as ordinary
     * buttons.
     */
    private boolean language(View child) {
        return "com.dratavio.plus.ui.LanguageChoiceButton".equals(child.getClass().getName());
    }

    /**
     * Compact means landscape with a screen height under 480dp.
     */
    private boolean compact() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            && configuration.screenHeightDp < 480;
    }

    private void prepare(View child) {
        // Only ordinary buttons in compact mode get auto-size text, uniform between 12sp and 18sp
        // in 1sp steps. A button that already has an auto-size type is left untouched.
        if (!compact() || !(child instanceof Button) || language(child)) return;
        Button button = (Button) child;
        if (button.getAutoSizeTextType() == TextView.AUTO_SIZE_TEXT_TYPE_NONE)
            button.setAutoSizeTextTypeUniformWithConfiguration(
                12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        prepare(child);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs for existing children because compact() may have changed; buttons keep any
        // auto-size once it has been set.
        for (int index = 0; index < getChildCount(); index++) prepare(getChildAt(index));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        // Example: compact with 800dp of width and 20dp of padding on each side gives contentWidth
        // 760dp, blockWidth 620dp and blockLeft 20dp + 70dp = 90dp.
        arranged = compact() && available >= dp(440);
        if (!arranged) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        positions.clear();
        int gap = dp(4);
        int contentWidth = available - getPaddingLeft() - getPaddingRight();
        int blockWidth = Math.min(contentWidth, dp(BLOCK));
        int blockLeft = getPaddingLeft() + (contentWidth - blockWidth) / 2;
        List<View> pair = new ArrayList<>();
        int y = getPaddingTop();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Gone children get no rectangle and take no vertical space.
            if (child.getVisibility() == GONE) continue;
            if (child instanceof Button && !language(child)) {
                pair.add(child);
                if (pair.size() == 2) { y = buttons(pair, blockLeft, y, blockWidth, gap); pair.clear(); }
                continue;
            }
            // A non-button child flushes a waiting single button onto its own row, so buttons
            // separated by other views never share a row.
            if (!pair.isEmpty()) { y = buttons(pair, blockLeft, y, blockWidth, gap); pair.clear(); }
            // The language button gets a fixed 36dp height; any other view chooses its own height
            // at block width.
            int height = language(child) ? dp(36) : 0;
            child.measure(MeasureSpec.makeMeasureSpec(blockWidth, MeasureSpec.EXACTLY),
                height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight();
            positions.put(child, new Rect(blockLeft, y, blockLeft + blockWidth, y + childHeight));
            y += childHeight + gap;
        }
        if (!pair.isEmpty()) y = buttons(pair, blockLeft, y, blockWidth, gap);
        // The gap after the last row is removed, and with no visible children the height becomes
        // just the vertical padding.
        setMeasuredDimension(available, Math.max(getPaddingTop(), y - gap) + getPaddingBottom());
    }

    private int buttons(List<View> buttons, int left, int y, int total, int gap) {
        // Each cell is half the block minus the gap, for example (620dp - 4dp) / 2 = 308dp, and
        // every button row is exactly 44dp tall.
        int width = (total - gap) / 2;
        int height = dp(44);
        for (int index = 0; index < buttons.size(); index++) {
            View child = buttons.get(index);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // A lone button is centred in the block; in a pair the second starts one width plus
            // the gap to the right.
            int x = left + (buttons.size() == 1 ? (total - width) / 2 : index * (width + gap));
            positions.put(child, new Rect(x, y, x + width, y + height));
        }
        return y + height + gap;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rectangles are relative to this view, as layout() expects for children.
        if (!arranged) { super.onLayout(changed, left, top, right, bottom); return; }
        for (Map.Entry<View, Rect> entry : positions.entrySet()) {
            Rect rectangle = entry.getValue();
            entry.getKey().layout(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
        }
    }
}
