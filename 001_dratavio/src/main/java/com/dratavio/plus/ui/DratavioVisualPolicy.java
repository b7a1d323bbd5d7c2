/*
 * Restyles an activity's screen every time refresh runs. A header with icon, title and back or
 * close buttons is put at the top of the root layout, and navigation rows are folded into it. A
 * bottom button-label-button row becomes a footer, and buttons get rounded primary or secondary
 * backgrounds with disabled states. Later passes find views again through string tags and weak
 * maps, so each step compares current values before changing them, and repeated calls settle
 * instead of rebuilding. Start, completion and blocked screens get extra handling, and ScreenFit
 * always runs last, after every other style.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.plus.ExistingIgoGate;
import com.dratavio.plus.look.CodeScreen;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.share.plus.ActivationHistoryDialog;
import com.dratavio.share.plus.HomeRules;
import com.dratavio.share.plus.InstallerPulse;
import com.dratavio.share.plus.LogoReset;
import com.dratavio.share.plus.PageTransitions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Holds only static helpers, so the private constructor blocks instances. All state between calls
 * lives in the weak maps and view tags below.
 */
public final class DratavioVisualPolicy {
    private static final int BLUE = 0xff2271b1;
    private static final int INK = 0xff183b5a;
    /**
     * These tag strings mark views this class created or recognised, so findViewWithTag finds them
     * again on later refresh calls, after their text or place has changed.
     */
    private static final String HEADER = "dratavio.visual.header";
    private static final String FOOTER = "dratavio.visual.footer";
    private static final String LANGUAGE = "dratavio.visual.language";
    private static final String NAVIGATION = "dratavio.visual.navigation";
    private static final String NAV_TITLE = "dratavio.visual.navigation_title";
    private static final String INTRO = "dratavio.visual.intro";
    private static final String GUIDE = "dratavio.visual.start_guide";
    private static final String LOGO = "dratavio.visual.square";
    /**
     * Buttons that have already had style applied once by separateActions, so their background and
     * colours are not rebuilt on every refresh.
     */
    private static final WeakHashMap<Button, Boolean> STYLED = new WeakHashMap<>();
    /**
     * Remembers the last body passed to refresh for each activity, for bodyFor. The value is a
     * WeakReference because a strongly held body keeps its activity context reachable, and then
     * the weak key could never be collected.
     */
    private static final WeakHashMap<Activity, WeakReference<LinearLayout>> BODIES
            = new WeakHashMap<>();
    /**
     * Stores the compact flag that was in force when a blocked message was last styled.
     * markBlocked rebuilds the spans when orientation or height moves the screen in or out of
     * compact mode.
     */
    private static final WeakHashMap<TextView, Boolean> BLOCKED_COMPACT =
            new WeakHashMap<>();
    /** Мягкий фон, уже назначенный кнопке; повторно не переназначается. */
    private static final WeakHashMap<View, Drawable> SOFT = new WeakHashMap<>();

    private DratavioVisualPolicy() {
    }

    /**
     * Adds a header without a close button.
     */
    public static void addHeader(Activity activity, LinearLayout body) {
        addHeader(activity, body, null);
    }

    /**
     * Inserts a fresh Header as the first child of body, 56 dp high. The layout listener calls
     * adjust again after every layout change of body, so the header follows width changes such as
     * rotation.
     */
    public static void addHeader(final Activity activity, final LinearLayout body,
            Runnable close) {
        Header header = new Header(activity);
        // With a close action, a square × button built by navigationButton goes on the header's
        // right edge, labelled with the localized close text.
        if (close != null) {
            header.attachClose(activity, navigationButton(activity, "×",
                    closeText(activity), close));
        }
        body.addView(header, 0,
                new LinearLayout.LayoutParams(-1, dpToPx(activity, 56)));
        // The listener is never removed, so it lives as long as body.
        body.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> header.adjust(activity,
                        body.getWidth()));
    }

    /**
     * Builds a square, secondary-styled button showing glyph. For × or ← the glyph is drawn by the
     * Glyph background. The click goes through PageTransitions.setClick only when action is
     * non-null; otherwise the button has no click handler.
     */
    public static Button navigationButton(Activity activity, String glyph,
            String contentDescription, Runnable action) {
        Button button = new Button(activity);
        squareControl(activity, button, glyph, contentDescription);
        if (action != null) {
            PageTransitions.setClick(button, view -> action.run());
        }
        return button;
    }

    public static ImageView footerLogo(Activity activity) {
        ImageView logo = new ImageView(activity);
        // getIdentifier returns 0 when the drawable is not in the package, and then the view stays
        // empty instead of failing.
        int id = activity.getResources().getIdentifier("dratavio_plus_square_logo",
                "drawable", activity.getPackageName());
        if (id != 0) logo.setImageResource(id);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("DrataVio");
        ActivationHistoryDialog.bind(logo);
        return logo;
    }

    /**
     * The help button is styled as secondary first and then gets a single white pill background.
     * The 8 dp InsetDrawable top and bottom makes the drawn pill shorter than the 48 dp minimum
     * touch height.
     */
    public static void styleFooterHelp(Activity activity, Button button) {
        style(button, activity, false);
        GradientDrawable stroke = new GradientDrawable();
        stroke.setColor(Color.WHITE);
        stroke.setCornerRadius(dpToPx(activity, 13));
        stroke.setStroke(dpToPx(activity, 1), 0xff94b5cf);
        button.setBackground(new InsetDrawable(stroke, 0, dpToPx(activity, 8), 0,
                dpToPx(activity, 8)));
        // Clearing the tint list and state animator keeps the theme from recolouring or lifting
        // the custom background.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTextSize(13f);
        button.setMinHeight(dpToPx(activity, 48));
        button.setMinimumHeight(dpToPx(activity, 48));
        button.setMinWidth(dpToPx(activity, 48));
        button.setMinimumWidth(dpToPx(activity, 48));
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        // Single-line text shrinks from 13 sp down to 11 sp in 1 sp steps when the label does not
        // fit.
        button.setAutoSizeTextTypeUniformWithConfiguration(11, 13, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        int horizontal = dpToPx(activity, 8);
        button.setPadding(horizontal, 0, horizontal, 0);
    }

    /**
     * Main entry point, meant to be called again whenever the screen changes. It returns early for
     * a null, finishing or destroyed activity, or when no vertical root can be found above body.
     * The order matters: the header must exist before navigation rows move into it, and ScreenFit
     * runs after every style so it measures the final views.
     */
    public static void refresh(Activity activity, LinearLayout body,
            String screen) {
        if (activity == null || body == null || activity.isFinishing()
                || activity.isDestroyed()) return;
        LinearLayout root = rootOf(body);
        if (root == null) return;
        // Records body before any styling, so other code that calls bodyFor during this pass
        // already sees it.
        BODIES.put(activity, new WeakReference<>(body));
        ThemeBackground.apply(activity, root);
        // A header added earlier by addHeader or an earlier refresh is reused by its tag.
        // Otherwise one is inserted at index 0 of root.
        Header header = (Header) root.findViewWithTag(HEADER);
        if (header == null) {
            header = new Header(activity);
            root.addView(header, 0, new LinearLayout.LayoutParams(-1,
                    dpToPx(activity, 56)));
        }
        header.adjust(activity, root.getWidth());
        hideDuplicateBrand(body);
        compactNavigation(activity, root, header);
        balanceFooter(activity, root);

        // Screen names are compared without case, so "start" and "START" are treated the same.
        boolean startScreen = "START".equalsIgnoreCase(screen);
        boolean completionScreen = "COMPLETE".equalsIgnoreCase(screen);
        if (startScreen) {
            styleStart(activity, body);
            ensureStartGuide(activity, body);
            orderStartActions(activity, body);
            startPalette(activity, body);
        }
        if (completionScreen) styleCompletion(activity, body);
        // On every screen except start, the main action is the first visible direct Button whose
        // InstallerPulse text colour is white. The same button is passed three times, with 2 s, 30
        // s and 60 s and a count of 1 each. With no such button, null is passed instead of the
        // array.
        if (!startScreen) {
            Button main = null;
            for (int i = 0; i < body.getChildCount() && main == null; i++) {
                View child = body.getChildAt(i);
                if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
                    Button candidate = (Button) child;
                    if (InstallerPulse.textColor(activity, candidate, screen)
                            == Color.WHITE) main = candidate;
                }
            }
            ActionPulse.attach(activity, true, main == null ? null : new Button[] {
                    main, main, main}, new long[] {2000L, 30000L, 60000L},
                    new int[] {1, 1, 1});
        }
        separateActions(activity, body);
        // The square logo and navigation title are hidden on every pass, since the header already
        // shows the brand.
        View logo = body.findViewWithTag(LOGO);
        if (logo != null) logo.setVisibility(View.GONE);
        View nav = body.findViewWithTag(NAV_TITLE);
        if (nav != null) nav.setVisibility(View.GONE);
        readableBody(activity, body);
        if ("BLOCKED".equalsIgnoreCase(screen)) markBlocked(activity, body);
        ExplanationStyle.apply(activity, body);
        ConsentController.prepareHome(activity, body);
        EmptySpaceBranding.install(activity, body);
        AnchoredDialogs.refresh(activity);
        ExistingIgoGate.refresh(activity);
        ConsentController.refresh(activity);

        /* Подгонка под экран выполняется последней, после всех стилей. */
        ScreenFit.apply(body);
    }

    /**
     * Scans visible children only up to the first visible Button. Tagged headings are marked. The
     * message is the last TextView that is either tagged as blocked text or untagged and contains
     * a digit, so later matches replace earlier ones.
     */
    private static void markBlocked(Activity activity, LinearLayout body) {
        TextView message = null;
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child instanceof Button) break;
            if (!(child instanceof TextView)) continue;
            TextView text = (TextView) child;
            if ("dratavio.explanation.heading".equals(text.getTag())) {
                ExplanationStyle.markBlockedHeading(text);
            } else if ("dratavio.explanation.blocked.text".equals(text.getTag())
                    || (text.getTag() == null
                    && text.getText().toString().matches("(?s).*\\d.*"))) {
                message = text;
            }
        }
        if (message == null) return;
        ExplanationStyle.markBlockedText(message);
        CharSequence current = message.getText();
        // A ForegroundColorSpan already on the text means an earlier pass styled it. The work is
        // skipped only when the stored compact flag also matches the current one.
        boolean marked = current instanceof Spanned
                && ((Spanned) current).getSpans(0, current.length(),
                ForegroundColorSpan.class).length > 0;
        boolean compact = compact(activity);
        if (marked && Boolean.valueOf(compact).equals(BLOCKED_COMPACT.get(message))) return;
        // The text is rebuilt from a plain string, so any earlier spans are dropped before the new
        // ones are applied.
        String text = current.toString();
        int separator = text.lastIndexOf("\n\n");
        SpannableString styled = new SpannableString(text);
        // Only the part after the last blank line turns red, or all of it when there is none.
        // Example: "A\n\nB" gives separator 1, so indices 3 to 4 ("B") are red.
        styled.setSpan(new ForegroundColorSpan(0xffa42f3b),
                separator >= 0 ? separator + 2 : 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // In compact mode the second newline of that blank line gets a 1 px size, which almost
        // removes the gap. For "A\n\nB" that is the character at index 2.
        if (compact && separator >= 0) {
            styled.setSpan(new AbsoluteSizeSpan(1), separator + 1,
                    separator + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        message.setText(styled);
        BLOCKED_COMPACT.put(message, compact);
    }

    /**
     * True only in landscape with under 480 dp of height. A landscape phone 411 dp high is
     * compact; a 600 dp tablet is not.
     */
    public static boolean compact(Activity activity) {
        Configuration cfg = activity.getResources().getConfiguration();
        return cfg.orientation == Configuration.ORIENTATION_LANDSCAPE
                && cfg.screenHeightDp < 480;
    }

    /**
     * Returns null when refresh has not run for this activity or when the body has been collected.
     */
    static LinearLayout bodyFor(Activity activity) {
        WeakReference<LinearLayout> reference = BODIES.get(activity);
        return reference == null ? null : reference.get();
    }

    /**
     * Walks up at most six parents and returns the first vertical LinearLayout above body. A
     * detached body has a null parent, which fails the instanceof check and gives null, as does
     * any chain deeper than six.
     */
    private static LinearLayout rootOf(LinearLayout body) {
        ViewParent current = body;
        for (int depth = 0; depth < 6; depth++) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) return null;
            if (parent instanceof LinearLayout && parent != body
                    && ((LinearLayout) parent).getOrientation()
                    == LinearLayout.VERTICAL) return (LinearLayout) parent;
            current = parent;
        }
        return null;
    }

    /**
     * Hides every plain TextView, but not a Button, whose text is exactly the brand name. A
     * directly following LinearLayout is hidden as a divider only when its single child's class is
     * exactly View, so subclasses of View do not match.
     */
    private static void hideDuplicateBrand(LinearLayout body) {
        for (int i = 0; i < body.getChildCount(); i++) {
            View view = body.getChildAt(i);
            if (!(view instanceof TextView) || view instanceof Button) continue;
            if (!"DrataVio Plus".contentEquals(((TextView) view).getText())) continue;
            if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
            if (i + 1 < body.getChildCount()
                    && body.getChildAt(i + 1) instanceof LinearLayout) {
                LinearLayout divider = (LinearLayout) body.getChildAt(i + 1);
                if (divider.getChildCount() == 1
                        && divider.getChildAt(0).getClass() == View.class) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Creates the guide button once per body, found later by its GUIDE tag, and appends it to the
     * end of body. orderStartActions may move it afterwards.
     */
    private static void ensureStartGuide(Activity activity, LinearLayout body) {
        Button guide = (Button) body.findViewWithTag(GUIDE);
        if (guide == null) {
            guide = new Button(activity);
            guide.setTag(GUIDE);
            guide.setText(text(activity, "guide_title"));
            guide.setAllCaps(false);
            guide.setTextSize(16f);
            guide.setTypeface(null, Typeface.BOLD);
            style(guide, activity, true);
            PageTransitions.setClick(guide, view -> {
                // openGuide(String) is looked up by reflection on the activity's own class and
                // called with null. Any failure, such as the method not existing or throwing,
                // shows the guide_error toast instead.
                try {
                    Method method = activity.getClass()
                            .getDeclaredMethod("openGuide", String.class);
                    method.setAccessible(true);
                    method.invoke(activity, (String) null);
                } catch (Exception error) {
                    Toast.makeText(activity, text(activity, "guide_error"),
                            Toast.LENGTH_LONG).show();
                }
            });
            body.addView(guide, new LinearLayout.LayoutParams(-1, -2));
        }
        /* Кнопка руководства выравнивается так же, как остальные действия. */
        if (guide.getParent() == body) {
            centeredAction(activity, body, guide,
                    ConsentController.homeActionHeight(activity));
        }
    }

    /**
     * Localized labels are read once per pass. In compact mode the two-line intro is joined into
     * one line by turning its newline into a space.
     */
    private static void styleStart(Activity activity, LinearLayout body) {
        String language = ContactUi.language(activity);
        String languagePrefix = text(activity, "language") + ":";
        String welcome = text(activity, "welcome");
        String oldIntro = text(activity, "intro");
        String replacement = introText(language);
        if (compact(activity)) replacement = replacement.replace('\n', ' ');
        String codeReady = PurchaseTexts.get(language, "code_ready");
        /* На стартовом экране панель покупки с кнопкой готового кода скрывается. */
        View purchase = body.findViewWithTag("dratavio.purchase.panel");
        // The purchase panel is hidden only when it really holds the ready-code button; see
        // hidesStartPurchasePanel.
        if (DratavioVisualPolicy.hidesStartPurchasePanel(activity, purchase, "START")
                && purchase.getVisibility() != View.GONE) {
            purchase.setVisibility(View.GONE);
        }
        for (int i = 0; i < body.getChildCount(); i++) {
            View view = body.getChildAt(i);
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            String current = text.getText().toString();
            if (view instanceof Button) {
                if (codeReady.equals(current)) {
                    view.setVisibility(View.GONE);
                    continue;
                }
                // A button counts as the language row by its LANGUAGE tag or by text starting with
                // the localized "language:" prefix. The tag is set on the button returned by
                // install, which may be a different view, so the next pass still finds it after
                // its text changes.
                if (LANGUAGE.equals(view.getTag())
                        || current.startsWith(languagePrefix)) {
                    Button languageButton = LanguageChoiceButton.install(activity, (Button) view);
                    languageButton.setTag(LANGUAGE);
                    String expected = languageRowText(language);
                    // Text and gravity are set only when they differ, so repeated refresh calls do
                    // not request new layouts.
                    if (!expected.contentEquals(languageButton.getText())) languageButton.setText(expected);
                    languageButton.setContentDescription(expected);
                    languageButton.setTextColor(INK);
                    if (languageButton.getGravity() != (Gravity.START | Gravity.CENTER_VERTICAL))
                        languageButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                continue;
            }
            /* Приветствие скрывается, а вводный текст заменяется. */
            if (welcome.equals(current)) {
                view.setVisibility(View.GONE);
                continue;
            }
            // Tagging the intro lets later passes find it after its text no longer equals the old
            // intro.
            if (!oldIntro.equals(current) && !INTRO.equals(view.getTag())) continue;
            text.setTag(INTRO);
            if (!replacement.contentEquals(text.getText()))
                text.setText(replacement);
        }
    }

    /**
     * All conditions must hold: a non-null activity, the START screen, a ViewGroup tagged as the
     * purchase panel, and a button somewhere inside whose text equals the localized code_ready
     * label.
     */
    public static boolean hidesStartPurchasePanel(Activity activity, View purchase, String screen) {
        return activity != null && "START".equalsIgnoreCase(screen)
                && purchase instanceof ViewGroup
                && "dratavio.purchase.panel".equals(purchase.getTag())
                && containsButton((ViewGroup) purchase,
                PurchaseTexts.get(ContactUi.language(activity), "code_ready"));
    }

    /**
     * Depth-first search through nested groups; it returns on the first exact text match.
     */
    private static boolean containsButton(ViewGroup root, String label) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText()))
                return true;
            if (child instanceof ViewGroup
                    && containsButton((ViewGroup) child, label)) return true;
        }
        return false;
    }

    /**
     * When HomeRules.palette reports that it handled the screen, nothing here runs.
     */
    private static void startPalette(Activity activity, LinearLayout body) {
        if (HomeRules.palette(activity, body)) return;

        View guide = body.findViewWithTag(GUIDE);
        View update = body.findViewWithTag("dratavio.map.update");
        boolean guideButton = guide instanceof Button;
        // The guide is restyled as secondary only while its text colour is not INK yet, so its
        // background is not rebuilt on every pass.
        if (guideButton && ((Button) guide).getCurrentTextColor() != INK)
            style((Button) guide, activity, false);

        boolean updateButton = update instanceof Button;
        // The update button gets its soft background only when the current background is not the
        // one recorded in SOFT.
        if (updateButton && update.getBackground() != SOFT.get(update)) {
            Button button = (Button) update;
            GradientDrawable soft = new GradientDrawable();
            soft.setColor(Color.WHITE); soft.setCornerRadius(dpToPx(activity, 17));
            soft.setStroke(dpToPx(activity, 1), 0xff94b5cf);
            // Padding is read before setBackground and written back after it, so the new
            // background does not change the button's padding.
            int left = button.getPaddingLeft(), top = button.getPaddingTop();
            int right = button.getPaddingRight(), bottom = button.getPaddingBottom();
            button.setBackground(soft); button.setBackgroundTintList(null);
            button.setPadding(left, top, right, bottom); button.setTextColor(INK);
            SOFT.put(button, soft);
        }

        /* Первая видимая кнопка, кроме руководства, обновления и языка. */
        Button main = null;
        for (int i = 0; i < body.getChildCount() && main == null; i++) {
            View child = body.getChildAt(i);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE
                    && child != guide && child != update
                    && !LANGUAGE.equals(child.getTag()))
                main = (Button) child;
        }
        if (main == null) return;
        ArrayList<Button> actions = new ArrayList<>();
        actions.add(main);
        if (updateButton) actions.add((Button) update);
        if (guideButton) actions.add((Button) guide);
        // Durations and pulse counts are chosen by position: {4000, 5000, 10000} with {2, 2, 1}
        // when there is an update button, {4000, 10000} with {2, 1} without one, and {4000} with
        // {2} when only the main action is left.
        long[] durations = new long[] {4000L, 5000L, 10000L};
        int[] thrice = new int[] {2, 2, 1};
        if (!updateButton) {
            durations = new long[] {4000L, 10000L};
            thrice = new int[] {2, 1};
        }
        if (actions.size() == 1) {
            durations = new long[] {4000L};
            thrice = new int[] {2};
        }
        HomeChoice.pulse(activity, true, HomeChoice.pulseOrder(activity,
                actions.toArray(new Button[0])), durations, thrice);
    }

    /**
     * Does nothing unless both views are children of body, or when moving already sits right after
     * anchor. The anchor index is read again after removeView, because removing a view that came
     * before anchor moves anchor one slot down.
     */
    private static void placeAfter(LinearLayout body, View moving, View anchor) {
        if (moving.getParent() != body || anchor.getParent() != body) return;
        int wanted = body.indexOfChild(anchor) + 1;
        if (body.indexOfChild(moving) == wanted) return;
        body.removeView(moving);
        body.addView(moving, body.indexOfChild(anchor) + 1);
    }

    /**
     * When HomeChoice.completion reports that it handled the screen, nothing here runs. Otherwise
     * the open-guide button becomes primary and the close button secondary, each restyled only
     * when its text colour shows it is not styled yet, and both are centred with a 56 dp minimum
     * height.
     */
    private static void styleCompletion(Activity activity, LinearLayout body) {
        if (HomeChoice.completion(activity, body)) return;
        String open = text(activity, "open_guide");
        String close = text(activity, "close");
        for (int i = 0; i < body.getChildCount(); i++) {
            View view = body.getChildAt(i);
            if (!(view instanceof Button)) continue;
            Button button = (Button) view;
            if (open.contentEquals(button.getText())) {
                if (button.getCurrentTextColor() != Color.WHITE)
                    style(button, activity, true);
                centeredAction(activity, body, button, 56);
            } else if (close.contentEquals(button.getText())) {
                if (button.getCurrentTextColor() != INK)
                    style(button, activity, false);
                centeredAction(activity, body, button, 56);
            }
        }
    }

    /** Центрирует кнопку действия и задаёт ей ширину, отступы и минимальную высоту. */
    private static void centeredAction(Activity activity, LinearLayout body,
            Button button, int heightDp) {
        /* Кнопки экрана кода не трогаем. */
        if (CodeScreen.owns(button)) return;
        // Before the first layout the width is 0, and the method returns without changes; a later
        // refresh fixes it. Example: 1080 px width, 48 px padding each side and density 2.75 give
        // 984 px, below 440 dp (1210 px), so the width is 984.
        int contentWidth = body.getWidth() - body.getPaddingLeft() - body.getPaddingRight();
        if (contentWidth <= 0) return;
        int width = Math.min(contentWidth, dpToPx(activity, 440));
        /* Параметры меняются только при реальном расхождении. */
        LinearLayout.LayoutParams current =
                (LinearLayout.LayoutParams) button.getLayoutParams();
        int height = dpToPx(activity, heightDp);
        int between = dpToPx(activity, compact(activity) ? 2 : 4);
        if (current.width != width || current.height != LinearLayout.LayoutParams.WRAP_CONTENT
                || current.gravity != Gravity.CENTER_HORIZONTAL
                || current.topMargin != between || current.bottomMargin != between) {
            // A copy of the current params keeps fields not set here, such as weight and side
            // margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(current);
            params.width = width; params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = between; params.bottomMargin = between;
            button.setLayoutParams(params);
        }
        // Scale and translation left by any animation are reset, so the button rests at its
        // laid-out size and place.
        if (button.getScaleX() != 1f) button.setScaleX(1f);
        if (button.getScaleY() != 1f) button.setScaleY(1f);
        if (button.getTranslationY() != 0f) button.setTranslationY(0f);
        if (button.getMinHeight() != height) button.setMinHeight(height);
        if (button.getMinimumHeight() != height) button.setMinimumHeight(height);
    }

    /**
     * Each direct Button of body is styled once, as primary when its text is currently white, and
     * then centred at the ConsentController height.
     */
    private static void separateActions(Activity activity, LinearLayout body) {
        for (int i = 0; i < body.getChildCount(); i++) {
            View view = body.getChildAt(i);
            if (!(view instanceof Button)) continue;
            Button button = (Button) view;
            if (!STYLED.containsKey(button)) {
                style(button, activity, button.getCurrentTextColor() == Color.WHITE);
                STYLED.put(button, Boolean.TRUE);
            }
            centeredAction(activity, body, button, ConsentController.homeActionHeight(activity));
            float targetSp = compact(activity) ? 16f : 18f;
            float targetPx = targetSp * activity.getResources().getDisplayMetrics().scaledDensity;
            // Text size is compared in pixels with 0.2 px of tolerance, so setTextSize, which
            // relays out, runs only on a real change. Example: 18 sp at scaled density 3 is 54 px.
            if (Math.abs(button.getTextSize() - targetPx) > 0.2f) button.setTextSize(targetSp);
            int padding = dpToPx(activity, 4);
            // Only compact mode tightens the vertical padding to 4 dp; other screens keep what
            // style set.
            if (compact(activity) && button.getPaddingTop() != padding)
                button.setPadding(button.getPaddingLeft(), padding,
                        button.getPaddingRight(), padding);
        }
    }

    private static void compactNavigation(Activity activity, LinearLayout body,
            Header header) {
        /* Горизонтальные ряды с кнопками ×, ‹ или ← скрываются, а сами
         * кнопки переносятся в заголовок. */
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            // The footer row is skipped, since its buttons are not navigation.
            if (!(child instanceof LinearLayout)
                    || FOOTER.equals(child.getTag())) continue;
            LinearLayout row = (LinearLayout) child;
            if (row.getOrientation() != LinearLayout.HORIZONTAL) continue;
            // A horizontal row counts as navigation when it already carries the NAVIGATION tag or
            // has a button whose text starts with ×, ‹ or ←. The tag keeps it recognised after its
            // buttons have been moved out.
            boolean looksLikeNavigation = NAVIGATION.equals(row.getTag());
            for (int column = 0; column < row.getChildCount(); column++) {
                View control = row.getChildAt(column);
                if (!(control instanceof Button)) continue;
                String label = ((Button) control).getText().toString();
                if (label.startsWith("×") || label.startsWith("‹")
                        || label.startsWith("←")) looksLikeNavigation = true;
            }
            if (!looksLikeNavigation) continue;
            row.setTag(NAVIGATION);
            int side = dpToPx(activity, 8);
            if (row.getPaddingLeft() != side || row.getPaddingTop() != 0
                    || row.getPaddingRight() != side
                    || row.getPaddingBottom() != 0)
                row.setPadding(side, 0, side, 0);
            for (int column = 0; column < row.getChildCount(); column++) {
                View control = row.getChildAt(column);
                if (!(control instanceof Button)) continue;
                Button button = (Button) control;
                String label = button.getText().toString();
                // After a child is removed the next one moves into its slot, so column is
                // decremented to avoid skipping it.
                if (label.startsWith("×")) {
                    row.removeView(button); column--;
                    header.attachClose(activity, button);
                } else if (label.startsWith("‹") || label.startsWith("←")) {
                    // A back button that already shows ← over a Glyph is not restyled, so each
                    // pass does not allocate a new background.
                    if (!"←".equals(label) || !hasCentredGlyph(button))
                        squareControl(activity, button, "←", text(activity, "back"));
                    button.getLayoutParams();
                    row.removeView(button); column--;
                    header.attachBack(activity, button, row);
                }
            }
            // The emptied row is hidden but stays in the tree, so releaseBack can still put the
            // back button into it.
            if (row.getVisibility() != View.GONE) row.setVisibility(View.GONE);
        }
        header.arrange();
    }

    /**
     * Raises text size only for views below the target (15 sp compact, 18 sp otherwise), so larger
     * text is never shrunk. It recurses into nested groups, skipping GONE children and the whole
     * consent actions subtree. Example: 14 sp text on a normal screen becomes 18 sp.
     */
    private static void readableBody(Activity activity, ViewGroup group) {
        /* Ряд действий согласия не увеличивается. */
        if ("dratavio.consent.home.actions".equals(group.getTag())) return;
        float targetSp = compact(activity) ? 15f : 18f;
        float targetPx = targetSp * activity.getResources().getDisplayMetrics().scaledDensity;
        for (int idx = 0; idx < group.getChildCount(); idx++) {
            View child = group.getChildAt(idx);
            if (child.getVisibility() == View.GONE) continue;
            if (child instanceof TextView && ((TextView) child).getTextSize() < targetPx)
                ((TextView) child).setTextSize(targetSp);
            if (child instanceof ViewGroup)
                readableBody(activity, (ViewGroup) child);
        }
    }

    private static void balanceFooter(Activity activity, LinearLayout root) {
        /* Нижний ряд из кнопки, подписи и кнопки заменяется на FooterLayout. */
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            if (FOOTER.equals(row.getTag())) {
                // An already converted footer only has its top padding set to 8 dp and its bottom
                // padding to 0 when they differ.
                if (row.getPaddingTop() != dpToPx(activity, 8)
                        || row.getPaddingBottom() != 0)
                    row.setPadding(row.getPaddingLeft(), dpToPx(activity, 8),
                            row.getPaddingRight(), 0);
                return;
            }
            // The pattern is a Button, a plain TextView that is not a Button, and a Button. Only
            // the first two views are passed to FooterLayout after removeAllViews empties the row.
            if (row.getChildCount() == 3
                    && row.getChildAt(0) instanceof Button
                    && row.getChildAt(1) instanceof TextView
                    && !(row.getChildAt(1) instanceof Button)
                    && row.getChildAt(2) instanceof Button) {
                View leading = row.getChildAt(0);
                View centre = row.getChildAt(1);
                row.removeAllViews();
                row.addView(new FooterLayout(activity, (Button) leading,
                        (TextView) centre), new LinearLayout.LayoutParams(-1,
                        dpToPx(activity, 48)));
                row.setPadding(dpToPx(activity, 8), dpToPx(activity, 8),
                        dpToPx(activity, 8), 0);
                row.setMinimumHeight(dpToPx(activity, 56));
                row.setTag(FOOTER);
                return;
            }
        }
    }

    /**
     * Builds a fresh rounded background: blue fill for primary, white with a thin border for
     * secondary, plus a shared grey disabled look.
     */
    private static void style(Button button, Activity activity, boolean primary) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(primary ? BLUE : Color.WHITE);
        fill.setCornerRadius(dpToPx(activity, 17));
        if (!primary) fill.setStroke(dpToPx(activity, 1), 0xff94b5cf);
        /* Отдельный фон для выключенного состояния. */
        GradientDrawable disabledFill = new GradientDrawable();
        disabledFill.setColor(0xffe3eaf2);
        disabledFill.setCornerRadius(dpToPx(activity, 17));
        disabledFill.setStroke(dpToPx(activity, 1), 0xffb8c5d3);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable picks the first matching entry and the empty state set matches
        // everything, so the disabled entry must come first. The ColorStateList below follows the
        // same order.
        states.addState(new int[] {-android.R.attr.state_enabled}, disabledFill);
        states.addState(new int[0], fill);
        button.setBackground(states);
        // A null tint list stops the theme's button tint from recolouring the custom background.
        button.setBackgroundTintList(null);
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]
        }, new int[] {0xff7c8d9e, primary ? Color.WHITE : INK}));
        button.setPadding(dpToPx(activity, 12), dpToPx(activity, 9),
                dpToPx(activity, 12), dpToPx(activity, 9));
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Reads localized text by calling the activity's own t(String) method through reflection. On
     * any failure it returns the key itself, except for guide_title, which has a fixed fallback.
     */
    private static String text(Activity activity, String key) {
        try {
            Method method = activity.getClass()
                    .getDeclaredMethod("t", String.class);
            method.setAccessible(true);
            return String.valueOf(method.invoke(activity, key));
        } catch (Exception ignored) {
            return "guide_title".equals(key) ? "Инструкция" : key;
        }
    }

    /**
     * Rounds dp times density. Example: 56 dp at density 2.75 gives 154 px.
     */
    private static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The button is first given the secondary style, then reshaped into a 48 dp high square
     * control with no padding, elevation or state animator.
     */
    private static void squareControl(Activity activity, Button button,
            String glyph, String description) {
        style(button, activity, false);
        button.setText(glyph);
        button.setContentDescription(description);
        button.setTextSize("←".equals(glyph) ? 28f : 26f);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dpToPx(activity, 48));
        button.setMinimumHeight(dpToPx(activity, 48));
        button.setElevation(0f);
        button.setStateListAnimator(null);
        /* Для ← и × знак рисуется фоном Glyph, а текст становится прозрачным. */
        if ("←".equals(glyph) || "×".equals(glyph)) {
            button.setBackground(new Glyph("←".equals(glyph), activity
                    .getResources().getDisplayMetrics().density));
            button.setBackgroundTintList(null);
            button.setForeground(null);
            button.setTextColor(Color.TRANSPARENT);
        }
    }

    /**
     * True only when both the Glyph background and transparent text from squareControl are
     * present.
     */
    private static boolean hasCentredGlyph(Button button) {
        return button.getBackground() instanceof Glyph
                && button.getCurrentTextColor() == Color.TRANSPARENT;
    }

    /**
     * Unknown or missing language codes fall back to English. introText and languageRowText below
     * do the same.
     */
    private static String closeText(Activity activity) {
        String lang = ContactUi.language(activity);
        if ("uk".equals(lang)) return "Закрити";
        if ("pl".equals(lang)) return "Zamknij";
        if ("ru".equals(lang)) return "Закрыть";
        return "Close";
    }

    private static String introText(String language) {
        if ("uk".equals(language)) return "Підготуємо пристрій\nдля роботи з файлами.";
        if ("pl".equals(language)) return "Przygotujemy urządzenie\ndo pracy z plikami.";
        if ("ru".equals(language)) return "Подготовим устройство\nдля работы с файлами.";
        return "We'll prepare your device\nfor file operations.";
    }

    static String languageRowText(String language) {
        if ("ru".equals(language)) return "Язык: Русский";
        if ("uk".equals(language)) return "Мова: Українська";
        if ("pl".equals(language)) return "Język: Polski";
        return "Language: English";
    }

    private static void orderStartActions(Activity activity, LinearLayout root) {
        HomeChoice.order(activity, root);
    }

    /**
     * The header is a FrameLayout. The icon is pinned at the start and the brand title is centred;
     * close and back buttons are added at 48 dp. LogoReset.layoutHeader does the final placement
     * in adjust and arrange.
     */
    private static final class Header extends FrameLayout {
        private Button back;
        private Button close;
        private final LinearLayout identity;
        private final TextView brand;
        private ImageView icon;
        private LinearLayout backHome;

        Header(Activity a) {
            super(a);
            this.setTag(HEADER);
            setPadding(dpToPx(a, 8), 0, dpToPx(a, 8), 0);
            identity = new LinearLayout(a);
            identity.setGravity(Gravity.CENTER_VERTICAL);
            icon = new LogoReset.LogoView(a);
            int id = a.getResources().getIdentifier("dratavio_plus_logo", "drawable",
                    a.getPackageName());
            // When the logo drawable is missing (id 0), the application icon is shown instead.
            icon.setImageResource(id == 0 ? a.getApplicationInfo().icon : id);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setContentDescription("DrataVio Plus");
            addView(icon, new FrameLayout.LayoutParams(dpToPx(a, 40), dpToPx(a, 40),
                    Gravity.START | Gravity.CENTER_VERTICAL));
            brand = new TextView(a); brand.setText("DrataVio Plus");
            brand.setTextColor(INK); brand.setTextSize(20f);
            brand.setTypeface(null, Typeface.BOLD);
            brand.setSingleLine(true); brand.setEllipsize(TextUtils.TruncateAt.END);
            brand.setPadding(0, 0, 0, 0);
            identity.addView(brand, new LinearLayout.LayoutParams(-2, -2));
            addView(identity, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }

        /**
         * Calling it again with the same control does nothing. A different control replaces the
         * old one. A view can have only one parent, so the control is detached from its current
         * one first; it is then always restyled as a × square.
         */
        void attachClose(Activity a, Button control) {
            if (close == control) return;
            if (close != null) removeView(close);
            if (control.getParent() instanceof ViewGroup)
                ((ViewGroup) control.getParent()).removeView(control);
            close = control;
            squareControl(a, close, "×", closeText(a));
            addView(close, new FrameLayout.LayoutParams(dpToPx(a, 48), dpToPx(a, 48),
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }

        void adjust(Activity a, int parentWidth) {
            LogoReset.layoutHeader(this, icon, back, brand);
        }

        void arrange() {
            LogoReset.layoutHeader(this, icon, back, brand);
        }

        /* Кнопка «назад» переносится в заголовок; исходный ряд запоминается,
         * чтобы releaseBack мог вернуть её обратно. */
        void attachBack(Activity a, Button control, LinearLayout sourceHome) {
            if (back == control) return;
            if (back != null) removeView(back);
            if (control.getParent() instanceof ViewGroup)
                ((ViewGroup) control.getParent()).removeView(control);
            back = control;
            backHome = sourceHome;
            addView(back, new FrameLayout.LayoutParams(dpToPx(a, 48),
                    dpToPx(a, 48), Gravity.START | Gravity.CENTER_VERTICAL));
        }

        /**
         * Puts the back button at the front of its source row, but only while that row is still
         * attached. Otherwise the button is just removed. Both references are cleared either way.
         */
        void releaseBack(Activity a) {
            if (back == null) return;
            removeView(back);
            if (backHome != null && backHome.getParent() != null)
                backHome.addView(back, 0, new LinearLayout.LayoutParams(
                        dpToPx(a, 48), dpToPx(a, 48)));
            back = null; backHome = null;
        }
    }

    /** Рисует стрелку назад или крестик в скруглённой рамке. */
    private static final class Glyph extends Drawable {
        private final boolean arrow;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF bounds = new RectF();
        private boolean enabled = true, pressed;
        /**
         * Round caps and joins are set once; the colour, style and width change inside draw.
         */
        Glyph(boolean arrow, float density) {
            this.arrow = arrow; this.density = density;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
            // Draws a 33 dp square (radius 16.5 dp, 11 dp corners) centred in the bounds. It is
            // filled white, pale when pressed or grey-blue when disabled, and outlined with a 1 dp
            // border.
            float radius = 16.5f * density, corner = 11f * density;
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(!enabled ? 0xffe3eaf2
                    : pressed ? 0xfff7faff : Color.WHITE);
            canvas.drawRoundRect(bounds, corner, corner, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density);
            paint.setColor(enabled ? 0xff94b5cf : 0xffb8c5d3);
            canvas.drawRoundRect(bounds, corner, corner, paint);
            paint.setStrokeWidth(2.6f * density);
            paint.setColor(enabled ? BLUE : 0xff7c8d9e);
            path.reset();
            // The arrow is a horizontal shaft from +6.8 dp to −6.8 dp with two 5.6 dp barbs
            // meeting at its left end. The cross is two 13.6 dp diagonals through the centre.
            if (arrow) {
                float half = 6.8f * density, barb = 5.6f * density;
                path.moveTo(cx + half, cy); path.lineTo(cx - half, cy);
                path.moveTo(cx - half + barb, cy - barb);
                path.lineTo(cx - half, cy); path.lineTo(cx - half + barb, cy + barb);
            } else {
                float half = 6.8f * density;
                path.moveTo(cx - half, cy - half); path.lineTo(cx + half, cy + half);
                path.moveTo(cx + half, cy - half); path.lineTo(cx - half, cy + half);
            }
            canvas.drawPath(path, paint);
        }
        @Override public void setAlpha(int value) {}
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Returning true makes the view pass its drawable state here, so enabled and pressed can
         * change the colours.
         */
        @Override public boolean isStateful() { return true; }
        /**
         * Both flags are rebuilt from the full state array. It returns true and redraws only when
         * one of them actually changed.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextEnabled = false, nextPressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_enabled) nextEnabled = true;
                if (state == android.R.attr.state_pressed) nextPressed = true;
            }
            if (nextEnabled == enabled && nextPressed == pressed) return false;
            enabled = nextEnabled; pressed = nextPressed; invalidateSelf(); return true;
        }
    }
}
