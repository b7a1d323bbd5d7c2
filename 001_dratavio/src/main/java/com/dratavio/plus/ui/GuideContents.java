/*
 * Shows the guide's contents as a scrollable column of tappable cards, one per section target,
 * preceded by a hint box, in one or two columns depending on width. Scroll requests (top, bottom,
 * a given card, or a saved position) are stored in fields and applied later by applySelection,
 * once the card stack has been laid out. Width changes trigger a rebuild that recomputes each
 * card's top and height and keeps the first visible card, and the progress through it, in view.
 * The listener hears every scroll change and opens a section when a card is clicked.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavio.plus.core.GuideLinks;
import com.dratavio.share.plus.PageTransitions;

import java.util.List;

/** Native contents screen listing the guide sections as cards. */
public final class GuideContents extends FrameLayout {
    public interface Listener {
        void changed();
        void openSection(int index);
    }

    /**
     * ICONS, COLORS, TITLES, DETAILS and TARGETS are parallel arrays read with the same card
     * index, so card i shows ICONS[i] and COLORS[i] and opens TARGETS[i].
     */
    private static final String[] ICONS = {
            "?", "◎", "⊕", "▤", "!", "↻"
    };
    private static final int[] COLORS = {
            0xff147fbe, 0xff108879, 0xff247ab6,
            0xff6848b0, 0xffc85b1a, 0xff087cda
    };

    private final Activity activity;
    private final Listener listener;
    private final String[] TITLES;
    private final String[] DETAILS;
    // Section targets opened by each card.
    private static final int[] TARGETS = {32, 1, 9, 15, 21, 27};

    private final ScrollView scroll;
    /**
     * Content-space top and height of each card's row, filled by rebuild; entryHeight includes the
     * gap below the row, so adding an entry's height to its top gives the next row's top.
     */
    private final int[] entryTop = new int[TARGETS.length];
    private final int[] entryHeight = new int[TARGETS.length];
    /**
     * A requested card or pixel offset waiting for applySelection; -1 means nothing is pending.
     */
    private int pendingScroll = -1, pendingEntry = -1;
    private int restorePixels, builtWidth, restoreEntry;
    /**
     * restoreWidth of -1 means no saved position is waiting; any other value marks a pending
     * restore and takes priority over the other pending requests.
     */
    private int restoreWidth = -1;
    private float restoreFont, restoreFraction;
    /**
     * Set while rebuild runs so a nested call returns at once.
     */
    private boolean rebuilding;

    public GuideContents(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        TITLES = GuideTexts.titles(activity);
        DETAILS = GuideTexts.details(activity);
        setClipChildren(true);
        setClipToPadding(true);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        // Every scroll movement, including the programmatic ones from applySelection, is reported
        // to the listener.
        scroll.setOnScrollChangeListener((view, x, y, ox, oy) -> listener.changed());
        addView(scroll, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        EmptySpaceBranding.install(activity, this);
    }

    private int dp(int d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    public int index() { return 0; }
    public int count() { return 1; }
    /**
     * Returns the last card whose row top is at or above the scroll offset. Cards sharing a row
     * top with the previous card are skipped, so in two columns the left card of a row is
     * reported. Example: tops {60,60,190,190} and scrollY 200 give 2. Before any build all tops
     * are 0 and the result is 0.
     */
    public int firstEntry() {
        int y = scroll.getScrollY(), found = 0;
        for (int i = 0; i < entryTop.length; i++) {
            if (entryTop[i] <= y && (i == 0 || entryTop[i] > entryTop[i - 1]))
                found = i;
        }
        return found;
    }
    public int scrollPosition() { return scroll.getScrollY(); }
    /**
     * Example: the first visible card has top 300 and height 120, scrollY 360, giving 0.5. A
     * height of 0, as before the first build, gives 0.
     */
    public float entryOffsetFraction() {
        int entry = firstEntry();
        return entryHeight[entry] > 0
                ? (scroll.getScrollY() - entryTop[entry]) / (float) entryHeight[entry] : 0f;
    }
    /**
     * Stores a saved position along with the width and font scale it was taken at, so
     * GuideContentsPosition can decide between the raw pixel offset and the card-relative one.
     * Clearing the other pending requests leaves the restore as the only request.
     */
    public void restorePosition(int y, int width, float fontScale, int entry, float fraction) {
        restorePixels = y;
        restoreWidth = width;
        restoreFont = fontScale;
        restoreEntry = entry;
        restoreFraction = fraction;
        pendingEntry = -1;
        pendingScroll = -1;
        post(this::applySelection);
    }
    /**
     * Negative offsets become 0; offsets beyond the end are clamped by ScrollView.scrollTo, which
     * is why last can pass Integer.MAX_VALUE.
     */
    public void restoreScroll(int y) {
        restoreWidth = -1;
        pendingScroll = Math.max(0, y);
        pendingEntry = -1;
        post(this::applySelection);
    }
    public void select(int index) { first(); }
    /**
     * The entry is clamped to a valid card index, so any int is accepted.
     */
    public void selectEntry(int entry) {
        restoreWidth = -1;
        pendingEntry = Math.max(0, Math.min(TARGETS.length - 1, entry));
        pendingScroll = -1;
        post(this::applySelection);
    }
    public void first() { restoreScroll(0); }
    public void last() { restoreScroll(Integer.MAX_VALUE); }

    @Override
    public boolean canScrollVertically(int direction) {
        return scroll != null && scroll.canScrollVertically(direction);
    }

    /**
     * Passes the card stack's height, the viewport height, the caller's reader height and a one-dp
     * value to GuideReadingLayout; with no content built it returns false.
     */
    public boolean needsScrolling(int readerHeight) {
        return scroll.getChildCount() > 0 && GuideReadingLayout.needsScroll(
                scroll.getChildAt(0).getHeight(), scroll.getHeight(), readerHeight, dp(1));
    }

    /**
     * Applies at most one pending request, in the order restore, card, pixel offset. It returns
     * without clearing anything while the content is missing, hidden, awaiting layout or zero
     * high, because entryTop and the scroll range would not be valid yet; the request stays stored
     * and the next onLayout or rebuild posts another attempt.
     */
    private void applySelection() {
        if (scroll.getChildCount() == 0 || getVisibility() != VISIBLE
                || scroll.isLayoutRequested()
                || scroll.getChildAt(0).getHeight() == 0)
            return;
        if (restoreWidth >= 0) {
            scroll.scrollTo(0, GuideContentsPosition.restore(restorePixels, restoreWidth,
                    restoreFont, getWidth(), getResources().getConfiguration().fontScale,
                    entryTop, entryHeight, restoreEntry, restoreFraction));
            restoreWidth = -1;
        } else if (pendingEntry >= 0) {
            scroll.scrollTo(0, entryTop[pendingEntry]);
            pendingEntry = -1;
        } else if (pendingScroll >= 0) {
            scroll.scrollTo(0, pendingScroll);
            pendingScroll = -1;
        }
        // Reached whether or not a request was pending, so the listener also hears about each
        // completed layout pass.
        listener.changed();
    }

    public static boolean supports(List<GuideLinks.Link> links, int pages) {
        return GuideDocumentPolicy.supportsNativeContents(links, pages);
    }

    @Override
    protected void onSizeChanged(int width, int height, int ow, int oh) {
        super.onSizeChanged(width, height, ow, oh);
        // Posted rather than called directly so the view tree is not rebuilt during the
        // size-change callback.
        post(this::rebuild);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds only when the width differs from the one the cards were built for or nothing is
        // built; otherwise the layout pass is used as a retry point for pending scroll requests.
        if (getVisibility() == VISIBLE && (builtWidth != getWidth() || scroll.getChildCount() == 0))
            post(this::rebuild);
        else
            post(this::applySelection);
    }

    private TextView intro() {
        TextView text = new TextView(activity);
        text.setText(GuideTexts.hint(activity));
        text.setTextColor(0xff365b77);
        text.setTextSize(16f);
        text.setIncludeFontPadding(false);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfff7faff);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), 0xff9bb6da);
        text.setBackground(background);
        return text;
    }

    /**
     * Builds throwaway cards and measures them at the exact column width with unbounded height, so
     * each card's wrapped text decides its height; the result is floored at 64dp.
     */
    private int[] measureCards(int width) {
        int[] heights = new int[TITLES.length];
        for (int index = 0; index < TITLES.length; index++) {
            FrameLayout card = card(index);
            card.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heights[index] = Math.max(dp(64), card.getMeasuredHeight());
        }
        return heights;
    }

    /**
     * Replaces the whole card stack for the current width. The position before the swap is
     * captured first, because the new rows change every entryTop. Each row takes the height of its
     * tallest card, and entryTop is computed by summing heights and gaps in the same order the
     * views are added, so the stored tops match where the rows are laid out.
     */
    private void rebuild() {
        if (rebuilding || getVisibility() != VISIBLE || getWidth() <= 0 || getHeight() <= 0)
            return;
        // Same width and already built: nothing to lay out again, only pending scrolling to apply.
        if (builtWidth == getWidth() && scroll.getChildCount() > 0) { applySelection(); return; }
        rebuilding = true;
        int sourceEntry = firstEntry();
        int sourceY = scroll.getScrollY();
        float sourceFraction = entryOffsetFraction();
        // Content width is the view width less 16dp, capped at 820dp and never below 1. Example at
        // density 2 and width 1400px: min(1368, 1640) = 1368, which reaches 560dp (1120px), so two
        // columns of (1368 − 20) / 2 = 674px each.
        int availableWidth = Math.max(1, Math.min(getWidth() - dp(16), dp(820)));
        int gap = dp(10);
        int columns = availableWidth >= dp(560) ? 2 : 1;
        int columnWidth = (availableWidth - gap * (columns - 1)) / columns;
        int[] cardHeights = measureCards(columnWidth);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Equal side padding centres the capped content width inside the view; there is no top
        // padding, so the first tops start right at the hint.
        rows.setPadding((getWidth() - availableWidth) / 2, 0,
                (getWidth() - availableWidth) / 2, dp(12));

        TextView hint = intro();
        hint.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.bottomMargin = gap;
        rows.addView(hint, hintParams);

        // The hint's measured height plus its bottom margin is the top of the first card row.
        int y = hint.getMeasuredHeight() + gap;
        for (int start = 0; start < TARGETS.length; start += columns) {
            LinearLayout row = new LinearLayout(activity);
            int rowHeight = 0;
            // Only real cards count toward the row height; the last row may hold fewer cards than
            // columns.
            for (int column = 0; column < columns && start + column < TARGETS.length; column++)
                rowHeight = Math.max(rowHeight, cardHeights[start + column]);
            for (int column = 0; column < columns; column++) {
                int entry = start + column;
                // A blank View fills an empty column in the last row so the weights keep the
                // single card at column width instead of stretching it.
                View child = entry < TARGETS.length ? card(entry) : new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, rowHeight, 1f);
                if (column > 0) params.leftMargin = gap;
                row.addView(child, params);
                if (entry < TARGETS.length) {
                    entryTop[entry] = y;
                    entryHeight[entry] = rowHeight + gap;
                }
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, rowHeight);
            // No bottom margin after the last row; the rows' own bottom padding provides the end
            // spacing.
            if (start + columns < TARGETS.length) rowParams.bottomMargin = gap;
            rows.addView(row, rowParams);
            y += rowHeight + gap;
        }
        // Only when no request is waiting, the captured card and fraction are mapped onto the new
        // tops. Example: entry 2 at fraction 0.5 with new top 500 and height 200 gives 600. A view
        // scrolled to 0 stays at the top.
        if (pendingScroll < 0 && pendingEntry < 0 && restoreWidth < 0)
            pendingScroll = sourceY == 0 ? 0 : Math.max(0,
                    entryTop[sourceEntry] + Math.round(sourceFraction * entryHeight[sourceEntry]));
        scroll.removeAllViews();
        scroll.addView(rows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        builtWidth = getWidth();
        rebuilding = false;
        // Posted on the scroll view so it runs after the new rows have been laid out.
        scroll.post(this::applySelection);
    }

    private FrameLayout card(int index) {
        FrameLayout card = new FrameLayout(activity);
        card.setMinimumHeight(dp(102));
        card.setClickable(true);
        card.setFocusable(true);
        // The card is announced as a single item combining title and detail, since its inner views
        // are hidden from accessibility and blocked from focus below.
        card.setContentDescription(TITLES[index] + ". " + DETAILS[index]);
        // The click opens the section in TARGETS, not the card index itself.
        PageTransitions.setClick(card, view -> listener.openSection(TARGETS[index]));
        card.setBackground(new ContentsCardBackground());
        card.setElevation(0);
        // The 6dp bottom padding matches the depth the background draws below the card face,
        // keeping the content on the face.
        card.setPadding(0, 0, 0, dp(6));
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        content.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        TextView icon = new TextView(activity);
        icon.setText(ICONS[index]);
        icon.setTextSize(21);
        icon.setTypeface(null, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setIncludeFontPadding(false);
        icon.setTextColor(Color.WHITE);
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(COLORS[index]);
        icon.setBackground(iconBackground);
        content.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(TITLES[index]);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xff173a57);
        title.setIncludeFontPadding(false);
        TextView detail = new TextView(activity);
        detail.setText(DETAILS[index]);
        detail.setTextSize(18);
        detail.setTextColor(0xff365b77);
        detail.setIncludeFontPadding(false);
        text.addView(title, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(-1, -2);
        d.topMargin = dp(4);
        text.addView(detail, d);
        LinearLayout.LayoutParams t = new LinearLayout.LayoutParams(0, -2, 1f);
        t.leftMargin = dp(12);
        content.addView(text, t);

        TextView chevron = new TextView(activity);
        chevron.setText("›");
        chevron.setTextSize(27);
        chevron.setTextColor(COLORS[index]);
        chevron.setGravity(Gravity.CENTER);
        chevron.setIncludeFontPadding(false);
        content.addView(chevron, new LinearLayout.LayoutParams(dp(16), -2));
        content.setClickable(false);
        content.setFocusable(false);
        text.setClickable(false);
        text.setFocusable(false);
        card.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        return card;
    }

    /**
     * Draws a raised card: translucent shadow layers, a gradient face ending 6dp above the bottom,
     * an outline, a light line along the top edge and a darker line along the bottom edge.
     */
    private final class ContentsCardBackground extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            RectF card = new RectF(getBounds());
            float radius = 15f * density;
            float stroke = Math.max(1f, density);
            float front = card.bottom - 6f * density;

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // Layers are drawn from the deepest outward: layer 4 gets alpha 8 and layer 1 alpha
            // 20, each shifted down by its layer count in dp and reaching (layer + 2) dp below the
            // face.
            for (int layer = 4; layer >= 1; layer--) {
                int alpha = 8 + (4 - layer) * 4;
                paint.setColor((alpha << 24) | 0x254c7d);
                canvas.drawRoundRect(new RectF(card.left, card.top + layer * density,
                        card.right, front + (layer + 2) * density), radius, radius, paint);
            }

            // Inset by half the stroke so the outline drawn on this rectangle stays inside the
            // bounds.
            RectF surface = new RectF(card.left + stroke / 2f, card.top + stroke / 2f,
                    card.right - stroke / 2f, front);
            paint.setShader(new LinearGradient(0, surface.top, 0, surface.bottom,
                    0xfffdfeff, 0xffe1ecfb, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(surface, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(0xff8ba8ca);
            canvas.drawRoundRect(surface, radius, radius, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2f * density);
            paint.setColor(0xffffffff);
            // Both edge lines are inset by the corner radius so they stay on the straight part of
            // the edges.
            canvas.drawLine(surface.left + radius, surface.top + 2f * density,
                    surface.right - radius, surface.top + 2f * density, paint);
            paint.setStrokeWidth(3f * density);
            paint.setColor(0xffafc3e0);
            canvas.drawLine(surface.left + radius, surface.bottom - 2f * density,
                    surface.right - radius, surface.bottom - 2f * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        /**
         * Translucent because the shadow layers are only partly opaque.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
