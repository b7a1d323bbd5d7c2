/*
 * Restyles the text views of explanatory screens into a few roles: tagged headings, notices and
 * install hints become bordered panels, and plain text that reads like a sentence becomes centred
 * body text. apply walks a view tree and picks a role for each TextView from its tag, colour,
 * spans and content. It then routes the view through panel, body or slogan, which all end in
 * readable for size, colour, weight and spacing. Two weak maps shared by these methods record
 * which views were styled and which panel variant each background was built for, so a repeated
 * pass leaves finished views as they are.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavio.share.plus.InstallationPaint;

import java.util.WeakHashMap;

/**
 * Centralized restrained typography for explanatory screens.
 */
public final class ExplanationStyle {
    /**
     * Tag values set by the mark methods and compared in specialRole and apply; INSTALL and INTRO
     * are only matched in this class, never set.
     */
    private static final String HEADING = "dratavio.explanation.heading";
    private static final String BLOCKED_HEADING = "dratavio.explanation.blocked.heading";
    private static final String BLOCKED_NOTICE = "dratavio.explanation.blocked.notice";
    private static final String CLEARED_HEADING = "dratavio.explanation.cleared.heading";
    private static final String CLEARED_NOTICE = "dratavio.explanation.cleared.notice";
    private static final String BLOCKED_TEXT = "dratavio.explanation.blocked.text";
    private static final String INSTALL = "dratavio.install.notice";
    private static final String INTRO = "dratavio.visual.intro";

    /**
     * ARGB colours passed to setTextColor; BODY and BLUE are also in neutralColor, so a view
     * coloured here still counts as neutral on the next pass.
     */
    private static final int BODY = -14400160;
    private static final int BLUE = -15310959;
    private static final int RED = -6017221;

    /**
     * Panel variant each view's background was built for; weak keys let views of closed screens be
     * collected.
     */
    private static final WeakHashMap<TextView, Integer> PANELS = new WeakHashMap<>();
    /**
     * Views that readable has styled, so ownsTextStyle can keep claiming plain text it set
     * earlier.
     */
    private static final WeakHashMap<TextView, Boolean> OWNED = new WeakHashMap<>();

    public static void markHeading(TextView view) {
        view.setTag(HEADING);
    }

    public static void markBlockedHeading(TextView view) {
        view.setTag(BLOCKED_HEADING);
    }

    public static void markBlockedNotice(TextView view) {
        view.setTag(BLOCKED_NOTICE);
    }

    public static void markClearedHeading(TextView view) {
        view.setTag(CLEARED_HEADING);
    }

    public static void markClearedNotice(TextView view) {
        view.setTag(CLEARED_NOTICE);
    }

    public static void markBlockedText(TextView view) {
        view.setTag(BLOCKED_TEXT);
    }

    /**
     * Special tags always qualify. Otherwise clickable text, a colour outside neutralColor or
     * coloured spans opt out, and only heading or intro tags, or earlier-styled text that still
     * passes isExplanatoryText, qualify.
     */
    public static boolean ownsTextStyle(View view) {
        if (!(view instanceof TextView) || view instanceof Button || view instanceof EditText) return false;
        TextView text = (TextView) view;
        if (specialRole(text.getTag()) >= 0) return true;
        if (text.isClickable() || !neutralColor(text.getCurrentTextColor()) || hasSemanticSpans(text.getText())) {
            return false;
        }
        return HEADING.equals(text.getTag()) || INTRO.equals(text.getTag()) ||
                (OWNED.containsKey(text) && isExplanatoryText(text.getText()));
    }

    /**
     * Recurses depth-first; a hidden child is skipped with its whole subtree because the
     * visibility test comes before the ViewGroup branch.
     */
    public static void apply(Activity activity, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child instanceof ViewGroup) {
                apply(activity, (ViewGroup) child);
                continue;
            }
            if (!(child instanceof TextView) || child instanceof Button || child instanceof EditText) continue;
            TextView text = (TextView) child;
            // Tagged roles bypass the clickable, span and colour checks: variant 8 becomes body
            // text in BODY, and every other role becomes a panel of its own variant.
            int special = specialRole(text.getTag());
            if (special == 8) body(activity, text, BODY);
            else if (special >= 0) panel(activity, text, special);
            else if (text.isClickable() || hasSemanticSpans(text.getText())) continue;
            else {
                String tag = text.getTag() instanceof String ? (String) text.getTag() : "";
                // Untagged, intro and heading text is only touched while its colour is in the
                // neutral set, so a custom colour set elsewhere is kept.
                if (!neutralColor(text.getCurrentTextColor())) continue;
                // Other text must be at most 20sp, compared in pixels through scaledDensity
                // because getTextSize returns pixels, and must pass isExplanatoryText.
                if (INTRO.equals(tag)) slogan(activity, text);
                else if (HEADING.equals(tag)) panel(activity, text, 1);
                else if (text.getTextSize() <= 20f * activity.getResources().getDisplayMetrics().scaledDensity &&
                        isExplanatoryText(text.getText())) body(activity, text);
            }
        }
    }

    /**
     * Variant 0 is neither warning nor important: BODY colour, an 18sp base and 12dp vertical
     * padding outside compact mode.
     */
    public static void mapMessage(Activity activity, TextView text) {
        panel(activity, text, 0);
    }

    private static void slogan(Activity activity, TextView text) {
        readable(activity, text, 20, -14519887);
        Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if (!typeface.equals(text.getTypeface())) text.setTypeface(typeface);
        if (text.getGravity() != Gravity.CENTER) text.setGravity(Gravity.CENTER);
        if (text.getBackground() != null) text.setBackground(null);
        int flags = text.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
        if (flags != text.getPaintFlags()) text.setPaintFlags(flags);
        // Vertical padding drops to 4dp while ConsentController.active reports true.
        int vertical = ConsentController.active(activity) ? 4 : 8;
        padding(text, dp(activity, 8), dp(activity, vertical), dp(activity, 8), dp(activity, vertical));
    }

    private static void body(Activity activity, TextView text) {
        body(activity, text, BODY);
    }

    private static void body(Activity activity, TextView text, int color) {
        readable(activity, text, 18, color);
        if (text.getGravity() != Gravity.CENTER) text.setGravity(Gravity.CENTER);
        boolean compact = DratavioVisualPolicy.compact(activity);
        // Compact mode forces 2dp top and 3dp bottom padding; otherwise existing padding is kept
        // where it is already above 6dp and 8dp. Side padding never changes.
        int top = compact ? dp(activity, 2) : Math.max(text.getPaddingTop(), dp(activity, 6));
        int bottom = compact ? dp(activity, 3) : Math.max(text.getPaddingBottom(), dp(activity, 8));
        padding(text, text.getPaddingLeft(), top, text.getPaddingRight(), bottom);
    }

    private static void panel(Activity activity, TextView text, int variant) {
        // Variants 4 and 5 are warnings; 1, 2, 4 and 6 are important. So 4 gets RED at a 20sp
        // base, 5 its own warning colour at 18sp, 6 BLUE at 20sp, and 0 and 7 BODY at 18sp.
        // Variant 3 gets BODY, a bold face and its own stroke.
        boolean warning = variant == 4 || variant == 5;
        boolean important = variant == 1 || variant == 2 || variant == 4 || variant == 6;
        int color = warning ? (variant == 4 ? RED : -10929599)
                : important ? BLUE : BODY;
        boolean installNotice = variant == 3;
        readable(activity, text, InstallationPaint.noticeTextSize(
                activity, variant, important ? 20 : 18), color, installNotice);
        if (text.getGravity() != Gravity.CENTER) text.setGravity(Gravity.CENTER);
        int vertical = DratavioVisualPolicy.compact(activity) ? 5 : (variant == 1 ? 8 : 12);
        padding(text, dp(activity, 12), dp(activity, vertical), dp(activity, 12), dp(activity, vertical));
        // The drawable is rebuilt only when no variant or a different one is recorded, so a repeat
        // pass keeps it; elevation and shadow change in the same branch.
        Integer old = PANELS.get(text);
        if (old == null || old != variant) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(warning ? (variant == 4 ? -3598 : -2057)
                    : -525569);
            drawable.setCornerRadius(dp(activity, important ? 20 : 18));
            drawable.setStroke(Math.max(1, dp(activity, 2)),
                    warning ? -3646876
                            : installNotice ? -7821105 : -6572326);
            text.setBackground(drawable);
            PANELS.put(text, variant);
            text.setElevation(dp(activity, variant == 5 ? 2 : 0));
            if (variant == 5) WarningShadow.apply(text);
        }
    }

    /**
     * Maps a tag to panel variant 3 to 8; any other tag, including null, HEADING and INTRO, gives
     * -1.
     */
    private static int specialRole(Object tag) {
        if (INSTALL.equals(tag)) return 3;
        if (BLOCKED_HEADING.equals(tag)) return 4;
        if (BLOCKED_NOTICE.equals(tag)) return 5;
        if (CLEARED_HEADING.equals(tag)) return 6;
        if (CLEARED_NOTICE.equals(tag)) return 7;
        if (BLOCKED_TEXT.equals(tag)) return 8;
        return -1;
    }

    private static void readable(Activity activity, TextView text, int sp, int color) {
        readable(activity, text, sp, color, false);
    }

    /**
     * Records the view in OWNED, then sets only what differs. Compact mode subtracts 3sp: 18sp at
     * scaledDensity 2 targets 36px, or 30px compact, and sizes within 0.2px count as equal.
     */
    private static void readable(Activity activity, TextView text, int sp, int color, boolean medium) {
        OWNED.put(text, Boolean.TRUE);
        boolean compact = DratavioVisualPolicy.compact(activity);
        float displaySp = compact ? sp - 3 : sp;
        float px = displaySp * activity.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(text.getTextSize() - px) > 0.2f) text.setTextSize(displaySp);
        if (text.getCurrentTextColor() != color) text.setTextColor(color);
        // Weight changes only when the view already has a typeface; medium means bold style on
        // that family.
        if (text.getTypeface() != null && text.getTypeface().getStyle() != (medium ? Typeface.BOLD : Typeface.NORMAL)) {
            text.setTypeface(text.getTypeface(), medium ? Typeface.BOLD : Typeface.NORMAL);
        }
        float extra = compact ? 0f : dp(activity, 2);
        if (text.getLineSpacingExtra() != extra || text.getLineSpacingMultiplier() != 1.04f) {
            text.setLineSpacing(extra, 1.04f);
        }
    }

    /**
     * Exact ARGB matches only, so any difference in alpha or shade makes a colour non-neutral.
     */
    static boolean neutralColor(int color) {
        return color == -15254953 || color == -12164998 || color == -15189158 ||
                color == -13214857 || color == -12098691 || color == -14519887 ||
                color == BODY || color == BLUE;
    }

    /**
     * Needs 18+ trimmed chars without "://" or "%", 12+ letters and 3+ words, where a word is a
     * run of letters or digits; any digit needs 6+ words. "Version 2 is ready now" has 17 letters
     * and 5 words but a digit, so it fails.
     */
    static boolean isExplanatoryText(CharSequence value) {
        if (value == null) return false;
        String text = value.toString().trim();
        if (text.length() < 18 || text.contains("://") || text.contains("%")) return false;
        int letters = 0, words = 0, digits = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) letters++;
            if (Character.isDigit(c)) digits++;
            boolean part = Character.isLetterOrDigit(c);
            if (part && !inWord) words++;
            inWord = part;
        }
        return letters >= 12 && words >= 3 && (digits <= 0 || words > 5);
    }

    /**
     * Any ForegroundColorSpan anywhere counts, so partly coloured text is left alone.
     */
    private static boolean hasSemanticSpans(CharSequence value) {
        return value instanceof Spanned && ((Spanned) value).getSpans(
                0, value.length(), ForegroundColorSpan.class).length > 0;
    }

    private static void padding(TextView v, int l, int t, int r, int b) {
        if (v.getPaddingLeft() != l || v.getPaddingTop() != t ||
                v.getPaddingRight() != r || v.getPaddingBottom() != b) {
            v.setPadding(l, t, r, b);
        }
    }

    /**
     * Rounds to the nearest pixel: 2dp at density 2.625 gives 5.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Shadow colours used only for variant 5, together with its 2dp elevation.
     */
    private static final class WarningShadow {
        static void apply(TextView view) {
            view.setOutlineAmbientShadowColor(1120426596);
            view.setOutlineSpotShadowColor(1120426596);
        }
    }

    private ExplanationStyle() {}
}
