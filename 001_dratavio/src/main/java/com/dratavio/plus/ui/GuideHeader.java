/*
 * Builds the guide's top bar: a home action with a drawn house icon and a label on the left, and a
 * square close button on the right. onMeasure creates a fresh GuideHeaderLayout for the current
 * width and density, then measures both children into its slots. The layout is kept in a field
 * that HomeAction reads while measuring, laying out and drawing. Positioning of all children and
 * the logo is delegated to LogoReset, both after measuring and in onLayout. Clicks run the
 * supplied callbacks through PageTransitions.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratavio.share.plus.LogoReset;
import com.dratavio.share.plus.PageTransitions;

public final class GuideHeader extends FrameLayout {
    private final HomeAction home;
    private final View close;
    /**
     * Null until the first onMeasure. HomeAction dereferences it, so the header must be measured
     * before its children are measured, laid out or drawn.
     */
    private GuideHeaderLayout layout;

    /**
     * Rounds to the nearest pixel; for example, 56 dp at density 2.75 gives 154.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public GuideHeader(Activity activity, Runnable openHome, Runnable dismiss) {
        super(activity);
        setTag("dratavio.guide.header");
        home = new HomeAction(activity, openHome);
        close = new CloseAction(activity, dismiss);
        addView(home);
        addView(close);
        // Added after both actions, so the logo is the third child.
        LogoReset.addGuideLogo(this);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The header asks for 56 dp; resolveSize lets a tighter AT_MOST or EXACTLY spec override
        // that.
        int height = dp(56);
        // Rebuilt before the children are measured, because HomeAction.onMeasure reads
        // layout.labelLeft during home.measure.
        layout = new GuideHeaderLayout(width, getResources().getDisplayMetrics().density);
        // Each child gets an exact size: home spans homeLeft to homeRight, close spans 48 dp, and
        // both are bottom - top tall (48 dp at density 1).
        home.measure(
                MeasureSpec.makeMeasureSpec(layout.homeRight - layout.homeLeft, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layout.bottom - layout.top, MeasureSpec.EXACTLY));
        close.measure(
                MeasureSpec.makeMeasureSpec(layout.closeRight - layout.closeLeft, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layout.bottom - layout.top, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, resolveSize(height, heightSpec));
        // Called after setMeasuredDimension, so LogoReset sees the header's final measured size.
        LogoReset.measureGuide(this, home, close);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // No child is positioned here; all placement goes through LogoReset.
        LogoReset.layoutGuide(this, home, close);
    }

    /**
     * A clickable group whose own content description carries the home text. The label inside is
     * hidden from accessibility, so the same text is not announced twice.
     */
    private final class HomeAction extends ViewGroup {
        private final TextView label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path house = new Path();

        HomeAction(Activity activity, Runnable openHome) {
            super(activity);
            setWillNotDraw(false);
            setClickable(true);
            setFocusable(true);
            setContentDescription(GuideTexts.home(activity));
            PageTransitions.setClick(this, view -> openHome.run());

            label = new TextView(activity);
            label.setText(GuideTexts.home(activity));
            label.setTextColor(0xff2271b1);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setSingleLine(true);
            label.setIncludeFontPadding(false);
            label.setPadding(0, 0, 0, 0);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The label runs from labelLeft to the right edge, leaving room for the icon. Its
            // width is at least 1 px, so it is never zero or negative.
            int textWidth = Math.max(1, width - layout.labelLeft);
            // Each pass resets the label to 18 sp before measuring, so repeated measures do not
            // compound an earlier shrink.
            float size = 18f * getResources().getDisplayMetrics().scaledDensity;
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            float measured = label.getPaint().measureText(label.getText().toString());
            // For example, a 54 px size that measures 300 px wide in 240 px of room becomes 54 ×
            // 240 / 300 = 43.2 px.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    GuideHeaderLayout.fittedTextSize(size, measured, textWidth));
            label.measure(
                    MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.AT_MOST));
            // Always 48 dp tall, whatever height the spec allows.
            setMeasuredDimension(width, dp(48));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the label vertically; integer division rounds any odd pixel toward the top.
            int y = (getHeight() - label.getMeasuredHeight()) / 2;
            label.layout(layout.labelLeft, y, getWidth(), y + label.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Translates by houseTop in pixels, then scales, so the path coordinates below are in
            // dp within a 32-unit box.
            canvas.translate(0, layout.houseTop);
            float density = getResources().getDisplayMetrics().density;
            canvas.scale(density, density);
            paint.setColor(0xff2271b1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The path is rebuilt on every draw because transform modifies it in place. Without
            // reset, scaling would accumulate frame after frame.
            house.reset();
            house.moveTo(2, 14);
            house.lineTo(16, 2);
            house.lineTo(30, 14);
            house.moveTo(6, 12);
            house.lineTo(6, 30);
            house.lineTo(12, 30);
            house.lineTo(12, 20);
            house.lineTo(20, 20);
            house.lineTo(20, 30);
            house.lineTo(26, 30);
            house.lineTo(26, 12);
            Matrix matrix = new Matrix();
            // Scales around the box center (16, 16), which stays fixed. The roof apex at (16, 2),
            // for example, moves to about (16, 3.3).
            matrix.setScale(0.9071428f, 0.9071428f, 16f, 16f);
            house.transform(matrix);
            canvas.drawPath(house, paint);
            canvas.restore();
        }
    }

    /**
     * Draws a 33-unit rounded square with a cross, centered in whatever size the header assigns.
     */
    private final class CloseAction extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CloseAction(Activity activity, Runnable dismiss) {
            super(activity);
            setClickable(true);
            setFocusable(true);
            setContentDescription(GuideTexts.close(activity));
            PageTransitions.setClick(this, view -> dismiss.run());
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reported to accessibility services as a Button.
            info.setClassName(Button.class.getName());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            float density = getResources().getDisplayMetrics().density;
            // Centers a 48 dp drawing box and then scales to dp units. For example, a 132 px width
            // at density 2.75 gives an x offset of 66 − 66 = 0.
            canvas.translate(getWidth() / 2f - 24f * density, getHeight() / 2f - 24f * density);
            canvas.scale(density, density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xfff7faff : 0xffffffff);
            // The fill is drawn first and the 1-unit outline on the same rectangle second, so the
            // border stays on top.
            canvas.drawRoundRect(new RectF(7.5f, 7.5f, 40.5f, 40.5f), 11, 11, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xff94b5cf);
            canvas.drawRoundRect(new RectF(7.5f, 7.5f, 40.5f, 40.5f), 11, 11, paint);
            paint.setColor(0xff2271b1);
            paint.setStrokeWidth(2.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(17.2f, 17.2f, 30.8f, 30.8f, paint);
            canvas.drawLine(30.8f, 17.2f, 17.2f, 30.8f, paint);
            canvas.restore();
        }
    }
}
