/*
 * Rearranges the "CODE" step of a purchase screen so that a tagged purchase panel, the code field
 * and the activate button fit inside the visible height of the enclosing ScrollView. On its first
 * call arrange() adopts the panel, replacing its six children with nested head, column and row
 * boxes, and keeps a Holder for it in a weak map. Each later call reads session state through
 * reflection and builds a signature of everything that affects the layout. Only when the signature
 * changes, and for two settling passes after that, fit() measures a chain of layout variants from
 * spacious to compact; otherwise apply() reuses the stored variant and geometry. Further static
 * weak maps track which activate buttons this class places, which memory labels memory() rewrote
 * and the field's original margins, and helpers show dialogs and supply texts in five languages.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavio.share.plus.PageTransitions;

import java.util.ArrayList;

import java.util.WeakHashMap;

/**
 * Static-only helper: every piece of state that must outlive one call sits in the static weak maps
 * below, and everything else is rebuilt in a fresh Ctx on each arrange() call.
 */
public final class CodeScreen {
    private CodeScreen() {
    }

    /* Views of an adopted purchase panel and the layout last chosen for it. */
    private static final class Holder {
        /**
         * The panel is the adopted panel; head holds the request number, the note line and gapA;
         * cols holds the left and right columns; row holds the collapsed create button followed by
         * buy.
         */
        LinearLayout panel, row, head, cols, left, right;
        /**
         * number, pcHint and langHint are the panel's original text children; pcHint keeps its
         * text as the fallback status but is given zero height. The other TextViews are created by
         * adopt().
         */
        TextView number, pcHint, langHint, notCode, title1, title2, status, link;
        Button buy, create, retry;
        View gapA, gapD;
        /**
         * Set only while the dialog from askRequest() is showing; run() clears it once the dialog
         * is gone by any route and restores the row's alpha.
         */
        AlertDialog dialog;
        /**
         * Starts empty, so the first measured call always differs from it and triggers fit().
         */
        String signature = "";
        /**
         * Number of extra fit() passes still owed after a signature change; run() counts it down
         * by one per call.
         */
        int settle;
        /**
         * Variant chosen by the last fit(), or the one applied unmeasured; reused whenever the
         * signature is unchanged.
         */
        LayoutVariant layoutVariant;
        /**
         * Null for stacked variants and whenever no measurement was possible; apply() then uses
         * plain sizes and no offsets.
         */
        Geo geo;
        /**
         * False when even the last, most compact variant overflowed the viewport; run() then
         * leaves the scroll position alone instead of pinning it to the top.
         */
        boolean fits = true;
    }

    /* Number of children the purchase panel must have to be adopted. */
    private static final int LI_COUNT = 6;

    /* Measured sizes that let a chosen layout be applied again without measuring. */
    private static final class Geo {
        /**
         * titleMin is the common minimum height of both titles, so the columns line up. buyH is
         * the buy button's height, set equal to the field. panelBottom is the panel's bottom
         * margin that pulls the field up beside the left column. fieldBottom is the field's bottom
         * margin in the row variant. extra is added to gap2 so that the content after the button
         * clears the taller side.
         */
        int titleMin, buyH, panelBottom, fieldBottom, extra;
    }

    /* Which parts one layout shows and how field and button are arranged. */
    private static final class LayoutVariant {
        /**
         * two splits the panel into columns; tight uses the smaller gaps; mem, num, note, stat and
         * cons show the memory label, request number, note line, status line and consent line;
         * showTitle1 and showTitle2 show the titles; row puts the field and the button on one
         * line.
         */
        final boolean two, tight, mem, num, note, stat, cons, showTitle1, showTitle2, row;

        /**
         * The arguments follow the field order, and chain() builds every variant positionally in
         * that order.
         */
        LayoutVariant(boolean two, boolean tight, boolean mem, boolean num, boolean note,
                boolean stat, boolean cons, boolean showTitle1, boolean showTitle2, boolean row) {
            this.two = two;
            this.tight = tight;
            this.mem = mem;
            this.num = num;
            this.note = note;
            this.stat = stat;
            this.cons = cons;
            this.showTitle1 = showTitle1;
            this.showTitle2 = showTitle2;
            this.row = row;
        }
    }

    /**
     * One Holder per adopted panel; later calls find it here instead of adopting again, which
     * would fail once the panel no longer has six children.
     */
    private static final WeakHashMap<LinearLayout, Holder> HOLDERS = new WeakHashMap<>();
    /* Activate buttons whose placement this class currently controls. */
    private static final WeakHashMap<View, Boolean> OWNED = new WeakHashMap<>();
    /* Memory labels rewritten by memory(). */
    private static final WeakHashMap<View, Boolean> MEMORY = new WeakHashMap<>();
    /* The field's margins before they were first changed. */
    private static final WeakHashMap<View, int[]> ORIGINAL = new WeakHashMap<>();
    /**
     * Log tag for the warnings written when a step fails.
     */
    private static final String TAG = "DrataVioCodeScreen";
    /**
     * Text colors are stored as signed ARGB ints, the form that setTextColor and
     * ForegroundColorSpan take.
     */
    private static final int TEXT = -14400160;
    private static final int NAVY = -15255971;
    private static final int BLUE = -14519887;

    /**
     * Public entry point, meant to be called repeatedly for the current step. Anything thrown
     * inside is logged and swallowed, so a layout failure never reaches the caller. Since every
     * helper changes a view only when its value differs, calling it again with nothing changed
     * causes no relayout.
     */
    public static void arrange(LinearLayout body, String step) {
        try {
            run(body, step);
        } catch (Throwable thrown) {
            Log.w(TAG, "arrange failed", thrown);
        }
    }

    /**
     * True only after the last apply() placed the activate button for a two-column or row variant;
     * a stacked variant removes the entry.
     */
    public static boolean owns(View view) {
        return view != null && OWNED.containsKey(view);
    }

    /**
     * Finds the panel and the views around it, derives the status and the signature, and then
     * either fits, refits or reapplies the stored layout before fixing the scroll position.
     */
    private static void run(LinearLayout body, String step) {
        if (body == null) return;
        // The panel is looked up only on the "CODE" step; on any other step the null result ends
        // the call.
        View panel = "CODE".equals(step) ? body.findViewWithTag("dratavio.purchase.panel") : null;
        // An Activity context is needed for the preferences, the reflective calls and the dialogs
        // used further on.
        if (!(panel instanceof LinearLayout) || !(body.getContext() instanceof Activity)) return;
        Ctx ctx = new Ctx();
        ctx.activity = (Activity) body.getContext();
        ctx.body = body;
        LinearLayout layoutPanel = (LinearLayout) panel;
        Holder holder = HOLDERS.get(layoutPanel);
        // When adoption fails, nothing is stored, so the next call tries again with whatever
        // children the panel has by then.
        if (holder == null) {
            holder = adopt(ctx.activity, layoutPanel);
            if (holder == null) return;
            HOLDERS.put(layoutPanel, holder);
        }
        ctx.holder = holder;
        // The dialog may have been closed by back or an outside touch instead of its buttons; in
        // that case the row hidden by askRequest() would otherwise stay invisible.
        if (holder.dialog != null && !holder.dialog.isShowing()) {
            holder.dialog = null;
            if (holder.row.getAlpha() != 1f) holder.row.setAlpha(1f);
        }
        // The explanation heading is hidden on every pass, in case something shows it again.
        View surviving = body.findViewWithTag("dratavio.explanation.heading");
        if (surviving != null && surviving.getVisibility() != View.GONE)
            surviving.setVisibility(View.GONE);
        // Children are read in order: before the first EditText, a view registered by memory()
        // becomes the memory label. After the field, each Button overwrites activate, so the last
        // one wins, and the first other TextView becomes the consent line. The plain gap Views
        // match neither.
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            if (ctx.field == null) {
                if (child instanceof EditText) ctx.field = (EditText) child;
                else if (MEMORY.containsKey(child)) ctx.memory = (TextView) child;
            } else if (child instanceof Button) ctx.activate = (Button) child;
            else if (child instanceof TextView && ctx.consent == null) ctx.consent = (TextView) child;
        }
        // Without the field and the button, none of the moves, gaps or layouts below apply.
        if (ctx.field == null || ctx.activate == null) return;

        // Null when the session cannot be read; number then stays 0 and request stays empty, so
        // the session counts as invalid.
        SharedPreferences session = sessionPrefs(ctx.activity);
        String request = "";
        if (session != null) {
            ctx.number = session.getInt("number", 0);
            request = session.getString("request_id", "");
        }
        SharedPreferences ui = ctx.activity.getSharedPreferences("purchase_ui_v1", Activity.MODE_PRIVATE);
        // Valid needs a positive request number and a non-empty request id; both the status text
        // and the title depend on it.
        ctx.valid = ctx.number > 0 && request != null && !request.isEmpty();
        /* A stored notification status only counts for the current request. */
        String status = "";
        // For example, a status stored for an older request id is ignored, leaving the empty
        // status that falls through to the opened or none text.
        if (ctx.valid && request.equals(ui.getString("bridge_notify_request", ""))) {
            status = ui.getString("bridge_notify_status", "");
        }
        // Open means a checkout was started for this very request.
        boolean open = ctx.valid
                && request.equals(ui.getString("checkout_request", ""));
        ctx.keyboard = keyboard(body);
        ctx.lang = language(ctx.activity);

        // Choice of status text: no valid session, "unknown" or "failed" use the pcHint text;
        // "accepted" uses "sent"; any other value, including empty, uses "opened" when a checkout
        // is open and "none" otherwise.
        if (!ctx.valid || "unknown".equals(status) || "failed".equals(status)) {
            ctx.status = String.valueOf(holder.pcHint.getText());
        } else if ("accepted".equals(status)) {
            ctx.status = Words.get(ctx.lang, "sent");
        } else {
            ctx.status = open ? Words.get(ctx.lang, "opened") : Words.get(ctx.lang, "none");
        }
        /* An accepted request needs no second one. */
        ctx.linkWanted = holder.create.getVisibility() == View.VISIBLE
                && holder.create.isEnabled() && !"accepted".equals(status);

        /* The consent line goes below the activate button. */
        if (ctx.consent != null) {
            // The consent line is moved only when it sits above the button, so later calls leave
            // the order alone.
            int textIndex = body.indexOfChild(ctx.consent);
            int buttonIndex = body.indexOfChild(ctx.activate);
            if (textIndex >= 0 && textIndex < buttonIndex) {
                body.removeView(ctx.consent);
                // The button's index is read again after the removal, because removing the consent
                // line shifted the button up by one.
                body.addView(ctx.consent, body.indexOfChild(ctx.activate) + 1);
            }
            // smaller() and lowerHint() each mark their result, so repeating them on every call
            // has no further effect.
            smaller(ctx.activity, ctx.consent);
        }
        lowerHint(ctx.activity, ctx.field);
        // The gaps are created once and found again by their tags: gap1 goes right after the field
        // and gap2 right after the activate button.
        if ((ctx.gap1 = body.findViewWithTag("dlx.code.gap1")) == null) {
            ctx.gap1 = gap(ctx.activity, 8, "dlx.code.gap1");
            body.addView(ctx.gap1, body.indexOfChild(ctx.field) + 1);
            body.addView(gap(ctx.activity, 14, "dlx.code.gap2"), body.indexOfChild(ctx.activate) + 1);
        }
        // If gap2 is missing although gap1 exists, the call stops before any layout is applied.
        if ((ctx.gap2 = body.findViewWithTag("dlx.code.gap2")) == null) return;

        // Fitting measures against the parent ScrollView's viewport; any other parent takes the
        // unmeasured path below.
        ctx.scroll = body.getParent() instanceof ScrollView ? (ScrollView) body.getParent() : null;
        // Inner is the body's content width, which is 0 before the body's first layout.
        ctx.inner = body.getWidth() - body.getPaddingLeft() - body.getPaddingRight();
        if (ctx.scroll != null) {
            ctx.viewW = ctx.scroll.getWidth();
            ctx.viewH = ctx.scroll.getHeight()
                    - ctx.scroll.getPaddingTop() - ctx.scroll.getPaddingBottom();
        }
        /* Without measured sizes the last known layout is applied as it is. */
        if (ctx.scroll == null || ctx.inner <= 0 || ctx.viewH <= 0) {
            // With no stored variant, the first entry of the chain is used, the most spacious one
            // for the current keyboard state. Geo is null, so no column or row offsets are
            // applied.
            LayoutVariant known = holder.layoutVariant != null ? holder.layoutVariant : chain(ctx)[0];
            apply(ctx, known, null);
            return;
        }
        /* Everything that changes the layout; a new value forces a new fit. */
        StringBuilder signature = new StringBuilder()
                .append(System.identityHashCode(body)).append('|')
                .append(ctx.viewW).append('x').append(ctx.viewH).append('|')
                .append(ctx.inner).append('|').append(ctx.keyboard).append('|')
                .append(ctx.valid).append(ctx.number).append('|')
                .append(ctx.status).append('|').append(ctx.linkWanted).append('|')
                .append(holder.retry.getVisibility()).append('|')
                .append(holder.langHint.getVisibility()).append(holder.langHint.getText())
                .append('|').append(holder.number.getVisibility()).append('|').append(ctx.lang)
                .append('|').append(holder.buy.getText()).append('|')
                .append(holder.buy.getTextSize()).append('|').append(ctx.field.getTextSize())
                .append('|').append(holder.title1.getTextSize()).append('|')
                .append(ctx.memory == null ? "" : String.valueOf(ctx.memory.getText()));
        /* A layout recorded as fitting that is now taller than the viewport gets fitted again. */
        boolean steadyFit = !ctx.keyboard
                && body.getHeight() > ctx.viewH + 2
                && holder.layoutVariant != null && holder.fits;
        // A new signature resets the settle count and fits at once.
        if (!signature.toString().equals(holder.signature)) {
            holder.signature = signature.toString();
            /* Two more fitting passes follow a change. */
            holder.settle = 2;
            // Example: one call with a changed signature sets settle to 2 and fits; the next two
            // calls with the same signature decrement it to 1 and then 0, fitting each time; only
            // the fourth call reuses the stored layout.
            fit(ctx);
        } else if (holder.settle > 0 || steadyFit) {
            // steadyFit alone refits without touching the count.
            if (holder.settle > 0) holder.settle--;
            fit(ctx);
        } else {
            // Reapplying the stored variant with its stored geometry measures nothing.
            apply(ctx, holder.layoutVariant, holder.geo);
        }

        /* A fitting screen stays at the top; with the keyboard open the field is scrolled into view. */
        if (holder.fits) {
            // scrollTo is called only when the view is not already at the top, to avoid redundant
            // scroll events.
            if (ctx.scroll.getScrollY() != 0) ctx.scroll.scrollTo(0, 0);
        } else if (ctx.keyboard && holder.settle > 0) {
            // The field's bounds are converted into the ScrollView's content coordinates to
            // compare them with the scroll position.
            Rect field = new Rect(0, 0, ctx.field.getWidth(), ctx.field.getHeight());
            ctx.scroll.offsetDescendantRectToMyCoords(ctx.field, field);
            if (field.top < ctx.scroll.getScrollY()
                    || field.bottom > ctx.scroll.getScrollY() + ctx.viewH) {
                // Example: a field at top 900 and bottom 1000, with scrollY 0 and viewH 600, ends
                // below the viewport, so the view scrolls to 900 minus 4dp, leaving a small margin
                // above the field.
                ctx.scroll.scrollTo(0, Math.max(0, field.top - dp(ctx.activity, 4)));
            }
        }
    }

    /**
     * Per-call scratch data built by run() and passed to chain(), fit(), geometry() and apply();
     * it is never stored.
     */
    private static final class Ctx {
        Activity activity;
        LinearLayout body;
        Holder holder;
        EditText field;
        Button activate;
        TextView consent, memory;
        View gap1, gap2;
        ScrollView scroll;
        /**
         * keyboard means an EditText has focus and the IME is visible; linkWanted means the create
         * button is visible, enabled and the request is not already accepted.
         */
        boolean keyboard, valid, linkWanted;
        String status, lang;
        /**
         * number comes from the session; inner is the body's content width; viewW and viewH are
         * the ScrollView's width and its height minus vertical padding.
         */
        int number, inner, viewW, viewH;
    }

    /* Layouts from the most spacious to the most compact; fit() takes the first that fits. */
    private static LayoutVariant[] chain(Ctx ctx) {
        // Two-column variants are offered only when the viewport is wider than tall and the
        // content is at least 400dp wide.
        boolean wide = ctx.viewW > ctx.viewH && ctx.inner >= dp(ctx.activity, 400);
        ArrayList<LayoutVariant> layouts = new ArrayList<>();

        // With the keyboard open, every variant is tight and hides the memory label, number, note
        // and status. They then drop the consent line, then title1 and then title2, and the last
        // variant puts the field and the button on one row.
        if (ctx.keyboard) {
            layouts.add(new LayoutVariant(false, true, false, false, false, false, true, true, true, false));
            layouts.add(new LayoutVariant(false, true, false, false, false, false, false, true, true, false));
            if (wide) layouts.add(new LayoutVariant(true, true, false, false, false, false, false, true, true, false));
            layouts.add(new LayoutVariant(false, true, false, false, false, false, false, false, true, false));
            layouts.add(new LayoutVariant(false, true, false, false, false, false, false, false, false, false));
            layouts.add(new LayoutVariant(false, true, false, false, false, false, false, false, false, true));
        } else {
            // Without the keyboard, only the first variant uses the wide gaps; each later one
            // hides more parts. The last entry is also the fallback that fit() keeps when nothing
            // fits.
            layouts.add(new LayoutVariant(false, false, true, true, true, true, true, true, true, false));
            layouts.add(new LayoutVariant(false, true, true, true, true, true, true, true, true, false));
            if (wide) {
                layouts.add(new LayoutVariant(true, false, true, true, true, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, true, true, true, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, false, true, true, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, false, true, false, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, true, false, false, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, false, false, false, true, true, true, true, false));
                layouts.add(new LayoutVariant(true, true, false, false, false, false, true, true, true, false));
            } else {
                layouts.add(new LayoutVariant(false, true, false, true, true, true, true, true, true, false));
                layouts.add(new LayoutVariant(false, true, false, true, true, false, true, true, true, false));
                layouts.add(new LayoutVariant(false, true, false, true, false, false, true, true, true, false));
                layouts.add(new LayoutVariant(false, true, true, false, false, true, true, true, true, false));
                layouts.add(new LayoutVariant(false, true, false, false, false, true, true, true, true, false));
                layouts.add(new LayoutVariant(false, true, false, false, false, false, true, true, true, false));
            }
        }
        return layouts.toArray(new LayoutVariant[0]);
    }

    /**
     * Tries the variants in chain order, measuring the body for each, and stores the first one
     * whose height fits the viewport.
     */
    private static void fit(Ctx ctx) {
        Holder holder = ctx.holder;
        // The memory label's font is set first, because its size changes the measured height of
        // every variant that shows it.
        if (ctx.memory != null) {
            fitMemory(ctx.activity, ctx.memory,
                    ctx.inner - ctx.memory.getPaddingLeft() - ctx.memory.getPaddingRight());
        }
        LayoutVariant[] chain = chain(ctx);
        // Exact width with unspecified height yields the body's natural content height at the
        // current width.
        int exactW = View.MeasureSpec.makeMeasureSpec(ctx.body.getWidth(),
                View.MeasureSpec.EXACTLY);
        int anyH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < chain.length; i++) {
            LayoutVariant layout = chain[i];
            Geo geo = null;
            // Each variant is first applied without geometry, giving the plain sizes that
            // geometry() measures.
            apply(ctx, layout, null);
            if (layout.two || layout.row) {
                /* These layouts need measured sizes for their offsets. */
                ctx.body.measure(exactW, anyH);
                geo = geometry(ctx, layout);
                // Applied a second time with the offsets derived from that measurement; the body
                // is then measured again below.
                apply(ctx, layout, geo);
            }
            ctx.body.measure(exactW, anyH);
            // A single pixel of overflow is tolerated, so rounding does not push the layout to a
            // more compact variant.
            boolean fits = ctx.body.getMeasuredHeight() <= ctx.viewH + 1;
            // The last variant is stored even when it overflows, with fits set to false.
            if (fits || i == chain.length - 1) {
                holder.layoutVariant = layout;
                holder.geo = geo;
                holder.fits = fits;
                break;
            }
        }
        // measure() alone does not lay out the views, so a real layout pass is requested with the
        // chosen variant in place.
        ctx.body.requestLayout();
    }

    /**
     * Derives the offsets for two-column and row variants from the views as just measured. It must
     * run after a measure(), and row variants take the stacked branch because their two flag is
     * false.
     */
    private static Geo geometry(Ctx ctx, LayoutVariant layout) {
        Holder holder = ctx.holder;
        Geo geo = new Geo();
        LinearLayout.LayoutParams fieldP = (LinearLayout.LayoutParams) ctx.field.getLayoutParams();
        LinearLayout.LayoutParams activateP = (LinearLayout.LayoutParams)
                ctx.activate.getLayoutParams();
        int field = ctx.field.getMeasuredHeight();
        int button = ctx.activate.getMeasuredHeight();
        // The field and the button stay in the body below the panel; a negative bottom margin on
        // the panel pulls them up into the right column, beside the buy button.
        if (layout.two) {
            int gutter = dp(ctx.activity, 4);
            int title1H = layout.showTitle1 ? holder.title1.getMeasuredHeight() : 0;
            int title2H = layout.showTitle2 ? holder.title2.getMeasuredHeight() : 0;
            geo.titleMin = Math.max(title1H, title2H);
            geo.buyH = field;
            LinearLayout.LayoutParams buyP = (LinearLayout.LayoutParams) holder.buy.getLayoutParams();
            int rowTop = holder.row.getPaddingTop() + buyP.topMargin;
            // Projected height of the left column once title1 is stretched to titleMin and buy to
            // the field's height, or 0 when the left column is hidden.
            int leftVisible = layout.showTitle1 ? holder.left.getMeasuredHeight() - title1H
                    + geo.titleMin - holder.buy.getMeasuredHeight() + geo.buyH : 0;
            // Top is the distance from the panel's top to the point where the field should start,
            // level with the buy button.
            int top = geo.titleMin + gutter + rowTop;
            int left = Math.max(leftVisible, geo.titleMin);
            int rightContent = field + top + fieldP.bottomMargin + ctx.gap1.getLayoutParams().height
                    + activateP.topMargin + button + activateP.bottomMargin;
            // Example: titleMin 60, gutter 8 and rowTop 0 give top 68; with left 400, no field top
            // margin and no panel padding, panelBottom is 68 − 400 = −332, so the field starts
            // 68px below the panel's top.
            geo.panelBottom = top - fieldP.topMargin - left - holder.panel.getPaddingBottom();
            // Example: when the field, gap1, button and their margins end 306px below the panel's
            // top, extra is 400 − 306 = 94. gap2 then grows by 94, so the content after the button
            // starts below the left column.
            geo.extra = Math.max(0, left - rightContent);
        } else {
            // In the row variant, a bottom margin equal to minus the field's height makes the next
            // child, the button, start level with the field's top.
            geo.fieldBottom = -field;
            // Example: a field 140px tall with a 120px button and a 4px bottom margin gives extra
            // 16, which keeps the content after the button clear of the field's lower edge.
            geo.extra = Math.max(0, field - button - activateP.bottomMargin);
        }
        return geo;
    }

    /**
     * Shows, hides and sizes every part for one variant. Each helper compares before setting, so
     * reapplying the same variant and geometry triggers no relayout. A null geo gives the plain
     * sizes used while measuring.
     */
    private static void apply(Ctx ctx, LayoutVariant layout, Geo geo) {
        Holder holder = ctx.holder;
        Activity activity = ctx.activity;

        if (ctx.memory != null) show(ctx.memory, layout.mem);
        // The head is shown only when title1 is shown, the session is valid and either the number
        // or the note is part of the variant.
        show(holder.head, layout.showTitle1 && ctx.valid && (layout.num || layout.note));
        // The request number is hidden by collapsing its height to 0 rather than by changing its
        // visibility.
        height(holder.number, layout.num ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
        show(holder.notCode, layout.note);
        height(holder.gapA, dp(activity, layout.tight ? 6 : 14));

        boolean stacked = !layout.two;
        // The orientation is changed only when it differs, since setting it triggers a relayout.
        if (holder.cols.getOrientation() != (stacked
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)) {
            holder.cols.setOrientation(stacked
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        int divider = dp(activity, 16);
        column(holder.left, layout.two, 0);
        // The right column gets the 16dp divider as its left margin only when it stands beside a
        // visible left column.
        column(holder.right, layout.two, !layout.two || !layout.showTitle1 ? 0 : divider);
        show(holder.left, layout.showTitle1);

        String exact = Words.get(ctx.lang, "t1");
        // When the number row is hidden but the session is valid, the request number is appended
        // to title1 after the numero sign and a no-break space, so it stays on screen.
        setText(holder.title1, layout.num || !ctx.valid ? exact
                : exact + "   \u2116\u00a0" + ctx.number);
        setText(holder.title2, Words.get(ctx.lang, "t2"));
        setText(holder.notCode, Words.get(ctx.lang, "notcode"));
        /* Two columns halve the width available to the link. */
        int otherW = layout.two && ctx.inner > 0 ? (ctx.inner - divider) / 2 : ctx.inner;
        // Example: at density 2 with inner 800, divider is 32 and the two-column width is (800 −
        // 32) / 2 = 384, so the link may use 376px before oneLine() shrinks it.
        oneLine(activity, holder.link, Words.get(ctx.lang, "other"), otherW - dp(activity, 4));
        setText(holder.status, ctx.status);
        // An empty status stays hidden even when the variant allows the status line.
        show(holder.status, layout.stat && ctx.status.length() > 0);
        // The link follows linkWanted in every variant.
        show(holder.link, ctx.linkWanted);
        int linkH = dp(activity, layout.tight ? 34 : 44);
        if (holder.link.getMinHeight() != linkH) holder.link.setMinHeight(linkH);

        // gapD separates the two titles only when they are stacked and both are shown.
        height(holder.gapD, layout.two || !layout.showTitle1 || !layout.showTitle2
                ? 0 : dp(activity, layout.tight ? 8 : 18));

        show(holder.title2, layout.showTitle2);
        // Outside a measured two-column layout, the minimum heights go back to 0 and buy goes back
        // to wrapping, which undoes an earlier two-column pass.
        int titleMin = layout.two && geo != null ? geo.titleMin : 0;
        minHeight(holder.title1, titleMin);
        minHeight(holder.title2, titleMin);
        height(holder.buy, layout.two && geo != null ? geo.buyH : LinearLayout.LayoutParams.WRAP_CONTENT);
        // In the row variant, gap1 would sit between the field and the button, which share a line,
        // so it is collapsed.
        height(ctx.gap1, layout.row ? 0 : dp(activity, layout.tight ? 4 : 8));
        height(ctx.gap2, dp(activity, layout.tight ? 6 : 14)
                + (geo == null ? 0 : geo.extra));
        if (ctx.consent != null) show(ctx.consent, layout.cons);

        // place() needs a known width, so the unmeasured path stops here with only visibility and
        // text applied.
        if (ctx.inner <= 0) return;
        LinearLayout.LayoutParams panelP =
                (LinearLayout.LayoutParams) holder.panel.getLayoutParams();
        // The panel's bottom margin is nonzero only in a measured two-column layout; every other
        // variant resets it to 0.
        int ejectBottom = layout.two && geo != null ? geo.panelBottom : 0;
        if (panelP.bottomMargin != ejectBottom) {
            panelP.bottomMargin = ejectBottom;
            holder.panel.setLayoutParams(panelP);
        }

        /* The field's original margins are recorded once. */
        int[] margins = ORIGINAL.get(ctx.field);
        // They are recorded on the first apply(), before any place() changes them, so every later
        // variant restores from the true originals.
        if (margins == null) {
            LinearLayout.LayoutParams real =
                    (LinearLayout.LayoutParams) ctx.field.getLayoutParams();
            margins = new int[]{real.topMargin, real.bottomMargin};
            ORIGINAL.put(ctx.field, margins);
        }

        // A smaller lift is used in compact landscape, where height is scarce.
        int lift = dp(activity, compact(activity) ? 2 : 4);
        if (layout.two) {
            int column = (ctx.inner - divider) / 2;
            // Both the field and the button take one column's width with right gravity, so they
            // fall into the right column once the panel's negative margin has lifted them.
            place(ctx.field, column, Gravity.RIGHT,
                    margins[0], margins[1]);
            OWNED.put(ctx.activate, Boolean.TRUE);
            place(ctx.activate, column, Gravity.RIGHT, lift, lift);
        } else if (layout.row) {
            /* Field and button side by side; the button takes at most 44% of the width. */
            int button = Math.min(dp(activity, 230), Math.round(ctx.inner * 0.44f));
            // Example: at density 2 with inner 700, 230dp is 460px and 44% is 308px, so the button
            // gets 308 and the field 700 − 308 − 32 = 360.
            int field = ctx.inner - button - divider;
            place(ctx.field, field, Gravity.LEFT, margins[0],
                    geo == null ? margins[1] : geo.fieldBottom);
            OWNED.put(ctx.activate, Boolean.TRUE);
            place(ctx.activate, button, Gravity.RIGHT, 0, lift);
        } else {
            place(ctx.field, LinearLayout.LayoutParams.MATCH_PARENT,
                    -1, margins[0], margins[1]);
            // In the stacked variant the placement belongs to the screen again, so owns() turns
            // false.
            OWNED.remove(ctx.activate);
            // The button is centered and capped at 440dp, so it does not stretch across wide
            // screens.
            place(ctx.activate, Math.min(ctx.inner, dp(activity, 440)),
                    Gravity.CENTER_HORIZONTAL, lift, lift);
        }
    }

    /**
     * In two-column mode each column gets width 0 and weight 1, so they split the row evenly;
     * stacked columns match the parent's width with no weight.
     */
    private static void column(LinearLayout column, boolean two, int left) {
        LinearLayout.LayoutParams p =
                (LinearLayout.LayoutParams) column.getLayoutParams();
        int width = two ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
        float weight = two ? 1f : 0f;
        if (p.width != width || p.weight != weight || p.leftMargin != left) {
            p.width = width;
            p.weight = weight;
            p.leftMargin = left;
            column.setLayoutParams(p);
        }
    }

    /**
     * Height is always reset to WRAP_CONTENT; when nothing differs, the early return avoids a
     * setLayoutParams call and the relayout it causes.
     */
    private static void place(View child, int width, int gravity, int top, int bottom) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) child.getLayoutParams();
        if (p.width == width && p.height == LinearLayout.LayoutParams.WRAP_CONTENT
                && p.gravity == gravity && p.topMargin == top && p.bottomMargin == bottom) return;
        p.width = width;
        p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        p.gravity = gravity;
        p.topMargin = top;
        p.bottomMargin = bottom;
        child.setLayoutParams(p);
    }

    private static void height(View child, int height) {
        // A view without layout params is skipped.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p != null && p.height != height) {
            p.height = height;
            child.setLayoutParams(p);
        }
    }

    /* Shrinks the text down to 13sp at the smallest so it stays on one line. */
    private static void oneLine(Activity activity, TextView view, String text, int maxWidth) {
        // A shrink value of 0 means the view keeps its own text size with no size span.
        int shrink = 0;
        if (maxWidth > 0) {
            TextPaint paint = new TextPaint(view.getPaint());
            if (paint.measureText(text) > maxWidth) {
                // Sizes from 17sp down to 14sp are measured in turn; if none fits, the loop ends
                // at 13 without measuring, so 13sp is used whether it fits or not. Example: too
                // wide at 17, fits at 16, so 16sp is chosen.
                for (shrink = 17; shrink > 13; shrink--) {
                    paint.setTextSize(spToPx(activity, shrink));
                    if (paint.measureText(text) <= maxWidth) {
                        break;
                    }
                }
            }
        }
        CharSequence current = view.getText();
        AbsoluteSizeSpan[] spans = current instanceof Spanned
                ? ((Spanned) current).getSpans(0, current.length(), AbsoluteSizeSpan.class)
                : new AbsoluteSizeSpan[0];
        // The current size counts only when exactly one size span is present; any other state
        // reads as 0 and is rewritten.
        int currentSize = spans.length == 1 ? spans[0].getSize() : 0;
        int targetSize = shrink == 0 ? 0 : spToPx(activity, shrink);
        // Text and size already match, so no new text is set and no relayout follows.
        if (text.contentEquals(current) && currentSize == targetSize) return;
        if (shrink == 0) {
            // Plain text also removes a span left by an earlier, narrower pass.
            view.setText(text);
            return;
        }
        SpannableString shrunk = new SpannableString(text);
        shrunk.setSpan(new AbsoluteSizeSpan(spToPx(activity, shrink)),
                0, shrunk.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(shrunk);
    }

    private static void minHeight(TextView view, int minimum) {
        // A negative reading counts as 0, so it compares equal to a requested minimum of 0.
        if (Math.max(0, view.getMinHeight()) != minimum) view.setMinHeight(minimum);
    }

    private static boolean compact(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // Compact means landscape with a screen height under 480dp; apply() then uses the smaller
        // lift.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.screenHeightDp < 480;
    }

    /* Takes over the purchase panel if it has exactly the expected six children and rebuilds it. */
    private static Holder adopt(Activity activity, LinearLayout panel) {
        // A second adoption of the same panel fails here, because the rebuilt panel keeps only two
        // children.
        if (panel.getChildCount() != LI_COUNT) return null;
        View n = panel.getChildAt(0), pc = panel.getChildAt(1), lang = panel.getChildAt(2),
                buy = panel.getChildAt(3), create = panel.getChildAt(4), retry = panel.getChildAt(5);
        // The shape must match exactly: a tagged number TextView, then two TextViews that are not
        // Buttons, then three Buttons. Any difference leaves the panel untouched.
        if (!(n instanceof TextView) || !"dratavio.request.number".equals(n.getTag())
                || !(pc instanceof TextView) || pc instanceof Button
                || !(lang instanceof TextView) || lang instanceof Button
                || !(buy instanceof Button) || !(create instanceof Button)
                || !(retry instanceof Button)) {
            return null;
        }
        Holder holder = new Holder();
        holder.panel = panel;
        holder.number = (TextView) n;
        holder.pcHint = (TextView) pc;
        holder.langHint = (TextView) lang;
        holder.buy = (Button) buy;
        holder.create = (Button) create;
        holder.retry = (Button) retry;

        // The original children are detached first, because a view can have only one parent, and
        // they are about to be added to the new boxes.
        panel.removeAllViews();
        panel.setOrientation(LinearLayout.VERTICAL);
        holder.notCode = line(activity, 14, false, TEXT, "dlx.code.notcode");
        holder.title1 = line(activity, 17, true, NAVY, "dlx.code.t1");
        holder.title2 = line(activity, 17, true, NAVY, "dlx.code.t2");
        holder.status = line(activity, 15, false, TEXT, "dlx.code.status");
        holder.link = line(activity, 18, false, BLUE, "dlx.code.other");
        // The underline flag is added to the existing paint flags, so the other flags are kept.
        holder.link.setPaintFlags(holder.link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        holder.link.setMinHeight(dp(activity, 44));
        holder.link.setGravity(Gravity.CENTER);
        holder.link.setClickable(true);
        holder.link.setFocusable(true);
        // A tap on the link opens the dialog that offers paying or requesting the code.
        PageTransitions.setClick(holder.link, view -> askRequest(activity, holder));

        holder.row = box(activity, "dlx.code.row");
        /* The create button stays in the panel, but collapsed; the link reaches it through the dialog. */
        holder.create.setFocusable(false);
        // Zero-by-zero params keep the create button in the panel without taking any space;
        // askRequest() still reads its state and clicks it.
        holder.row.addView(holder.create, new LinearLayout.LayoutParams(0, 0));
        holder.row.addView(holder.buy, new LinearLayout.LayoutParams(-1, -2));

        holder.head = box(activity, "dlx.code.head");
        holder.head.addView(holder.number, new LinearLayout.LayoutParams(-1, -2));
        holder.head.addView(holder.notCode, new LinearLayout.LayoutParams(-1, -2));
        holder.head.addView(holder.gapA = gap(activity, 14, null));

        holder.left = box(activity, "dlx.code.left");
        holder.left.addView(holder.title1, new LinearLayout.LayoutParams(-1, -2));
        holder.left.addView(gap(activity, 4, null));
        holder.left.addView(holder.row, new LinearLayout.LayoutParams(-1, -2));
        holder.left.addView(holder.retry, new LinearLayout.LayoutParams(-1, -2));
        holder.left.addView(gap(activity, 4, null));
        holder.left.addView(holder.status, new LinearLayout.LayoutParams(-1, -2));
        // pcHint is given zero height: its text still serves as the fallback status, but it never
        // takes space.
        holder.left.addView(holder.pcHint, new LinearLayout.LayoutParams(-1, 0));
        holder.left.addView(holder.langHint, new LinearLayout.LayoutParams(-1, -2));
        holder.left.addView(holder.link, new LinearLayout.LayoutParams(-1, -2));

        holder.right = box(activity, "dlx.code.right");
        holder.right.addView(holder.gapD = gap(activity, 18, null));
        holder.right.addView(holder.title2, new LinearLayout.LayoutParams(-1, -2));

        holder.cols = box(activity, "dlx.code.cols");
        // Baseline alignment is off so that side-by-side columns are not shifted vertically to
        // line up their text baselines.
        holder.cols.setBaselineAligned(false);
        // These params are only a start; column() rewrites width, weight and margin for each
        // variant.
        holder.cols.addView(holder.left, new LinearLayout.LayoutParams(-1, -2));
        holder.cols.addView(holder.right, new LinearLayout.LayoutParams(-1, -2));

        panel.addView(holder.head, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(holder.cols, new LinearLayout.LayoutParams(-1, -2));
        return holder;
    }

    /**
     * Every box starts vertical and carries a tag, so it can be found with findViewWithTag.
     */
    private static LinearLayout box(Activity activity, String name) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(name);
        return box;
    }

    /* Asks whether to buy the code or request it from the seller anyway. */
    private static void askRequest(Activity activity, Holder holder) {
        try {
            // A finishing or destroyed activity cannot show a dialog, so the tap is ignored.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // The dialog is offered only while the create button is visible and enabled, the same
            // condition run() uses for showing the link.
            if (holder.create.getVisibility() != View.VISIBLE || !holder.create.isEnabled()) return;
            String lang = language(activity);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(activity, 20), dp(activity, 20),
                    dp(activity, 20), dp(activity, 16));
            TextView text = new TextView(activity);
            text.setText(Words.get(lang, "ask"));
            text.setTextSize(17);
            text.setTextColor(NAVY);
            text.setGravity(Gravity.CENTER);
            text.setLineSpacing(dp(activity, 2), 1f);
            content.addView(text, new LinearLayout.LayoutParams(-1, -2));
            // The pay button copies buy's text and enabled state, so a disabled buy stays disabled
            // in the dialog.
            Button pay = dialogButton(activity, String.valueOf(holder.buy.getText()),
                    true, holder.buy.isEnabled());
            Button request = dialogButton(activity, Words.get(lang, "ask_request"), false, true);
            LinearLayout.LayoutParams payP =
                    new LinearLayout.LayoutParams(-1, -2);
            payP.topMargin = dp(activity, 18);
            LinearLayout.LayoutParams requestP =
                    new LinearLayout.LayoutParams(-1, -2);
            requestP.topMargin = dp(activity, 12);
            content.addView(pay, payP);
            content.addView(request, requestP);
            // The dialog is created before the click handlers so that both lambdas can capture it.
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
            PageTransitions.setClick(pay, view -> {
                dialog.dismiss();
                holder.row.setAlpha(1f);
                // performClick runs the buy button's own click handler, so the dialog adds no
                // purchase logic of its own.
                holder.buy.performClick();
            });
            PageTransitions.setClick(request, view -> {
                dialog.dismiss();
                holder.row.setAlpha(1f);
                // Likewise, the request button runs create's own handler.
                holder.create.performClick();
            });
            // When the shared dialog styling cannot be found or fails, the dialog is shown
            // plainly.
            if (!styledShow(dialog)) dialog.show();
            /* The button row stays hidden while the dialog is showing. */
            if (dialog.isShowing()) {
                // Storing the dialog lets run() notice when it has been closed by other means and
                // restore the row.
                holder.dialog = dialog;
                holder.row.setAlpha(0f);
            }
        } catch (Throwable thrown) {
            Log.w(TAG, "askRequest failed", thrown);
        }
    }

    /**
     * Builds one dialog button with large text and a 56dp minimum height, styled by the activity's
     * own styleButton method when it has one.
     */
    private static Button dialogButton(Activity activity, String text,
            boolean primary, boolean enabled) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(18);
        /* The activity's own button styling, if it has one. */
        try {
            // getDeclaredMethod looks only at the activity's own class, not at its superclasses;
            // if the method is missing or fails, the defaults set above remain and a warning is
            // logged.
            java.lang.reflect.Method style = activity.getClass().getDeclaredMethod("styleButton",
                    Button.class, boolean.class, boolean.class);
            style.setAccessible(true);
            style.invoke(activity, button, primary, enabled);
        } catch (Throwable thrown) {
            Log.w(TAG, "styleButton unavailable", thrown);
        }
        // Enabled is applied after the styling, so the passed value is the final state whatever
        // styleButton did.
        button.setEnabled(enabled);
        // Both the TextView minimum and the View minimum are set, so neither limit lets the button
        // shrink below 56dp.
        button.setMinHeight(dp(activity, 56));
        button.setMinimumHeight(dp(activity, 56));
        return button;
    }

    /**
     * Returns true only when the shared show(AlertDialog) method was found and ran without
     * throwing; the caller then skips its own show().
     */
    private static boolean styledShow(AlertDialog dialog) {
        try {
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle");
            java.lang.reflect.Method show = style.getDeclaredMethod("show", AlertDialog.class);
            show.setAccessible(true);
            show.invoke(null, dialog);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* Tells the user that up to six digits are a request number, not an access code. */
    public static boolean notACode(Activity activity, String code) {
        if (activity == null || code == null) return false;
        try {
            // Example: "12 34-5" becomes "12345", five digits, so the dialog is shown; "1234567"
            // is too long and "AB12" has a non-digit, and both return false.
            String digits = code.replace(" ", "").replace("-", "").trim();
            // Input that is empty after removing spaces and dashes is not treated as a request
            // number.
            if (digits.isEmpty() || digits.length() > 6) return false;
            for (int i = 0; i < digits.length(); i++) {
                if (!Character.isDigit(digits.charAt(i))) return false;
            }
            String lang = language(activity);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(Words.get(lang, "number_typed"))
                    .setPositiveButton(Words.get(lang, "ok"), null);
            if (!styledShow(dialog)) dialog.show();
            return true;
        } catch (Throwable thrown) {
            Log.w(TAG, "notACode failed", thrown);
            return false;
        }
    }

    /**
     * Same lookup as the AlertDialog overload, but passing the builder to DialogStyle.show.
     */
    private static boolean styledShow(AlertDialog.Builder builder) {
        try {
            Class<?> style = Class.forName("com.dratavio.plus.ui.DialogStyle");
            java.lang.reflect.Method show = style.getDeclaredMethod("show", AlertDialog.Builder.class);
            show.setAccessible(true);
            show.invoke(null, builder);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* Rewrites the memory label's first part when it shows both sizes; the rest after a blank line is kept. */
    public static void memory(TextView memory) {
        if (memory == null) return;
        try {
            Context context = memory.getContext();
            String old = String.valueOf(memory.getText());
            int cut = old.indexOf("\n\n");
            // The tail starts at the first blank line and keeps it, so the appended text stays
            // separated from the new lines.
            String tail = cut >= 0 ? old.substring(cut) : "";
            Class<?> budget = Class.forName("com.dratavio.plus.ui.InstallationSpaceBudget");
            Class<?> text = Class.forName("com.dratavio.plus.ui.MapStorageText");
            Class<?> policy = Class.forName("com.dratavio.plus.maps.MapSpacePolicy");
            java.lang.reflect.Method requiredMethod = budget.getDeclaredMethod(
                    "required", Context.class, long.class);
            java.lang.reflect.Method lang = text.getDeclaredMethod("lang", Context.class);
            java.lang.reflect.Method gb = policy.getDeclaredMethod(
                    "gb", long.class, boolean.class, String.class);
            requiredMethod.setAccessible(true);
            lang.setAccessible(true);
            gb.setAccessible(true);
            String language = String.valueOf(lang.invoke(null, context));
            // The installed size comes from the "size" value in "dratavio_install_space", with 0
            // when it is absent; both values are formatted by the same gb method and language.
            String installed = String.valueOf(gb.invoke(null,
                    context.getSharedPreferences("dratavio_install_space", Context.MODE_PRIVATE).getLong("size", 0L), true, language));
            String required = String.valueOf(gb.invoke(null,
                    (Long) requiredMethod.invoke(null, context, 0L), true, language));
            // A label that does not show both formatted values is left exactly as it was.
            if (!old.contains(installed) || !old.contains(required)) return;
            String ui = language(context);
            // whole() drops a trailing zero decimal, so "2,0" appears as "2" in the rewritten
            // lines.
            String filesLine = String.format(Words.get(ui, "mem1"), whole(installed))
                    + "\n" + String.format(Words.get(ui, "mem2"), whole(required));
            SpannableStringBuilder builder = new SpannableStringBuilder(filesLine);
            // The typeface span covers exactly the two new lines; fitMemory() uses its end to know
            // where the lines to shrink stop.
            builder.setSpan(new TypefaceSpan("sans-serif-medium"), 0, filesLine.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(NAVY), 0, filesLine.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(tail);
            memory.setText(builder);
            memory.setGravity(Gravity.CENTER);
            // Registration is what lets run() tell the memory label apart from other views above
            // the field.
            MEMORY.put(memory, Boolean.TRUE);
        } catch (Throwable thrown) {
            Log.w(TAG, "memory label left as it was", thrown);
        }
    }

    /* Shrinks the two size lines, down to 13sp at the smallest, so each fits the width. */
    private static void fitMemory(Activity activity, TextView memory, int originalWidth) {
        CharSequence current = memory.getText();
        // Plain text means memory() never rewrote this label, and a zero width means the body has
        // not been measured yet.
        if (!(current instanceof Spanned) || originalWidth <= 0) return;
        Spanned spanned = (Spanned) current;
        TypefaceSpan[] bold = spanned.getSpans(0, current.length(), TypefaceSpan.class);
        if (bold.length == 0) return;
        int names = spanned.getSpanEnd(bold[0]);
        TextPaint paint = new TextPaint(memory.getPaint());
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        int chosen;
        // Same descent as oneLine(): 18sp down to 14sp are measured, and 13sp is used without
        // measuring when none of them fits.
        for (chosen = 18; chosen > 13; chosen--) {
            paint.setTextSize(spToPx(activity, chosen));
            float width = 0;
            for (String line : current.subSequence(0, names).toString().split("\n")) {
                width = Math.max(width, paint.measureText(line));
            }
            if (width <= originalWidth) {
                break;
            }
        }
        AbsoluteSizeSpan[] existing = spanned.getSpans(0, names, AbsoluteSizeSpan.class);
        // Skipped when nothing would change: either no size span and 18sp still fits, or exactly
        // one span of the chosen size.
        if (existing.length == 0 ? chosen == 18
                : existing.length == 1 && existing[0].getSize() == spToPx(activity, chosen)) return;
        SpannableStringBuilder copy = new SpannableStringBuilder(current);
        AbsoluteSizeSpan[] mutableSpans =
                copy.getSpans(0, copy.length(), AbsoluteSizeSpan.class);
        // All size spans are removed from the copy before the new one is added, so spans do not
        // stack across calls.
        for (AbsoluteSizeSpan span : mutableSpans) copy.removeSpan(span);
        // At 18sp no span is added, and the label's own text size applies.
        if (chosen < 18) {
            copy.setSpan(new AbsoluteSizeSpan(spToPx(activity, chosen)), 0, names,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        memory.setText(copy);
    }

    private static int spToPx(Context context, float sp) {
        // Uses the display's scaled density, so the user's font scale is included.
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Example: "2,0" and "2.0" become "2", while "2,5" is returned unchanged.
     */
    private static String whole(String value) {
        if (value.endsWith(",0") || value.endsWith(".0")) {
            return value.substring(0, value.length() - 2);
        }
        return value;
    }

    /**
     * Centers the consent text and sets it to 14sp once; an existing size span marks the text as
     * already done.
     */
    private static void smaller(Activity activity, TextView view) {
        if (view.getGravity() != Gravity.CENTER) view.setGravity(Gravity.CENTER);
        CharSequence old = view.getText();
        if (old == null || old.length() == 0
                || (old instanceof Spanned && ((Spanned) old)
                .getSpans(0, old.length(), AbsoluteSizeSpan.class).length > 0)) return;
        SpannableString shown = new SpannableString(old.toString());
        shown.setSpan(new AbsoluteSizeSpan(spToPx(activity, 14)),
                0, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The current text color is fixed into a span, so the view's color later travels with the
        // text.
        shown.setSpan(new ForegroundColorSpan(view.getCurrentTextColor()), 0, shown.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(shown);
    }

    /* Sets the hint to 16sp and moves it 4dp down, once. */
    private static void lowerHint(Activity activity, EditText edit) {
        CharSequence old = edit.getHint();
        if (old == null || old.length() == 0) return;
        // The Lower span marks a hint that is already done, so it is not wrapped twice.
        if (old instanceof Spanned && ((Spanned) old).getSpans(0, old.length(), Lower.class).length > 0) return;
        SpannableString shown = new SpannableString(old.toString());
        shown.setSpan(new AbsoluteSizeSpan(spToPx(activity, 16)), 0, shown.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        shown.setSpan(new Lower(dp(activity, 4)), 0, shown.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        edit.setHint(shown);
    }

    /**
     * A positive baseline shift moves the glyphs down by px. It is applied both when measuring and
     * when drawing, so the layout makes room for the shift.
     */
    private static final class Lower extends MetricAffectingSpan {
        private final int px;

        Lower(int px) {
            this.px = px;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += px;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += px;
        }
    }

    /**
     * Builds a centered, tagged text line of the given sp size, color and weight; adopt() uses it
     * for every new text in the panel.
     */
    private static TextView line(Activity activity, int sp, boolean bold, int color, String name) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTag(name);
        view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * A blank spacer that matches the parent's width with a fixed dp height; the tag is optional
     * and is set only for gaps that run() must find again.
     */
    private static View gap(Activity activity, int dp, String tag) {
        View view = new View(activity);
        if (tag != null) view.setTag(tag);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, dp)));
        return view;
    }

    private static void show(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden parts take no space in the measured height.
        int wanted = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != wanted) view.setVisibility(wanted);
    }

    private static void setText(TextView view, String text) {
        // The comparison avoids a setText call and the relayout it causes when the text is
        // unchanged.
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /* True when an EditText has focus and the soft keyboard is shown. */
    private static boolean keyboard(View root) {
        // A keyboard shown for anything other than an EditText counts as closed.
        if (!(root.findFocus() instanceof EditText)) return false;
        WindowInsets insets = root.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Reads the session preferences through the activity's own no-arg session() method and the
     * returned object's field "p"; any failure along the way yields null.
     */
    private static SharedPreferences sessionPrefs(Activity activity) {
        try {
            java.lang.reflect.Method session = activity.getClass().getDeclaredMethod("session");
            session.setAccessible(true);
            Object value = session.invoke(activity);
            java.lang.reflect.Field preferences = value.getClass().getDeclaredField("p");
            preferences.setAccessible(true);
            return (SharedPreferences) preferences.get(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to "en" when the shared language lookup is missing or throws.
     */
    private static String language(Context context) {
        try {
            Class<?> texts = Class.forName("com.dratavio.plus.Texts");
            java.lang.reflect.Method language =
                    texts.getDeclaredMethod("language", Context.class);
            language.setAccessible(true);
            return String.valueOf(language.invoke(null, context));
        } catch (Throwable ignored) {
            return "en";
        }
    }

    /**
     * Converts dp to whole pixels with the display density, rounded to the nearest pixel.
     */
    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /* Texts in ru, uk, pl, en and de; any other language gets English. */
    static final class Words {
        private Words() {
        }

        /**
         * Columns are ordered ru, uk, pl, en, de; any other code, null included, reads column 3,
         * English.
         */
        static String get(String lang, String key) {
            String[] row = row(key);
            int column;
            if ("ru".equals(lang)) column = 0;
            else if ("uk".equals(lang)) column = 1;
            else if ("pl".equals(lang)) column = 2;
            else if ("de".equals(lang)) column = 4;
            else column = 3;
            return row[column];
        }

        private static String[] row(String key) {
            // Any key without its own case, "ok" among them, gets the default row of
            // acknowledgement texts.
            switch (key) {
                case "t1":
                    return new String[]{"Ещё нет кода?", "Ще немає коду?",
                            "Nie masz jeszcze kodu?", "No code yet?", "Noch kein Code?"};
                case "t2":
                    return new String[]{"Код уже есть?", "Код уже є?",
                            "Masz już kod?", "Already have a code?", "Schon einen Code?"};
                case "notcode":
                    return new String[]{"Это номер запроса, а не код.",
                            "Це номер запиту, а не код.",
                            "To numer zgłoszenia, a nie kod.",
                            "This is the request number, not the code.",
                            "Das ist die Anfragenummer, nicht der Code."};
                case "number_typed":
                    return new String[]{"Вы ввели номер запроса, а не код доступа.\n\n"
                            + "Код состоит из 12 знаков вида XXXX-XXXX-XXXX. "
                            + "Он придёт от продавца или на e-mail после оплаты.",
                            "Ви ввели номер запиту, а не код доступу.\n\n"
                            + "Код складається з 12 знаків виду XXXX-XXXX-XXXX. "
                            + "Він надійде від продавця або на e-mail після оплати.",
                            "Wpisano numer zgłoszenia, a nie kod dostępu.\n\n"
                            + "Kod ma 12 znaków w postaci XXXX-XXXX-XXXX. "
                            + "Przyjdzie od sprzedawcy albo e-mailem po płatności.",
                            "You entered the request number, not the access code.\n\n"
                            + "The code has 12 characters and looks like XXXX-XXXX-XXXX. "
                            + "It comes from the seller or by e-mail after payment.",
                            "Sie haben die Anfragenummer eingegeben, nicht den Zugangscode.\n\n"
                            + "Der Code hat 12 Zeichen in der Form XXXX-XXXX-XXXX. "
                            + "Er kommt vom Verkäufer oder nach der Zahlung per E-Mail."};
                case "none":
                    return new String[]{"После оплаты код придёт на указанный вами e-mail.",
                            "Після оплати код надійде на вказаний вами e-mail.",
                            "Po opłaceniu kod przyjdzie na podany przez Ciebie e-mail.",
                            "After payment the code will arrive at the e-mail address you provide.",
                            "Nach der Zahlung kommt der Code an die von Ihnen angegebene E-Mail-Adresse."};
                case "sent":
                    return new String[]{"Запрос передан продавцу. Дождитесь кода и введите его ниже.",
                            "Запит передано продавцю. Дочекайтеся коду і введіть його нижче.",
                            "Zgłoszenie przekazano sprzedawcy. Poczekaj na kod i wpisz go poniżej.",
                            "The request was sent to the seller. Wait for the code and enter it below.",
                            "Die Anfrage wurde an den Verkäufer gesendet. Warten Sie auf den Code und geben Sie ihn unten ein."};
                case "opened":
                    return new String[]{"Если вы оплатили — код придёт на указанный вами e-mail.",
                            "Якщо ви оплатили — код надійде на вказаний вами e-mail.",
                            "Jeśli opłacono — kod przyjdzie na podany przez Ciebie e-mail.",
                            "If you have paid, the code will arrive at the e-mail address you provided.",
                            "Wenn Sie bezahlt haben, kommt der Code an die von Ihnen angegebene E-Mail-Adresse."};
                case "mem1":
                    return new String[]{"Комплект файлов — %s\u00a0ГБ", "Комплект файлів — %s\u00a0ГБ",
                            "Zestaw plików: %s\u00a0GB", "File package: %s\u00a0GB",
                            "Dateipaket: %s\u00a0GB"};
                case "mem2":
                    return new String[]{"Для работы с файлами требуется %s\u00a0ГБ",
                            "Для роботи з файлами потрібно %s\u00a0ГБ",
                            "Do pracy z plikami potrzeba %s\u00a0GB",
                            "File operations require %s\u00a0GB",
                            "Für die Arbeit mit Dateien: %s\u00a0GB"};
                case "ask":
                    return new String[]{"Запрос будет направлен продавцу.\n\nПродавец пришлёт код после оплаты или если у вас есть с ним договорённость.\n\nЧтобы получить код — купите его.\nПриобретённый код доступа будет выслан на указанный вами e-mail.",
                            "Запит буде надіслано продавцю.\n\nПродавець надішле код після оплати або якщо у вас є з ним домовленість.\n\nЩоб отримати код — купіть його.\nПридбаний код доступу буде надіслано на вказаний вами e-mail.",
                            "Zgłoszenie zostanie wysłane do sprzedawcy.\n\nSprzedawca prześle kod po opłaceniu albo jeśli tak się z nim umówiono.\n\nAby otrzymać kod — kup go.\nKupiony kod dostępu zostanie wysłany na podany przez Ciebie e-mail.",
                            "The request will be sent to the seller.\n\nThe seller will send the code after payment or if you have an agreement with them.\n\nTo get the code, buy it.\nThe purchased access code will be sent to the e-mail address you provide.",
                            "Die Anfrage wird an den Verkäufer gesendet.\n\nDer Verkäufer schickt den Code nach der Zahlung oder wenn Sie das mit ihm vereinbart haben.\n\nUm den Code zu erhalten, kaufen Sie ihn.\nDer gekaufte Zugangscode wird an die von Ihnen angegebene E-Mail-Adresse gesendet."};
                case "other":
                    return new String[]{"Другие способы получить код\u00a0▸", "Інші способи отримати код\u00a0▸",
                            "Inne sposoby uzyskania kodu\u00a0▸", "Other ways to get the code\u00a0▸",
                            "Andere Wege, den Code zu erhalten\u00a0▸"};
                case "ask_request":
                    return new String[]{"Всё равно запросить код", "Все одно запитати код",
                            "Mimo to poproś o kod", "Request the code anyway", "Trotzdem Code anfordern"};
                default:
                    return new String[]{"Понятно", "Зрозуміло", "Rozumiem", "OK", "Verstanden"};
            }
        }
    }
}
