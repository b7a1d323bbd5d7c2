/*
 * Gates actions of an activity behind a consent card laid over its content frame, keeping
 * per-activity state in static weak maps keyed by the activity. requireStorage, requirePurchase,
 * requireActivation and main either run the continuation right away, when stored acceptance (and,
 * for activation, a recorded purchase marker) allows it, or create a State that adds an overlay
 * with two checkboxes and a continue button. The State rebuilds on a language or orientation
 * change and repositions on size changes, placing the card above a footer or falling back to a
 * compact prompt when it cannot fit. Continue stores acceptance, tears the overlay down and runs
 * the continuation, while back and destroy tear it down without running it. The purchase path
 * writes a pending marker that markPurchase later turns into the per-request marker that
 * requireActivation checks.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.look.HomeChoice;
import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ConsentController {
    private static final int INK = 0xff183b5a;
    private static final int BLUE = 0xff2271b1;
    private static final int SURFACE = 0xffecf4fd;
    /**
     * At most one open State per activity, because show returns early when a key is present; weak
     * keys let a finished activity be collected even if destroy is never called.
     */
    private static final WeakHashMap<Activity, State> ACTIVE = new WeakHashMap<>();
    /**
     * Holds the product id whose privacy step was accepted in this activity; markPurchase and
     * destroy remove it.
     */
    private static final WeakHashMap<Activity, String> FRESH_PURCHASE = new WeakHashMap<>();
    /**
     * Present while the privacy dialog is up; requirePurchase does nothing while it is set, so
     * repeated taps cannot stack cards or dialogs.
     */
    private static final WeakHashMap<Activity, Boolean> PRIVACY_PENDING = new WeakHashMap<>();
    /**
     * restoreHome removes the activity's entry here and puts its buttons back.
     */
    private static final WeakHashMap<Activity, HomeRow> HOME_ROWS = new WeakHashMap<>();

    private ConsentController() {
    }

    /**
     * Runs next at once when terms are already accepted, otherwise only after the card's continue
     * succeeds; if AndroidGuard.ensure fails, next never runs.
     */
    public static void requireStorage(Activity host, Runnable next) {
        if (!AndroidGuard.ensure(host)) return;
        if (TermsAcceptanceStore.isAccepted(host)) next.run();
        else show(host, "storage", next);
    }

    /**
     * Unlike requireStorage, this shows the card even when terms were accepted earlier, then the
     * privacy step, and only then records the pending marker and runs next.
     */
    public static void requirePurchase(Activity host, String productId, Runnable next) {
        if (!AndroidGuard.ensure(host) || PRIVACY_PENDING.containsKey(host)) return;
        show(host, "purchase:" + productId, () -> privacy(host, () -> {
            FRESH_PURCHASE.put(host, productId);
            // commit writes synchronously, so the pending marker is stored before next runs and a
            // following markPurchase can read it.
            host.getSharedPreferences("dratavio.consent.flow", Context.MODE_PRIVATE)
                .edit().putString("pending." + productId, "0.9.1").commit();
            next.run();
        }));
    }

    /**
     * The request id comes from currentRequest, which yields an empty string on any failure, and
     * an empty id always sends activation to the card.
     */
    public static void requireActivation(Activity host, String productId, Runnable next) {
        requireActivation(host, productId, currentRequest(host), next);
    }

    public static void requireActivation(Activity host, String productId, String requestId, Runnable next) {
        if (!AndroidGuard.ensure(host)) return;
        // For product "install" and request "r7" the key is "purchase.install.r7", the same key
        // markPurchase writes.
        String key = "purchase." + productId + "." + requestId;
        SharedPreferences preferences = host.getSharedPreferences("dratavio.consent.flow",
            Context.MODE_PRIVATE);
        // All three must hold to skip the card; a missing request id or a marker that differs from
        // the literal shows the card, whose continue runs next without checking the marker again.
        if (TermsAcceptanceStore.isAccepted(host) && requestId != null && !requestId.isEmpty()
            && "0.9.1".equals(preferences.getString(key, ""))) next.run();
        else show(host, "activation:" + productId, next);
    }

    /**
     * Turns the product's pending marker into a per-request marker and removes the pending one in
     * one commit, so a second call for another request id finds nothing pending and returns; an
     * empty id or missing acceptance leaves the pending marker in place.
     */
    public static void markPurchase(Context context, String productId, String requestId) {
        if (requestId == null || requestId.isEmpty() || !TermsAcceptanceStore.isAccepted(context)) return;
        SharedPreferences prefs = context.getSharedPreferences("dratavio.consent.flow", Context.MODE_PRIVATE);
        if (!"0.9.1".equals(prefs.getString("pending." + productId, ""))) return;
        prefs.edit()
            .putString("purchase." + productId + "." + requestId, "0.9.1")
            .remove("pending." + productId).commit();
        if (context instanceof Activity) FRESH_PURCHASE.remove((Activity) context);
    }

    public static boolean active(Activity host) {
        return ACTIVE.containsKey(host);
    }

    /**
     * Heights in dp: compact policy wins with 44, then 48 while a card is open, otherwise 56.
     */
    public static int homeActionHeight(Activity host) {
        return DratavioVisualPolicy.compact(host) ? 44 : active(host) ? 48 : 56;
    }

    /**
     * attach decides the work: rebuild on a language change, plain layout otherwise, or a fresh
     * overlay when the content frame was replaced.
     */
    public static void refresh(Activity host) {
        State state = ACTIVE.get(host);
        if (state != null) state.attach();
    }

    /**
     * Runs even when no row was recorded, so the body always gets a layout pass after a card
     * closes.
     */
    private static void restoreHome(Activity host) {
        HomeRow row = HOME_ROWS.remove(host);
        if (row != null) row.restore();
        LinearLayout body = DratavioVisualPolicy.bodyFor(host);
        if (body != null) body.requestLayout();
    }

    public static void prepareHome(Activity host, LinearLayout ignored) {
    }

    /**
     * Clears every map for the activity without running the continuation; detach is called before
     * restoreHome so the cover is removed first.
     */
    public static void destroy(Activity host) {
        State state = ACTIVE.remove(host);
        if (state != null) state.detach();
        restoreHome(host);
        FRESH_PURCHASE.remove(host);
        PRIVACY_PENDING.remove(host);
    }

    /**
     * Returns true only when a card was open, letting the caller consume the back press; the
     * continuation is dropped, while the privacy flag and fresh purchase entry stay as they were.
     */
    public static boolean back(Activity host) {
        State state = ACTIVE.remove(host);
        if (state == null) return false;
        state.detach();
        restoreHome(host);
        return true;
    }

    /**
     * Writes nothing when no card is open, so the three keys are present only for an active card.
     */
    public static void save(Activity host, Bundle out) {
        State state = ACTIVE.get(host);
        if (state == null) return;
        out.putBoolean("dlx.consent.first", state.first);
        out.putBoolean("dlx.consent.second", state.second);
        out.putBoolean("dlx.consent.expanded", state.expanded);
    }

    /**
     * The continuation calls the named method on the host; a null path selects its no-argument
     * overload, any other value the String overload.
     */
    public static void main(Activity host, String method, String path) {
        Runnable next = () -> invoke(host, method, path);
        // "requestCodeAccepted" goes through the purchase gate and "activateAccepted" through
        // activation, both for product "install"; every other method name needs only stored
        // acceptance.
        if ("requestCodeAccepted".equals(method)) requirePurchase(host, "install", next);
        else if ("activateAccepted".equals(method)) {
            requireActivation(host, "install", next);
        } else requireStorage(host, next);
    }

    /**
     * Records the "install" purchase against the request id read from the host at this moment.
     */
    public static void mainPurchaseCreated(Activity host) {
        markPurchase(host, "install", currentRequest(host));
    }

    /**
     * Calls the host's own no-argument "session" method, reads field "p" of the result as
     * SharedPreferences and returns its "request_id"; getDeclaredMethod and getDeclaredField see
     * only members declared on that exact class, and any exception, including a null or a failed
     * cast, yields an empty string.
     */
    private static String currentRequest(Activity host) {
        try {
            Method session = host.getClass().getDeclaredMethod("session");
            session.setAccessible(true);
            Object value = session.invoke(host);
            Field preferences = value.getClass().getDeclaredField("p");
            preferences.setAccessible(true);
            return ((SharedPreferences) preferences.get(value)).getString("request_id", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void invoke(Activity host, String name, String path) {
        // A continuation may run after the card closed; a finishing or destroyed host is skipped
        // instead of invoked.
        if (host.isFinishing() || host.isDestroyed()) return;
        try {
            Method method = path == null ? host.getClass().getDeclaredMethod(name)
                : host.getClass().getDeclaredMethod(name, String.class);
            method.setAccessible(true);
            if (path == null) method.invoke(host);
            else method.invoke(host, path);
        } catch (Exception error) {
            // Failures are logged and swallowed, so the caller never sees an exception from the
            // continuation.
            Log.e("DrataVioConsent", "Continuation failed", error);
        }
    }

    /**
     * Skips the dialog when HomeChoice reports the privacy notice as already shown; otherwise
     * accepted runs only from the positive button.
     */
    private static void privacy(Activity host, Runnable accepted) {
        if (HomeChoice.privacyShown(host)) {
            accepted.run();
            return;
        }
        PRIVACY_PENDING.put(host, true);
        AlertDialog dialog = new AlertDialog.Builder(host)
            .setMessage(ConsentTexts.get(host, "privacy"))
            .setPositiveButton(ConsentTexts.get(host, "continue"), (current, which) -> accepted.run())
            .setNeutralButton(ConsentTexts.get(host, "details"), null)
            .setNegativeButton(ConsentTexts.get(host, "back"), null).create();
        // Fires on every way the dialog closes, including after continue, so the pending flag
        // never outlives the dialog.
        dialog.setOnDismissListener(current -> PRIVACY_PENDING.remove(host));
        DialogStyle.show(dialog);
        // getButton returns the neutral button only after the dialog has been shown, so its
        // handler is set after DialogStyle.show.
        PageTransitions.setClick(dialog.getButton(DialogInterface.BUTTON_NEUTRAL),
            view -> RegulationsActivity.open(host));
    }

    private static void show(Activity host, String purpose, Runnable next) {
        // When a card is already open for this activity the new request is dropped together with
        // its continuation.
        if (host.isFinishing() || host.isDestroyed() || ACTIVE.containsKey(host)) return;
        State state = new State(host, purpose, next);
        ACTIVE.put(host, state);
        state.attach();
    }

    private static int toPixels(Context context, float dp) {
        // For example, 12 dp at density 2.75 is 33 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A border of 0 means no stroke; any other border is drawn 2 dp wide, and the radius is given
     * in dp.
     */
    private static GradientDrawable shape(Context context, int color, int border, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(context, radius));
        if (border != 0) drawable.setStroke(toPixels(context, 2), border);
        return drawable;
    }

    /**
     * One consent card for one activity; attach, build and layout call each other, and the
     * building flag keeps them from nesting.
     */
    private static final class State {
        final Activity activity;
        final String purpose;
        final Runnable next;
        FrameLayout host;
        FrameLayout overlay;
        LinearLayout card;
        LinearLayout fallback;
        View.OnLayoutChangeListener listener;
        /**
         * True while build or layout runs, so the layout listener and nested calls return early
         * instead of re-entering.
         */
        boolean building;
        boolean first;
        boolean second;
        boolean expanded;
        /**
         * Orientation class the current card was built for; layout rebuilds when the live value
         * differs.
         */
        boolean builtWide;
        /**
         * Whether the card could be placed; starts true so the button is not disabled before the
         * first layout.
         */
        boolean fit = true;
        /**
         * Set once per State, the first time the card does not fit above the footer.
         */
        boolean rowNeeded;
        boolean fitPromptAnnounced;
        /**
         * Last enabled state painted on the button; null forces a repaint, as after each rebuild.
         */
        Boolean paintedEnabled;
        String language;
        ViewGroup previousHost;

        State(Activity activity, String purpose, Runnable next) {
            this.activity = activity;
            this.purpose = purpose;
            this.next = next;
        }

        void attach() {
            if (building || activity.isFinishing() || activity.isDestroyed()) return;
            Object raw = activity.findViewById(android.R.id.content);
            if (!(raw instanceof FrameLayout)) return;
            FrameLayout content = (FrameLayout) raw;
            // Same content frame with the overlay still attached: only rebuild when the text
            // language changed, else just reposition.
            if (host == content && overlay != null && overlay.getParent() == content) {
                if (!ConsentTexts.language(activity).equals(language)) build();
                else layout();
                return;
            }
            // Removes any earlier overlay and listener before a new one is attached to the new
            // frame.
            detach();
            host = content;
            overlay = new FrameLayout(activity);
            overlay.setTag("dratavio.consent.overlay");
            overlay.setClipChildren(false);
            View scrim = new View(activity);
            // The full-size clickable scrim absorbs touches so the content underneath cannot be
            // used while the card is open.
            scrim.setBackgroundColor(0x3a051c32);
            scrim.setClickable(true);
            overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
            host.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            // Reacts to size changes only; a move that keeps width and height does not relayout.
            listener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) layout();
            };
            host.addOnLayoutChangeListener(listener);
            build();
            // The frame may still report zero size here, where layout returns early, so another
            // pass is queued after the next layout.
            host.post(this::layout);
        }

        void detach() {
            // The host, card and fallback fields are left set; a later attach starts from a new
            // overlay and rebuilds.
            HomeChoice.consentUncover(this);
            if (host != null && listener != null) host.removeOnLayoutChangeListener(listener);
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            overlay = null;
            listener = null;
        }

        TextView text(String value, int sizeSp, boolean bold) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setTextColor(INK);
            view.setIncludeFontPadding(false);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
            // Text of 16 sp gets an 18 dp line height; every other size, including 15 and 20, gets
            // 23 dp.
            view.setLineHeight(toPixels(activity, sizeSp == 16 ? 18 : 23));
            return view;
        }

        void add(LinearLayout parent, View child, int topMarginDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = toPixels(activity, topMarginDp);
            parent.addView(child, params);
        }

        /**
         * Recreates the whole card from the fields, so checkbox and expanded state survive
         * rebuilds.
         */
        void build() {
            if (overlay == null) return;
            building = true;
            // A new button is unpainted, so the cached state must not suppress its first paint.
            paintedEnabled = null;
            language = ConsentTexts.language(activity);
            if (card != null && card.getParent() == overlay) overlay.removeView(card);
            if (fallback != null && fallback.getParent() == overlay) overlay.removeView(fallback);
            fallback = null;
            card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(toPixels(activity, 10), toPixels(activity, 8),
                toPixels(activity, 10), toPixels(activity, 8));
            card.setBackground(shape(activity, SURFACE, BLUE, 20));
            card.setClickable(true);
            card.setClipChildren(false);
            add(card, text(ConsentTexts.get(activity, "title"), 20, true), 0);

            // For example 1200 by 700 px at density 1.5: 650 dp is 975 px, 1200 is at least 975
            // and greater than 700, so the row is horizontal.
            boolean wide = host.getWidth() > host.getHeight()
                && host.getWidth() >= toPixels(activity, 650);
            builtWide = wide;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            TextView intro = text(ConsentTexts.get(activity, "intro"), 16, false);
            View firstChoice = choice(true);
            View secondChoice = choice(false);
            if (wide) {
                View[] children = new View[]{intro, firstChoice, secondChoice};
                // The weights sum to 1, splitting the row width among intro, first and second
                // choice.
                float[] weights = new float[]{0.36f, 0.28f, 0.36f};
                for (int index = 0; index < children.length; index++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, -2, weights[index]);
                    if (index > 0) params.leftMargin = toPixels(activity, 10);
                    row.addView(children[index], params);
                }
            } else {
                add(row, intro, 0);
                add(row, firstChoice, 6 + toPixels(activity, 0));
                add(row, secondChoice, 6);
            }
            add(card, row, 6);

            LinearLayout links = new LinearLayout(activity);
            links.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Expanded shows the details link taking the spare width; collapsed puts in an empty
            // weighted view so the toggle stays at the right edge.
            if (expanded) {
                links.addView(
                    link(ConsentTexts.get(activity, "details"), () -> RegulationsActivity.open(activity)),
                    new LinearLayout.LayoutParams(0, toPixels(activity, 28), 1));
            } else {
                links.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
            TextView toggle = link((expanded ? "\u25be " : "\u25b8 ") + ConsentTexts.get(activity,
                expanded ? "collapse" : "expand"), () -> {
                expanded = !expanded;
                build();
                layout();
            });
            toggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            links.addView(toggle, new LinearLayout.LayoutParams(-2, toPixels(activity, 28)));
            add(card, links, 3);

            Button next = new Button(activity);
            next.setText(ConsentTexts.get(activity, "continue"));
            next.setAllCaps(false);
            next.setTextSize(17);
            next.setTypeface(null, Typeface.BOLD);
            next.setIncludeFontPadding(false);
            next.setMinHeight(0);
            next.setMinimumHeight(0);
            next.setPadding(0, 0, 0, 0);
            next.setStateListAnimator(null);
            next.setElevation(0);
            next.setTag("dratavio.consent.continue");
            PageTransitions.setClick(next, ignored -> {
                // The button is disabled when not allowed, but the rule is checked again here
                // before anything is stored.
                if (!ConsentGeometry.mayContinue(first, second, fit)) return;
                try {
                    TermsAcceptanceStore.accept(activity);
                } catch (RuntimeException error) {
                    DialogStyle.show(new AlertDialog.Builder(activity)
                        .setMessage(ConsentTexts.get(activity, "consent_save_error"))
                        .setPositiveButton(DialogStyle.understood(activity), null));
                    return;
                }
                // The state leaves ACTIVE before next runs, so a gate called from the continuation
                // can open a new card.
                ACTIVE.remove(activity);
                detach();
                restoreHome(activity);
                State.this.next.run();
            });
            LinearLayout.LayoutParams nextParams =
                new LinearLayout.LayoutParams(-1, toPixels(activity, 44));
            nextParams.topMargin = toPixels(activity, 6);
            card.addView(next, nextParams);

            overlay.addView(card, new FrameLayout.LayoutParams(-1, -2));
            // Runs while building is still true, so a layout request from it is ignored until the
            // final layout call below.
            HomeChoice.consentCard(this);
            building = false;
            layout();
        }

        TextView link(String value, Runnable action) {
            TextView view = text(value, 15, false);
            view.setTextColor(BLUE);
            view.setMinWidth(toPixels(activity, 48));
            view.setPadding(toPixels(activity, 4), 0, toPixels(activity, 4), 0);
            view.setClickable(true);
            view.setFocusable(true);
            PageTransitions.setClick(view, ignored -> action.run());
            return view;
        }

        View choice(boolean policy) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.TOP);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            // The initial mark comes from the State field, which is how a rebuild keeps the user's
            // choices.
            CheckView check = new CheckView(activity, policy ? first : second);
            check.setContentDescription(ConsentTexts.get(activity, policy ? "first"
                : expanded ? "full" : "short"));
            PageTransitions.setClick(check, ignored -> {
                if (policy) first = !first;
                else second = !second;
                check.checked = policy ? first : second;
                check.invalidate();
                updateButton();
            });
            row.addView(check, new LinearLayout.LayoutParams(
                toPixels(activity, 30), toPixels(activity, 30)));
            TextView description = text(ConsentTexts.get(activity,
                policy ? "first" : expanded ? "full" : "short"), 16, false);
            description.setGravity(Gravity.TOP | Gravity.LEFT);
            if (policy) {
                SpannableString value = new SpannableString(description.getText());
                String marker = ConsentTexts.get(activity, "link");
                // Only the first occurrence of the marker becomes a link; if the text lacks it, no
                // span is added.
                int index = value.toString().indexOf(marker);
                if (index >= 0) {
                    value.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            RegulationsActivity.open(activity);
                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            paint.setColor(BLUE);
                            paint.setUnderlineText(true);
                        }
                    }, index, index + marker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                description.setText(value);
                // Without a movement method a TextView does not pass taps to ClickableSpan.
                description.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // Tapping the second choice's text expands or collapses it; only the box toggles
                // the checkbox.
                PageTransitions.setClick(description, ignored -> {
                    expanded = !expanded;
                    build();
                    layout();
                });
            }
            row.addView(description, new LinearLayout.LayoutParams(0, -2, 1));
            return row;
        }

        /**
         * Uses the first footer tag found and returns its top relative to the host; for example a
         * 2000 px host at density 3 without a laid-out footer gives 2000 - 216 = 1784.
         */
        int footerTop() {
            View footer = host.findViewWithTag("dratavio.visual.footer");
            if (footer == null) footer = host.findViewWithTag("dratavio.guide.help");
            if (footer == null) footer = host.findViewWithTag("dratavio.map.footer");
            if (footer != null && footer.getHeight() > 0) {
                int[] child = new int[2];
                int[] parent = new int[2];
                footer.getLocationOnScreen(child);
                host.getLocationOnScreen(parent);
                return child[1] - parent[1];
            }
            return Math.max(0, host.getHeight() - toPixels(activity, 72));
        }

        /**
         * Top or, with bottom true, bottom of the visible update view relative to the host;
         * without a body or a visible, sized view, a fixed 64 dp is used.
         */
        int actionEdge(boolean bottom) {
            LinearLayout body = DratavioVisualPolicy.bodyFor(activity);
            if (body != null) {
                View reference = body.findViewWithTag("dratavio.map.update");
                if (reference != null && reference.getVisibility() == View.VISIBLE
                    && reference.getHeight() != 0) {
                    int[] child = new int[2];
                    int[] parent = new int[2];
                    reference.getLocationOnScreen(child);
                    host.getLocationOnScreen(parent);
                    int top = child[1] - parent[1];
                    return top + (bottom ? reference.getHeight() : 0);
                }
            }
            return toPixels(activity, 64);
        }

        int actionsBottom() {
            return actionEdge(true);
        }

        void layout() {
            if (building || host == null || card == null || host.getWidth() == 0
                || host.getHeight() == 0) return;
            boolean wide = host.getWidth() > host.getHeight()
                && host.getWidth() >= toPixels(activity, 650);
            // Crossing the wide threshold needs a different row orientation, so build runs, which
            // ends in its own layout.
            if (wide != builtWide) {
                build();
                return;
            }
            building = true;
            int footerTop = footerTop();
            int gap = toPixels(activity, 12);
            // Portrait 1080 px at density 3: 1080 - 84 = 996 against 440 dp = 1320, so the card is
            // 996 px wide.
            int width = Math.min(host.getWidth() - toPixels(activity, 28),
                toPixels(activity, host.getWidth() > host.getHeight() ? 900 : 440));
            // Measured at exact width with unlimited height to find how tall the card wants to be.
            card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int cardHeight = card.getMeasuredHeight();
            int y = ConsentGeometry.bottom(footerTop, gap) - cardHeight;
            boolean cardFitsAboveFooter = ConsentGeometry.fits(
                actionsBottom(), cardHeight, footerTop, gap);
            // If the full check fails, the card still counts as fitting when its top stays at
            // least 4 dp from the host's top.
            fit = cardFitsAboveFooter;
            if (!fit) fit = y >= toPixels(activity, 4);
            int overlayHeight = footerTop;
            if (!fit) {
                // Last attempt: let the card use the full host height, over the footer.
                y = host.getHeight() - toPixels(activity, 4) - cardHeight;
                fit = y >= toPixels(activity, 4);
                if (fit) overlayHeight = host.getHeight();
            }
            // Runs once per State; the body gets a layout request and another layout pass is
            // queued.
            if (!cardFitsAboveFooter && !rowNeeded) {
                rowNeeded = true;
                LinearLayout body = DratavioVisualPolicy.bodyFor(activity);
                if (body != null) {
                    prepareHome(activity, body);
                    body.requestLayout();
                    host.post(this::layout);
                }
            }
            FrameLayout.LayoutParams overlayParams =
                (FrameLayout.LayoutParams) overlay.getLayoutParams();
            // Parameters are set only on change, since each set triggers layout and the size
            // listener.
            if (overlayParams.height != overlayHeight) {
                overlayParams.height = overlayHeight;
                overlay.setLayoutParams(overlayParams);
            }
            FrameLayout.LayoutParams cardParams =
                (FrameLayout.LayoutParams) card.getLayoutParams();
            int x = (host.getWidth() - width) / 2;
            if (cardParams.width != width || cardParams.height != cardHeight
                || cardParams.leftMargin != x || cardParams.topMargin != y) {
                cardParams.width = width;
                cardParams.height = cardHeight;
                cardParams.leftMargin = x;
                cardParams.topMargin = Math.max(0, y);
                card.setLayoutParams(cardParams);
            }
            // INVISIBLE keeps the card measured but hidden while the compact prompt stands in for
            // it.
            card.setVisibility(fit ? View.VISIBLE : View.INVISIBLE);
            if (!fit) showFitPrompt(width, footerTop);
            else if (fallback != null) {
                overlay.removeView(fallback);
                fallback = null;
                fitPromptAnnounced = false;
            }
            // fit may have changed, so the button's enabled state is recomputed before building is
            // cleared.
            updateButton();
            building = false;
            HomeChoice.consentCover(this);
        }

        /**
         * Shows the compact prompt whose button closes the card through back.
         */
        void showFitPrompt(int width, int footerTop) {
            if (fallback == null) {
                fallback = new LinearLayout(activity);
                fallback.setOrientation(LinearLayout.HORIZONTAL);
                fallback.setGravity(Gravity.CENTER_VERTICAL);
                fallback.setPadding(toPixels(activity, 10), toPixels(activity, 8),
                    toPixels(activity, 10), toPixels(activity, 8));
                fallback.setBackground(shape(activity, SURFACE, BLUE, 20));
                fallback.setClickable(true);
                TextView prompt = text(ConsentTexts.get(activity, "fit_compact"), 16, false);
                prompt.setContentDescription(ConsentTexts.get(activity, "fit"));
                fallback.addView(prompt, new LinearLayout.LayoutParams(0, -2, 1));
                Button close = new Button(activity);
                close.setText(ConsentTexts.get(activity, "back"));
                close.setAllCaps(false);
                close.setTextSize(16);
                close.setTextColor(INK);
                close.setPadding(toPixels(activity, 10), 0, toPixels(activity, 10), 0);
                close.setMinWidth(toPixels(activity, 72));
                close.setMinimumWidth(toPixels(activity, 72));
                close.setMinHeight(0);
                close.setMinimumHeight(0);
                close.setBackground(shape(activity, 0xffffffff, BLUE, 13));
                PageTransitions.setClick(close, ignored -> ConsentController.back(activity));
                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    -2, toPixels(activity, 44));
                closeParams.leftMargin = toPixels(activity, 8);
                fallback.addView(close, closeParams);
                overlay.addView(fallback, new FrameLayout.LayoutParams(width, -2));
            }
            fallback.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Height of the compact prompt, measured the same way as the card.
            int cardHeight = fallback.getMeasuredHeight();
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) fallback.getLayoutParams();
            int x = (host.getWidth() - width) / 2;
            // A negative top means the prompt has no room either; it is hidden and the fit message
            // is announced once per shown prompt.
            int top = ConsentGeometry.fallbackTop(actionEdge(false), actionsBottom(),
                cardHeight, footerTop, toPixels(activity, 12));
            fallback.setVisibility(top < 0 ? View.INVISIBLE : View.VISIBLE);
            if (top < 0) {
                if (!fitPromptAnnounced) {
                    overlay.announceForAccessibility(ConsentTexts.get(activity, "fit"));
                    fitPromptAnnounced = true;
                }
                return;
            }
            if (params.width != width || params.height != cardHeight || params.leftMargin != x
                || params.topMargin != top) {
                params.width = width;
                params.height = cardHeight;
                params.leftMargin = x;
                params.topMargin = top;
                fallback.setLayoutParams(params);
            }
        }

        /**
         * Repaints the button only when its enabled state differs from the last paint, avoiding a
         * new background on every layout.
         */
        void updateButton() {
            if (card == null) return;
            Button next = (Button) card.findViewWithTag("dratavio.consent.continue");
            if (next == null) return;
            boolean enabled = ConsentGeometry.mayContinue(first, second, fit);
            if (paintedEnabled == null || paintedEnabled != enabled) {
                next.setEnabled(enabled);
                next.setTextColor(enabled ? 0xffffffff : 0xff7c8d9e);
                next.setBackground(shape(activity, enabled ? BLUE : 0xffe3eaf2,
                    enabled ? 0 : 0xffb8c5d3, 16));
                paintedEnabled = enabled;
            }
            // When the button is disabled because the card does not fit, screen readers hear the
            // fit message instead of the label.
            next.setContentDescription(enabled || fit ? next.getText()
                : ConsentTexts.get(activity, "fit"));
        }

    }

    /**
     * Moves exactly three visible buttons of the body into one horizontal row and later puts them
     * back with their saved padding, text size, index and layout params.
     */
    private static final class HomeRow {
        final Activity activity;
        final LinearLayout body;
        final ArrayList<Button> buttons = new ArrayList<>();
        final ArrayList<ViewGroup.LayoutParams> params = new ArrayList<>();
        final ArrayList<int[]> paddings = new ArrayList<>();
        final ArrayList<Float> sizes = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        LinearLayout row;

        HomeRow(Activity activity, LinearLayout body) {
            this.activity = activity;
            this.body = body;
        }

        boolean install() {
            for (int index = 0; index < body.getChildCount(); index++) {
                View child = body.getChildAt(index);
                // Non-buttons, hidden buttons and the language button are skipped and not moved.
                if (!(child instanceof Button) || child.getVisibility() != View.VISIBLE
                    || "dratavio.visual.language".equals(child.getTag())) continue;
                buttons.add((Button) child);
                indices.add(index);
                params.add(child.getLayoutParams());
                paddings.add(new int[]{child.getPaddingLeft(), child.getPaddingTop(),
                    child.getPaddingRight(), child.getPaddingBottom()});
                sizes.add(((Button) child).getTextSize());
            }
            // Returns false when the count is not exactly three, before any view is moved.
            if (buttons.size() != 3) return false;
            row = new LinearLayout(activity);
            row.setTag("dratavio.consent.home.actions");
            row.setGravity(Gravity.CENTER_VERTICAL);
            for (int index = 0; index < buttons.size(); index++) {
                Button button = buttons.get(index);
                body.removeView(button);
                button.setTextSize(16);
                button.setPadding(toPixels(activity, 4), toPixels(activity, 6),
                    toPixels(activity, 4), toPixels(activity, 6));
                button.setMinHeight(toPixels(activity, 56));
                button.setMinimumHeight(toPixels(activity, 56));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (index > 0) params.leftMargin = toPixels(activity, 6);
                row.addView(button, params);
            }
            LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = toPixels(activity, 4);
            rowParams.bottomMargin = toPixels(activity, 4);
            // The row takes the first button's old index, clamped because removals shortened the
            // body.
            body.addView(row, Math.min(indices.get(0), body.getChildCount()), rowParams);
            return true;
        }

        /**
         * Indices were saved in ascending order, so reinserting in list order restores the old
         * positions.
         */
        void restore() {
            if (row == null) return;
            body.removeView(row);
            for (int index = 0; index < buttons.size(); index++) {
                Button button = buttons.get(index);
                row.removeView(button);
                int[] padding = paddings.get(index);
                button.setPadding(padding[0], padding[1], padding[2], padding[3]);
                // getTextSize returned pixels, so the size is restored in pixel units.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes.get(index));
                body.addView(button, Math.min(indices.get(index), body.getChildCount()),
                    params.get(index));
            }
            row = null;
        }
    }

    private static final class CheckView extends View {
        boolean checked;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CheckView(Context context, boolean checked) {
            super(context);
            this.checked = checked;
            setClickable(true);
            setFocusable(true);
            // A software layer lets the shadow layer on the rounded box be drawn.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            // The box spans 3 to 25 dp inside a 30 dp view, leaving room for the shadow.
            RectF box = new RectF(3 * density, 3 * density, 25 * density, 25 * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            // Unchecked: a red-tinted shadow and red border; checked: no shadow, a blue border and
            // a tick.
            if (!checked) paint.setShadowLayer(3 * density, 0, 0, 0x2ed64a53);
            else paint.clearShadowLayer();
            canvas.drawRoundRect(box, 5 * density, 5 * density, paint);
            // Cleared so the border and tick strokes have no shadow.
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(checked ? BLUE : 0xffd64a53);
            canvas.drawRoundRect(box, 5 * density, 5 * density, paint);
            if (checked) {
                Path mark = new Path();
                mark.moveTo(8 * density, 14 * density);
                mark.lineTo(12 * density, 19 * density);
                mark.lineTo(21 * density, 8 * density);
                canvas.drawPath(mark, paint);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reported as a checkable CheckBox so accessibility services read the checked state.
            info.setClassName("android.widget.CheckBox");
            info.setCheckable(true);
            info.setChecked(checked);
        }
    }
}
