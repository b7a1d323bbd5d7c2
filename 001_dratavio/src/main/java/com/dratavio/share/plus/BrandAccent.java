/*
 * Draws a gradient swoosh under a TextView whose text is exactly "DrataVio Plus". apply adds 8 dp of
 * bottom padding and installs the drawable as a foreground once per view. draw re-measures the
 * laid-out text on every pass and places the curve just below the last line, aligned with the
 * text's horizontal gravity.
 */
package com.dratavio.share.plus;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Draws a brand underline beneath the "DrataVio Plus" title text. */
final class BrandAccent extends Drawable {
    /**
     * Weak keys let styled views be collected; a second apply on the same view returns early, so
     * the padding is never added twice.
     */
    private static final Set<TextView> applied =
            Collections.newSetFromMap(new WeakHashMap<>());

    private final TextView title;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();

    private BrandAccent(TextView view) {
        title = view;
    }

    static void apply(TextView view) {
        if (!"DrataVio Plus".contentEquals(view.getText())) return;
        if (!applied.add(view)) return;

        int extra = DrataVioStyle.dp(view.getContext(), 8);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom() + extra);
        Drawable old = view.getForeground();
        Drawable accent = new BrandAccent(view);
        // An existing foreground is kept by layering it beneath the accent.
        view.setForeground(old == null
                ? accent
                : new LayerDrawable(new Drawable[] {old, accent}));
    }

    @Override public void draw(Canvas canvas) {
        // Draws nothing before the first layout.
        if (title.getLayout() == null || title.getWidth() < 1) return;
        float density = title.getResources().getDisplayMetrics().density;
        float available = title.getWidth() - title.getPaddingLeft()
                - title.getPaddingRight();
        float ink = 0;
        for (int i = 0; i < title.getLayout().getLineCount(); i++) {
            ink = Math.max(ink, title.getLayout().getLineWidth(i));
        }
        // The accent spans the widest line, capped at the width between the paddings.
        float width = Math.min(available, ink);
        if (width <= 0) return;

        float start = title.getPaddingLeft();
        // Only center and right gravity shift the start; every other gravity stays at the left
        // padding.
        int gravity = title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            start += (available - width) / 2;
        } else if (gravity == Gravity.RIGHT) {
            start += available - width;
        }
        float end = start + width;
        float center = (start + end) / 2;
        int last = title.getLayout().getLineCount() - 1;
        // The last line's baseline in view coordinates: the first baseline plus the distance from
        // the first to the last line's baseline.
        float inkBottom = title.getBaseline()
                + title.getLayout().getLineBaseline(last)
                - title.getLayout().getLineBaseline(0);
        // Sits 5 dp below that baseline but at least 4 dp above the view's bottom, in the room
        // made by the extra padding.
        float top = Math.min(
                title.getHeight() - 4 * density,
                inkBottom + 5 * density);

        int clear = 0x002C8AC8;
        int blue = 0xFF3599DB;
        int deep = 0xFF185B96;
        // The gradient fades to transparent at both ends and is deepest at the middle.
        paint.setShader(new LinearGradient(start, top, end, top,
                new int[] {clear, blue, deep, blue, clear},
                new float[] {0, 0.2f, 0.5f, 0.8f, 1}, Shader.TileMode.CLAMP));
        shape.reset();
        shape.moveTo(start, top);
        // Two cubics with control points 1.8 dp and 4 dp below top form a crescent that is
        // thickest at the center; for a width of 200 px the inner controls sit 44 px and 48 px
        // from the ends.
        shape.cubicTo(start + 0.22f * width, top + 1.8f * density,
                end - 0.22f * width, top + 1.8f * density, end, top);
        shape.cubicTo(end - 0.24f * width, top + 4 * density,
                start + 0.24f * width, top + 4 * density, start, top);
        shape.close();
        canvas.drawPath(shape, paint);

        // Clearing the shader draws the dot in a solid color.
        paint.setShader(null);
        int alpha = paint.getAlpha();
        paint.setColor(0xFF66B6E8);
        paint.setAlpha(alpha);
        canvas.drawCircle(center, top + 2.15f * density, 0.8f * density, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
