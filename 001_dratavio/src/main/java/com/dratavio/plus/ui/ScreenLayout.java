/*
 * Sizes, pads and restyles a page body that sits in a ScrollView inside a LinearLayout root, and
 * hides form rows while the soft keyboard is open. refresh is the single entry point and is meant
 * to run on every update: when it sees a new body it records the scroll view and root, appends a
 * footer row, and builds an OnePage container, then each call reapplies inset-aware padding, text
 * sizes, the memory pill and contact click handlers. The keyboardHidden list is shared between
 * refresh and restoreKeyboard, so hidden views come back when the phase, focus or body changes and
 * when destroy is called.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratavio.share.plus.InstallationPaint;
import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/** Activity-owned screen measurement for one page and predictable IME behavior. */
final class ScreenLayout {
    /**
     * Found by walking up from the body in refresh; they stay null when the body is not hosted in
     * a ScrollView inside a LinearLayout.
     */
    private LinearLayout body;
    private LinearLayout root;
    private LinearLayout footer;
    private ScrollView originalScroll;
    private OnePage viewport;
    private Button help;
    private Button footerContacts;

    private final Activity activity;
    private final Runnable touched;
    private final Runnable checkUpdates;

    /**
     * Views that refresh set to GONE for the keyboard; only these are made visible again by
     * restoreKeyboard.
     */
    private final List<View> keyboardHidden = new ArrayList<>();
    /**
     * Text size in sp recorded the first time compact sees a view; the weak keys let detached
     * views be collected.
     */
    private final WeakHashMap<TextView, Float> sizes = new WeakHashMap<>();
    /**
     * Buttons that already got the contact click handler, so patchContacts attaches it once per
     * button.
     */
    private final WeakHashMap<Button, Boolean> contacts = new WeakHashMap<>();

    ScreenLayout(Activity activity, Runnable touched, Runnable checkUpdates) {
        this.activity = activity;
        this.touched = touched;
        this.checkUpdates = checkUpdates;
    }

    /**
     * Brings hidden rows back before the maps are emptied, so no view stays GONE after the screen
     * goes away.
     */
    void destroy() {
        restoreKeyboard();
        sizes.clear();
        contacts.clear();
    }

    /**
     * phase selects behavior; only "CODE" shows the footer contact button and enables keyboard
     * hiding. Throws whatever the reflective calls in emphasizeMemory and patchContacts throw.
     */
    void refresh(LinearLayout contentBody, String phase) throws Exception {
        // A new body invalidates everything tied to the old one, so rows hidden for the old body
        // are restored first.
        if (body != contentBody) {
            restoreKeyboard();
            body = contentBody;
            originalScroll = null;
            viewport = null;
            footer = null;

            // On these early returns footer and viewport stay null, and the guard below stops
            // every later call for this body.
            if (!(body.getParent() instanceof ScrollView)) return;
            originalScroll = (ScrollView) body.getParent();
            if (!(originalScroll.getParent() instanceof LinearLayout)) return;
            root = (LinearLayout) originalScroll.getParent();

            footer = new LinearLayout(activity);
            footer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            help = ContactUi.helpButton(activity, touched);
            footer.addView(help, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The version view takes the spare width with weight 1, pushing the contact button to
            // the right edge.
            footer.addView(VersionUi.create(activity, () -> {
                        touched.run();
                        checkUpdates.run();
                    }),
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            footerContacts = ContactUi.helpButton(activity, touched);
            PageTransitions.setClick(footerContacts, v -> {
                touched.run();
                String lang = ContactUi.language(activity);
                ContactUi.show(activity, lang, PurchaseTexts.get(lang, "contacts"));
            });
            footer.addView(footerContacts, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The footer goes after the scroll view, below the scrolling content.
            root.addView(footer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            viewport = new OnePage(activity);
        }

        // Also stops refresh when the body has no usable parents, since help and footerContacts
        // would never have been created.
        if (originalScroll == null || root == null || viewport == null) return;

        int orientation = activity.getResources().getConfiguration().orientation;
        // One-page scaling is switched off; the body always stays in its scroll view.
        boolean dratavio = false;
        if (dratavio && body.getParent() == originalScroll) {
            int i = root.indexOfChild(originalScroll);
            originalScroll.removeView(body);
            root.removeView(originalScroll);
            viewport.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(viewport, i, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1f));
        } else if (!dratavio && body.getParent() == viewport) {
            // Puts the body back in the scroll view at the viewport's old index, clearing the
            // scale and translation OnePage applied so it draws at natural size.
            int i = root.indexOfChild(viewport);
            viewport.removeView(body);
            root.removeView(viewport);
            body.setScaleX(1f);
            body.setScaleY(1f);
            body.setTranslationX(0f);
            body.setTranslationY(0f);
            originalScroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(originalScroll, i, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1f));
        }

        String lang = ContactUi.language(activity);
        String helpText = "?  " + PurchaseTexts.get(lang, "help");
        // Text is set only when it differs, which avoids needless relayouts on frequent refreshes.
        if (!helpText.contentEquals(help.getText())) help.setText(helpText);
        String contactText = PurchaseTexts.get(lang, "contacts");
        if (!contactText.contentEquals(footerContacts.getText())) {
            footerContacts.setText(contactText);
        }
        footerContacts.setVisibility("CODE".equals(phase) ? View.VISIBLE : View.GONE);

        // Content is centered in at most this width. Example at density 1: root width 1200 gives
        // side = max(14, (1200 - 840) / 2) = 180.
        int limit = dp(dratavio ? 680 : 840);
        int side = Math.max(dp(14), (root.getWidth() - limit) / 2);
        // Null before the root is attached to a window; then only the centering margin is used.
        WindowInsets insets = root.getRootWindowInsets();
        int start = side;
        int end = side;
        if (insets != null) {
            // Each side stays clear of system bars or cutouts by at least 10dp.
            start = Math.max(side, insets.getSystemWindowInsetLeft() + dp(10));
            end = Math.max(side, insets.getSystemWindowInsetRight() + dp(10));
        }
        padding(body, start, dp(4), end, dp(6));
        padding(footer, start, dp(8), end, 0);
        // The first root child, when it is a LinearLayout, is treated as the header and given the
        // same side padding.
        if (root.getChildCount() > 0 && root.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) root.getChildAt(0);
            padding(header, start, dp(2), end, dp(2));
            compact(header);
        }
        compact(body);
        emphasizeMemory();
        patchContacts(body);

        boolean keyboardVisible;
        // API 30 and up can ask the insets for IME visibility directly; older devices estimate it
        // from the visible frame.
        if (Build.VERSION.SDK_INT >= 30 && insets != null) {
            keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
        } else {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int screen = activity.getWindow().getDecorView().getRootView().getHeight();
            // A gap above 180dp counts as a keyboard. Example: screen 2000px, visible frame
            // 1200px, gap 800px, which exceeds dp(180) at density 1.
            keyboardVisible = screen - visible.height() > dp(180);
        }

        // Purchase panels are never kept hidden for the keyboard: unless the policy hides them,
        // they leave the hidden list and are shown.
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            if (!"dratavio.purchase.panel".equals(child.getTag())) continue;
            if (DratavioVisualPolicy.hidesStartPurchasePanel(activity, child, phase)) continue;
            keyboardHidden.remove(child);
            if (child.getVisibility() != View.VISIBLE) child.setVisibility(View.VISIBLE);
        }

        // Hiding starts only once, while keyboardHidden is empty, so the same rows are not
        // collected again on later refreshes.
        if ("CODE".equals(phase) && keyboardVisible && body.findFocus() instanceof EditText) {
            if (keyboardHidden.isEmpty()) {
                for (int i = 0; i < body.getChildCount(); i++) {
                    View child = body.getChildAt(i);
                    // Only visible rows above the first EditText child are hidden, keeping the
                    // field and everything below it on screen.
                    if (child instanceof EditText) break;
                    if ("dratavio.purchase.panel".equals(child.getTag())) continue;
                    if (child.getVisibility() != View.VISIBLE) continue;
                    keyboardHidden.add(child);
                    child.setVisibility(View.GONE);
                }
            }
        } else {
            // Any other state (another phase, no keyboard, focus outside an EditText) shows the
            // hidden rows again.
            restoreKeyboard();
        }
    }

    private void restoreKeyboard() {
        for (View view : keyboardHidden) {
            view.setVisibility(View.VISIBLE);
        }
        keyboardHidden.clear();
    }

    /**
     * Walks the view tree recursively, applying uniform text sizes, touch heights and tight
     * vertical margins. Views owned by other stylers, and their subtrees, are skipped entirely.
     */
    private void compact(View view) {
        if (InstallationPaint.ownsHeading(view)) return;
        if ("dratavio.loading.row".equals(view.getTag())) return;
        if (ExplanationStyle.ownsTextStyle(view)) return;
        if (DratavioVisualPolicy.compact(activity)) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A missing entry marks the first visit, which is when allCaps is turned off.
            Float base = sizes.get(text);
            boolean first = base == null;
            if (base == null) {
                base = text.getTextSize() /
                        activity.getResources().getDisplayMetrics().scaledDensity;
                sizes.put(text, base);
            }
            // Buttons and EditTexts always get 18sp; plain text gets 25sp for the app title, 24sp
            // for the request number, 16sp for the memory pill, 18sp otherwise.
            float largest = 18f;
            if (!(view instanceof Button) && !(view instanceof EditText)) {
                if ("DrataVio Plus".contentEquals(text.getText())) largest = 25f;
                else if ("dratavio.request.number".equals(view.getTag())) largest = 24f;
                else if ("dratavio.memory".equals(view.getTag())) largest = 16f;
            }
            float desired = largest * activity.getResources().getDisplayMetrics().scaledDensity;
            // The 0.2px tolerance avoids resetting a size that already matches, which would
            // trigger layout on every refresh.
            if (Math.abs(text.getTextSize() - desired) > 0.2f) text.setTextSize(largest);
            if (view instanceof Button) {
                Button button = (Button) view;
                if (first) button.setAllCaps(false);
                // Buttons and inputs both get a 56dp minimum height; the TextView and View
                // minimums are separate fields, so both are set.
                if (button.getMinHeight() != dp(56)) button.setMinHeight(dp(56));
                if (button.getMinimumHeight() != dp(56)) button.setMinimumHeight(dp(56));
                padding(button, dp(10), dp(7), dp(10), dp(7));
            } else if (view instanceof EditText) {
                if (text.getMinHeight() != dp(56)) text.setMinHeight(dp(56));
                if (text.getMinimumHeight() != dp(56)) text.setMinimumHeight(dp(56));
                padding(text, dp(12), dp(6), dp(12), dp(6));
            } else if (!"dratavio.request.number".equals(view.getTag())
                    && !"dratavio.memory".equals(view.getTag())
                    && !"dratavio.install.notice".equals(view.getTag())) {
                padding(text, text.getPaddingLeft(), dp(3),
                        text.getPaddingRight(), dp(3));
            }
        }
        // Vertical margins are capped at 5dp and never raised: a 12px top margin at density 1
        // becomes 5, while a 3px one stays.
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layout =
                    (ViewGroup.MarginLayoutParams) raw;
            int top = Math.min(layout.topMargin, dp(5));
            int bottom = Math.min(layout.bottomMargin, dp(5));
            if (layout.topMargin != top || layout.bottomMargin != bottom) {
                layout.topMargin = top;
                layout.bottomMargin = bottom;
                view.setLayoutParams(layout);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                compact(group.getChildAt(i));
            }
        }
    }

    /**
     * Finds the body's direct text child whose text starts with the translation of "space" up to
     * its first '%', and styles it as a bordered, centered, bold pill. The tag marks it so it is
     * styled only once.
     */
    private void emphasizeMemory() throws Exception {
        // Looks up a declared method t(String) on the activity's runtime class by reflection;
        // getDeclaredMethod throws when that class does not declare it.
        Method translate = activity.getClass()
                .getDeclaredMethod("t", String.class);
        translate.setAccessible(true);
        String prefix = String.valueOf(translate.invoke(activity, "space"));
        int suffix = prefix.indexOf('%');
        if (suffix >= 0) prefix = prefix.substring(0, suffix);
        // A blank prefix would match every text, so nothing is styled.
        if (prefix.trim().isEmpty()) return;
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            if (!(child instanceof TextView) || child instanceof Button
                    || child instanceof EditText) continue;
            TextView text = (TextView) child;
            if (!text.getText().toString().startsWith(prefix)
                    || "dratavio.memory".equals(text.getTag())) continue;
            text.setTag("dratavio.memory");
            text.setTextColor(0xFF123B59);
            text.setTypeface(null, Typeface.BOLD);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(16f);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(0xFFECF6FF);
            pill.setStroke(dp(1), 0xFF82B4D8);
            pill.setCornerRadius(dp(10));
            text.setBackground(pill);
            padding(text, dp(10), dp(8), dp(10), dp(8));
        }
    }

    /**
     * Recursively finds buttons whose text equals the translation of "contact_support" and gives
     * them the same contact dialog click as the footer button.
     */
    private void patchContacts(View view) throws Exception {
        if (view instanceof Button && !contacts.containsKey((Button) view)) {
            Method translate = activity.getClass()
                    .getDeclaredMethod("t", String.class);
            translate.setAccessible(true);
            if (String.valueOf(translate.invoke(activity, "contact_support"))
                    .contentEquals(((Button) view).getText())) {
                contacts.put((Button) view, true);
                PageTransitions.setClick((Button) view, v -> {
                    touched.run();
                    String lang = ContactUi.language(activity);
                    ContactUi.show(activity, lang, PurchaseTexts.get(lang, "contacts"));
                });
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                patchContacts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Calls setPadding only on a change, so repeated refreshes do not request layout for no
     * reason.
     */
    private void padding(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left || view.getPaddingTop() != top ||
            view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Converts dp to pixels through ContactUi for the owning activity.
     */
    private int dp(int value) {
        return ContactUi.dp(activity, value);
    }

    /** Scales one page as a whole so that it fits the available height. */
    private static final class OnePage extends FrameLayout {
        /**
         * Clipping is disabled so the scaled child is drawn even where its bounds reach past this
         * container.
         */
        OnePage(Activity activity) {
            super(activity);
            setClipChildren(false);
        }

        /**
         * Measures the single child at the exact container width with unlimited height, so it
         * reports its full natural height, while this container takes the size it was given.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            if (getChildCount() != 0) {
                getChildAt(0).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Lays the child out at full size and then shrinks it with view scaling about its top-left
         * corner until its height fits. Example: height 1000, child 1000 wide and 1250 tall gives
         * scale 0.8 and translationX (1000 - 800) / 2 = 100, centering it horizontally.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) {
            if (getChildCount() == 0) return;
            View child = getChildAt(0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            child.layout(0, 0, childWidth, childHeight);
            float scale = 1f;
            if (childHeight != 0) {
                // The cap at 1 means shorter content is never enlarged.
                scale = Math.min(1f, getHeight() / (float) childHeight);
            }
            child.setPivotX(0f);
            child.setPivotY(0f);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX((getWidth() - childWidth * scale) / 2f);
            child.setTranslationY(0f);
        }

        /**
         * Returning false refuses scroll-to-rect requests, such as those made when a focused field
         * wants to be shown, since this container does not scroll.
         */
        @Override
        public boolean requestChildRectangleOnScreen(View child, Rect rect,
                boolean immediate) {
            return false;
        }
    }
}
