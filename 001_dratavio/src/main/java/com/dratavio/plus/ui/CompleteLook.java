/*
 * Restyles the completion report's heading in place. apply finds the heading by tag, reserves
 * bottom padding from gapPx, uppercases and restyles the title, installs an Underline background
 * and inserts a thanks row right after the heading. Underline reads the heading's layout on every
 * draw, so the bar follows later text or width changes without being reinstalled. gapPx ties the
 * two together: apply pads by the gap plus 12dp, and Underline offsets the 4dp bar by the same
 * gap.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The completion heading chrome: an accent underline drawn as the heading
 * TextView's background drawable plus a localized thanks line as a sibling
 * row directly below it. Any unexpected state simply skips the mutation and
 * leaves the report plain.
 */
final class CompleteLook {

    private static final int INK = 0xFF17365D;
    private static final int BLUE = 0xFF2271B1;
    private static final int GREEN = 0xFF2E9E4F;
    /**
     * Tag used both to find an existing thanks row and to keep the report to a single one.
     */
    private static final String THANKS = "dlx.complete.thanks";
    private static final String TITLE = "dlx.complete.title";

    private CompleteLook() {}

    /**
     * Shared by apply and Underline.draw and recomputed on every draw. Example: xdpi 320 and
     * density 2 give about 44.1px for 3.5mm. That lies between the 28px floor and the 52px
     * ceiling, so 44.1 is returned.
     */
    static float gapPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 3.5mm of clear space between the title's lowest ink and the
        // underline, clamped to 14dp..26dp.
        float mm = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, 3.5f, metrics);
        float floor = 14f * metrics.density;
        float ceiling = 26f * metrics.density;
        return Math.max(floor, Math.min(ceiling, mm));
    }

    /**
     * Language codes other than these three get the English line.
     */
    private static String thanks(Activity activity) {
        String lang = ConsentTexts.language(activity);
        if ("ru".equals(lang)) return "Спасибо, что вы с DrataVio.";
        if ("uk".equals(lang)) return "Дякуємо, що ви з DrataVio.";
        if ("pl".equals(lang)) return "Dziękujemy, że jesteś z DrataVio.";
        return "Thank you for being with DrataVio.";
    }

    /** Restyle the report in place; idempotent across re-reports. */
    static void apply(final Activity activity, final LinearLayout report) {
        // Any exception or error ends the method silently, and some styling may already have been
        // applied by then.
        try {
            View headingView = report.findViewWithTag(
                    "dratavio.explanation.heading");
            if (!(headingView instanceof TextView)
                    || headingView.getVisibility() != View.VISIBLE) return;
            final TextView heading = (TextView) headingView;
            // A heading without an Underline background has not been styled yet, so it must be
            // styled even if a thanks row exists.
            boolean fresh = !(heading.getBackground() instanceof Underline);
            DisplayMetrics metrics =
                    activity.getResources().getDisplayMetrics();
            float density = metrics.density;
            int horizontal = Math.round(8f * density);
            // Example with the 44.1px gap at density 2: 44.1 + 24 = 68.1, rounded to 68px. The
            // bar, which ends at most gap + 4dp below the content area, therefore stays inside the
            // padding.
            int bottomPadding = Math.round(gapPx(activity) + 12f * density);
            // Padding is written only when the bottom value differs, so repeated calls do not
            // request layout for nothing.
            if (heading.getPaddingBottom() != bottomPadding) {
                heading.setPadding(horizontal,
                        Math.round(10f * density),
                        horizontal, bottomPadding);
            }
            // Let the heading wrap its content so no extra height pools
            // above the title.
            if (heading.getLayoutParams() != null
                    && heading.getLayoutParams().height
                    != ViewGroup.LayoutParams.WRAP_CONTENT) {
                heading.getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                heading.setLayoutParams(heading.getLayoutParams());
            }
            // setMinHeight is TextView's floor and setMinimumHeight is View's. Both are zeroed so
            // neither keeps the heading taller than its text.
            heading.setMinHeight(0);
            heading.setMinimumHeight(0);
            // Already styled with the thanks row directly below: done.
            View existing = report.findViewWithTag(THANKS);
            // Returns early only when the heading is styled and the thanks row is the very next
            // child. Any other arrangement is fully restyled.
            if (!fresh && existing != null
                    && report.indexOfChild(existing)
                    == report.indexOfChild(heading) + 1) {
                return;
            }
            // A report carries exactly one thanks row.
            if (existing != null) report.removeView(existing);
            float rowDensity =
                    activity.getResources().getDisplayMetrics().density;
            String language = ConsentTexts.language(activity);
            // Uppercasing uses the report language's locale, or English for any other code, rather
            // than the device default.
            Locale displayLocale =
                    "ru".equals(language) || "uk".equals(language)
                    || "pl".equals(language)
                    ? new Locale(language)
                    : Locale.ENGLISH;
            // Trimming and uppercasing already-styled text yields the same string, so restyling
            // leaves the title unchanged.
            heading.setText(heading.getText().toString().trim()
                    .toUpperCase(displayLocale));
            heading.setTextColor(INK);
            heading.setTypeface(
                    Typeface.create("sans-serif", Typeface.BOLD));
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
            heading.setLetterSpacing(0.05f);
            heading.setGravity(Gravity.CENTER);
            heading.setMaxLines(2);
            // A new Underline replaces whatever background the heading had. Its type is what marks
            // the heading as styled on later calls.
            heading.setBackground(new Underline(heading, rowDensity));
            TextView thanks = new TextView(activity);
            thanks.setTag(THANKS);
            thanks.setText(thanks(activity));
            thanks.setTextColor(BLUE);
            thanks.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.ITALIC));
            // Slightly smaller than the heading, italic.
            thanks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            thanks.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            row.topMargin = Math.round(6f * rowDensity);
            row.bottomMargin = Math.round(10f * rowDensity);
            // The heading's index is read after any old row was removed, so the new row lands
            // directly below the heading even if the old row sat above it.
            report.addView(thanks, report.indexOfChild(heading) + 1, row);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A rounded blue-to-green bar whose horizontal extent follows the
     * heading's laid-out text width (per-line maximum, with the measured
     * advance as a fallback) and which sits in the bottom padding, a gap
     * below the descenders.
     */
    private static final class Underline extends Drawable {
        private final TextView title;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bar = new RectF();

        Underline(TextView title, float density) {
            this.title = title;
            this.density = density;
        }

        @Override
        public void draw(Canvas canvas) {
            // Width of the content area inside the horizontal padding, which caps the bar's
            // length.
            float available = getBounds().width()
                    - title.getPaddingLeft() - title.getPaddingRight();
            float measured = 0f;
            Layout layout = title.getLayout();
            if (layout != null) {
                // Uses the widest laid-out line, so a two-line title is underlined to its longest
                // line.
                for (int line = 0; line < layout.getLineCount(); line++) {
                    measured = Math.max(measured, layout.getLineWidth(line));
                }
            }
            // Before layout, or when every line measures zero, the whole text is measured as a
            // single unbroken run.
            if (measured <= 0f) {
                CharSequence text = title.getText();
                measured = title.getPaint().measureText(text, 0, text.length());
            }
            // Example: text 500px wide in a 400px content area gives a 400px bar, centred on the
            // bounds.
            float width = Math.min(measured, available);
            float height = 4f * density;
            float left = getBounds().exactCenterX() - width / 2f;
            // Starts at the bottom of the content area, which already lies below the descenders,
            // then moves down by gapPx. The bar is 4dp tall from there.
            float top = getBounds().bottom - title.getPaddingBottom()
                    + gapPx(title.getContext());
            bar.set(left, top, left + width, top + height);
            // Rebuilt each draw because the bar's position changes. The gradient runs from blue at
            // the bar's left end to green at its right, and CLAMP holds the end colours beyond
            // that.
            paint.setShader(new LinearGradient(left, 0, left + width, 0,
                    BLUE, GREEN, Shader.TileMode.CLAMP));
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(bar, height / 2f, height / 2f, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
        /**
         * Only the bar is painted and the rest of the bounds stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
