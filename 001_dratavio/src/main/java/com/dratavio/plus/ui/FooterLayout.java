/*
 * Lays out a one-row footer of help button, version text, regulations link and logo from
 * FooterGeometry. The constructor styles and auto-sizes each child, then adds it. onMeasure
 * rebuilds the geometry for the current width and measures each child into its slot. onLayout
 * relies on that geometry to place the children, then slides the regulations link to sit centred
 * in the free space between the version text and the logo.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class FooterLayout extends ViewGroup {
    private final Button help;
    private final TextView version;
    private final TextView regulations;
    private final ImageView logo;
    private FooterGeometry geometry;

    public FooterLayout(Activity activity, Button help, TextView version) {
        super(activity);
        setTag("dratavio.footer.content");
        this.help = help;
        this.version = version;
        DratavioVisualPolicy.styleFooterHelp(activity, help);
        help.setPadding(dp(8f), dp(8f), dp(8f), dp(8f));
        fit(help, 13f, 11f, 1);
        version.setGravity(Gravity.CENTER);
        version.setIncludeFontPadding(false);
        version.setPadding(dp(4f), 0, dp(4f), 0);
        if (version.isClickable()) {
            String language = ConsentTexts.language(activity);
            String suffix = "ru".equals(language) ? "Обновить\nприложение"
                    : "uk".equals(language) ? "Оновити\nзастосунок" : "pl".equals(language)
                    ? "Aktualizuj\naplikację" : "Update\nthe app";
            // Keeps only the first line of the current text and appends a localized second line,
            // English for other languages, so repeated calls never stack suffixes.
            version.setText(version.getText().toString().split("\\n", 2)[0] + "\n" + suffix);
        }
        fit(version, 11.5f, 10f, 3);
        // Its translation and padding are reset here; onLayout sets the real horizontal offset.
        regulations = RegulationsActivity.footerLink(activity);
        regulations.setTranslationX(0f);
        regulations.setPadding(0, 0, 0, 0);
        regulations.setGravity(Gravity.CENTER);
        regulations.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        regulations.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        fit(regulations, 12f, 10f, 1);
        logo = DratavioVisualPolicy.footerLogo(activity);
        addView(help);
        addView(version);
        addView(regulations);
        addView(logo);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets uniform auto-sizing over every whole-pixel size from min to max. The floor uses density
     * and the ceiling scaledDensity, so only the top follows the font scale, and the ceiling never
     * drops below the floor, so the list is never empty. With 11.5 and 10 at density and
     * scaledDensity 3, the sizes are 30 to 35px.
     */
    private void fit(TextView text, float max, float min, int lines) {
        text.setIncludeFontPadding(false);
        text.setHorizontallyScrolling(false);
        text.setMaxLines(lines);
        text.setEllipsize(null);
        text.setLineSpacing(0f, 1f);
        float density = getResources().getDisplayMetrics().density;
        float sp = getResources().getDisplayMetrics().scaledDensity;
        int floor = Math.max(1, Math.round(min * density));
        int ceiling = Math.max(floor, Math.round(max * sp));
        int[] sizes = new int[ceiling - floor + 1];
        for (int i = 0; i < sizes.length; i++) sizes[i] = floor + i;
        text.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Geometry is recreated on every measure pass and read by onLayout, so layout must follow
        // a measure.
        geometry = new FooterGeometry(width, getResources().getDisplayMetrics().density);
        // Help may be narrower than its slot; onLayout places it at its measured width from the
        // left edge.
        help.measure(MeasureSpec.makeMeasureSpec(geometry.helpRight, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(geometry.height, MeasureSpec.EXACTLY));
        measure(version, geometry.versionRight - geometry.versionLeft, geometry.height);
        measure(regulations, geometry.regRight - geometry.regLeft, geometry.height);
        measure(logo, geometry.logoRight - geometry.logoLeft,
                geometry.logoBottom - geometry.logoTop);
        setMeasuredDimension(width, resolveSize(geometry.height, heightMeasureSpec));
    }

    /**
     * Widths are clamped to at least 1px so a narrow footer never yields a zero or negative exact
     * size.
     */
    private void measure(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        help.layout(0, 0, help.getMeasuredWidth(), geometry.height);
        version.layout(geometry.versionLeft, 0, geometry.versionRight, geometry.height);
        regulations.layout(geometry.regLeft, 0, geometry.regRight, geometry.height);
        logo.layout(geometry.logoLeft, geometry.logoTop, geometry.logoRight, geometry.logoBottom);
        // Uses the widest line, with the text assumed centred in its slot, to find where the
        // version text actually ends.
        float versionWidth = 0f;
        for (String line : version.getText().toString().split("\n")) {
            versionWidth = Math.max(versionWidth, version.getPaint().measureText(line));
        }
        float versionRight = (geometry.versionLeft + geometry.versionRight) / 2f + versionWidth / 2f;
        float textWidth = regulations.getPaint().measureText(regulations.getText().toString());
        float leftEdge = versionRight + dp(8f);
        float rightEdge = geometry.logoLeft - dp(8f);
        // The link's centre stays at least 8dp plus half its width from the version text and the
        // logo, preferring the middle of the gap. Example at density 3: 200px version text in 360
        // to 720 ends at 640; with the logo at 978 and 150px link text the limits are 739 and 879,
        // so 809 is kept.
        float textLeft = leftEdge + textWidth / 2f;
        float textRight = rightEdge - textWidth / 2f;
        float center;
        if (textLeft > textRight) {
            // Not enough room on either side: split the overlap evenly.
            center = (textLeft + textRight) / 2f;
        } else {
            float spaceCenter = (versionRight + geometry.logoLeft) / 2f;
            center = Math.max(textLeft, Math.min(textRight, spaceCenter));
        }
        // The offset is relative to the slot centre: in the example, 809 minus 843 gives -34.
        regulations.setTranslationX(center
                - (geometry.regLeft + geometry.regRight) / 2f);
    }
}
