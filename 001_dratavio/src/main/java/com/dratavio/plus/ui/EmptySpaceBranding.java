/*
 * Paints a brand logo into the largest empty vertical gap of a content view by installing a
 * Drawable as that view's foreground. On each draw the drawable measures the children and asks
 * EmptySpacePolicy.place for a box in dp. It then draws the portrait or landscape logo there, on
 * top of any foreground that was already set. suppress hides the logo throughout a view tree, and
 * logoTop reports where the logo was last drawn on screen.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class EmptySpaceBranding {
    private EmptySpaceBranding() {}

    public static void install(Activity activity, ViewGroup content) {
        // Installing twice would wrap one brand drawable inside another.
        if (content.getForeground() instanceof BrandForeground) return;
        int vertical = activity.getResources()
                .getIdentifier("dratavio_brand_vertical", "drawable", activity.getPackageName());
        int horizontal = activity.getResources()
                .getIdentifier("dratavio_brand_horizontal", "drawable", activity.getPackageName());
        // getIdentifier returns 0 when a drawable does not exist, so unless both logos exist the
        // view is left unchanged.
        if (vertical == 0 || horizontal == 0) return;
        content.setForeground(new BrandForeground(
                content,
                content.getForeground(),
                activity.getDrawable(vertical).mutate(),
                activity.getDrawable(horizontal).mutate()
        ));
        // FILL makes the foreground bounds cover the whole view.
        content.setForegroundGravity(Gravity.FILL);
    }

    static void suppress(View view, boolean suppressed) {
        if (view.getForeground() instanceof BrandForeground) {
            BrandForeground foreground = (BrandForeground) view.getForeground();
            foreground.suppressed = suppressed;
            foreground.invalidateSelf();
        }
        // Recursion lets one call reach every branded view under a root.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                suppress(group.getChildAt(index), suppressed);
        }
    }

    /**
     * Returns the screen y of the logo's top edge, or -1 when the view has no brand foreground, is
     * suppressed, or the last draw placed no logo. For example, a view at screen y 300 with
     * lastTop 200 gives 500.
     */
    static int logoTop(View view) {
        if (!(view.getForeground() instanceof BrandForeground)) return -1;
        BrandForeground foreground = (BrandForeground) view.getForeground();
        if (foreground.suppressed || foreground.lastTop < 0) return -1;
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return origin[1] + foreground.lastTop;
    }

    private static final class BrandForeground extends Drawable {
        private final ViewGroup content;
        private final Drawable original;
        private final Drawable vertical;
        private final Drawable horizontal;
        private boolean suppressed;
        private int lastTop = -1;

        BrandForeground(ViewGroup content, Drawable original,
                        Drawable vertical, Drawable horizontal) {
            this.content = content;
            this.original = original;
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        @Override
        public void draw(Canvas canvas) {
            // The previous foreground is drawn first, so the logo always appears above it.
            if (original != null) {
                original.setBounds(getBounds());
                original.draw(canvas);
            }
            // Reset on every draw, so a frame that places no logo is never reported by logoTop
            // with a stale position.
            lastTop = -1;
            if (suppressed || !content.isShown() || content.getWidth() <= 0
                    || content.getHeight() <= 0) return;
            float density = content.getResources().getDisplayMetrics().density;
            List<float[]> controls = new ArrayList<>();
            for (int index = 0; index < content.getChildCount(); index++) {
                View child = content.getChildAt(index);
                // A bare View with no background that can be neither clicked nor focused is
                // treated as a spacer, so it does not block empty space.
                boolean structural = child.getClass() == View.class
                        && child.getBackground() == null
                        && !child.isClickable() && !child.isFocusable();
                if (child.getVisibility() == View.GONE
                        || child.getAlpha() <= 0f
                        || child.getHeight() <= 0 || structural)
                    continue;
                Rect hit = new Rect();
                child.getHitRect(hit);
                // Hit rects are in the parent's pixels; dividing by density gives dp, so a top of
                // 200 px at density 2 becomes 100 dp.
                controls.add(new float[]{hit.top / density, hit.bottom / density});
            }
            boolean land =
                    content.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
            float[] box = EmptySpacePolicy.place(
                    content.getWidth() / density, content.getHeight() / density,
                    controls.toArray(new float[controls.size()][]), land);
            if (box == null) return;
            Drawable logo = land ? horizontal : vertical;
            logo.setBounds(
                    Math.round(box[0] * density),
                    Math.round(box[1] * density),
                    Math.round(box[2] * density),
                    Math.round(box[3] * density));
            // Kept in pixels relative to the view, which matches the units logoTop adds to the
            // on-screen origin.
            lastTop = Math.round(box[1] * density);
            logo.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            vertical.setAlpha(alpha);
            horizontal.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            vertical.setColorFilter(filter);
            horizontal.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
