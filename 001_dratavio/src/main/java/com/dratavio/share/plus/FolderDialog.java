/*
 * Shows a two-choice folder dialog whose custom card replaces the AlertDialog layout, while the
 * activity's visible content is hidden behind a veil view. A Session owns one showing: open hides
 * siblings, adds the veil, shows the window and sizes it. Every way out (either button, cancel,
 * dismiss, window detach) passes through one Choice, which closes the session once and runs the
 * accept action only for the accept button. Geometry turns the visible frame into the window size
 * and a compact flag for short landscape screens. Content adjusts its spacing and button row from
 * that flag and from measured label widths.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Modal folder dialog shown over a veil that covers the activity's content. */
final class FolderDialog {
    /**
     * Border colour for error dialogs; other dialogs use the blue stroke set in Content.
     */
    private static final int ERROR_BORDER = 0xFFC8404D;

    private FolderDialog() {}

    /**
     * Compact mode collapses each run of two or more newlines into one, so "A\n\n\nB" becomes
     * "A\nB"; single line breaks are kept.
     */
    private static String bodyText(String body, boolean compact) {
        return compact ? body.replaceAll("\\n{2,}", "\n") : body;
    }

    /**
     * Same as the full form, with no dismiss callback.
     */
    static AlertDialog show(Activity owner, String title, String body,
                            String cancel, String primary, boolean error,
                            Runnable onAccept) {
        return show(owner, title, body, cancel, primary, error, onAccept, null);
    }

    /**
     * Refuses an activity that is finishing or destroyed. If opening throws, close undoes whatever
     * was already done (hidden children, veil, listener, showing dialog) and the exception is
     * rethrown, so the caller never receives a half-open dialog.
     */
    static AlertDialog show(Activity owner, String title, String body,
                            String cancel, String primary, boolean error,
                            Runnable onAccept, Runnable onDismiss) {
        if (owner.isFinishing() || owner.isDestroyed()) {
            throw new IllegalStateException("Activity is closed");
        }
        Session session = new Session(
                owner, title, body, cancel, primary, error, onAccept, onDismiss);
        try {
            session.open();
            return session.dialog;
        } catch (RuntimeException throwable) {
            session.close();
            throw throwable;
        }
    }

    /**
     * State for one showing. The closed flag makes close idempotent, and hidden lists only the
     * children this session made invisible, so close restores exactly those.
     */
    private static final class Session {
        final Activity owner;
        final ViewGroup page;
        final View veil;
        final AlertDialog dialog;
        final Choice choice;
        final Content card;
        final Runnable dismissed;
        final List<View> hidden = new ArrayList<View>();
        final View.OnLayoutChangeListener layoutListener;
        boolean closed;

        /**
         * Builds the parts without changing the screen yet. The accept action is skipped if the
         * activity is finishing or destroyed by the time it would run.
         */
        Session(Activity owner, String title, String body, String cancel,
                String primary, boolean error, Runnable onAccept,
                Runnable onDismiss) {
            this.owner = owner;
            dismissed = onDismiss;
            // The activity's content frame is what gets hidden and covered, so without it there is
            // nothing to show over.
            page = owner.findViewById(android.R.id.content);
            if (page == null) throw new IllegalStateException("Activity has no content");
            veil = new View(owner);
            DrataVioStyle.background(owner, veil);
            dialog = new AlertDialog.Builder(owner).create();
            // Choice runs close before the accept action, so onDismiss always runs before
            // onAccept. Any later cancel, dismiss or detach callback finds the choice finished and
            // does nothing.
            choice = new Choice(this::close, () -> {
                if (!owner.isFinishing() && !owner.isDestroyed()) {
                    if (onAccept != null) onAccept.run();
                }
            });
            card = new Content(owner, title, body, cancel, primary, error,
                    () -> choice.finish(false), () -> choice.finish(true));
            // Any layout change of the content frame re-runs resize, keeping the window size and
            // compact state matched to the visible area.
            layoutListener = (view, left, top, right, bottom,
                             oldLeft, oldTop, oldRight, oldBottom) -> resize();
        }

        /**
         * Siblings are recorded before the veil is added, so the veil never lands in hidden. Added
         * last, the veil fills the frame.
         */
        void open() {
            // Hide visible sibling content while the dialog is open.
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    hidden.add(child);
                    child.setVisibility(View.INVISIBLE);
                }
            }
            page.addView(veil, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Outside touches are ignored. A cancel, a dismissal from anywhere and detachment of
            // the dialog window all resolve as a cancel through the same Choice.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(value -> choice.finish(false));
            dialog.setOnDismissListener(value -> choice.finish(false));
            dialog.show();
            // Set after show() so the card replaces the layout the AlertDialog installs when it is
            // first shown.
            dialog.setContentView(card);
            Window window = dialog.getWindow();
            // The card draws its own background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Lightly dim the content behind the dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.28f);
            window.getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        public void onViewAttachedToWindow(View view) {}
                        public void onViewDetachedFromWindow(View view) {
                            choice.finish(false);
                        }
                    });
            // Added after the dialog is showing, so the first resize right after it works on a
            // live window.
            page.addOnLayoutChangeListener(layoutListener);
            resize();
        }

        /**
         * Measures the activity window's visible frame, falling back to the full display size when
         * that frame is empty.
         */
        void resize() {
            if (closed || !dialog.isShowing()) return;
            Rect visible = new Rect();
            View decor = owner.getWindow().getDecorView();
            decor.getWindowVisibleDisplayFrame(visible);
            if (visible.width() <= 0 || visible.height() <= 0) {
                visible.set(0, 0,
                        owner.getResources().getDisplayMetrics().widthPixels,
                        owner.getResources().getDisplayMetrics().heightPixels);
            }
            Geometry geometry = new Geometry(
                    visible.width(), visible.height(),
                    owner.getResources().getDisplayMetrics().density,
                    owner.getResources().getConfiguration().fontScale);
            card.compact(geometry.compact);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Writes window attributes only when size, gravity or offset differ, so a layout pass
            // that changes nothing pushes no new attributes.
            if (attributes.width != geometry.width
                    || attributes.height != geometry.height
                    || attributes.gravity != Gravity.CENTER
                    || attributes.x != 0 || attributes.y != 0) {
                attributes.width = geometry.width;
                attributes.height = geometry.height;
                attributes.gravity = Gravity.CENTER;
                attributes.x = 0;
                attributes.y = 0;
                window.setAttributes(attributes);
            }
        }

        /**
         * Runs once; later calls return at once. A child is made visible again only if it is still
         * in the frame and still INVISIBLE, so one that was removed or given another visibility
         * meanwhile is left as is. onDismiss runs last, after the screen is restored.
         */
        void close() {
            if (closed) return;
            closed = true;
            page.removeOnLayoutChangeListener(layoutListener);
            if (dialog.isShowing()) dialog.dismiss();
            if (veil.getParent() == page) page.removeView(veil);
            for (View child : hidden) {
                if (child.getParent() == page
                        && child.getVisibility() == View.INVISIBLE) {
                    child.setVisibility(View.VISIBLE);
                }
            }
            hidden.clear();
            if (dismissed != null) dismissed.run();
        }
    }

    /**
     * The card view: a header, a message that takes the remaining height, a cancel/accept row and
     * a small footer, each carrying a tag.
     */
    private static final class Content extends LinearLayout {
        final TextView title;
        final TextView text;
        final String originalMessage;
        boolean compact;
        final FrameLayout header;
        final LinearLayout actions;
        final Button cancel;
        final Button accept;
        final FrameLayout footer;
        final TextView version;
        /**
         * Row height in dp rather than pixels: at least 48, growing with font scale. A scale of
         * 1.3 gives round(57.2) = 57, and a scale of 1.0 gives 48.
         */
        final int actionHeight;

        Content(Context context, String titleText, String message,
                String cancelText, String acceptText, boolean error,
                Runnable onCancel, Runnable onAccept) {
            super(context);
            setOrientation(VERTICAL);
            setTag("dratavio.folder.card");
            // Kept so compact can rebuild the message in either direction; the TextView holds only
            // the current form.
            originalMessage = message;
            GradientDrawable background = DrataVioStyle.shape(
                    context, Color.WHITE, 20);
            // The stroke is 2 dp but never thinner than one pixel.
            background.setStroke(Math.max(1, dp(2)),
                    error ? ERROR_BORDER : 0xFF2271B1);
            setBackground(background);
            setClipToOutline(true);
            title = label(titleText, 14, 22);
            title.setTag("dratavio.folder.title");
            title.setTextColor(Color.BLACK);
            header = new BrandedHeader(
                    context, title, "dratavio.folder.logo");
            header.setTag("dratavio.folder.header");
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            text = label(message, 14, 20);
            text.setTag("dratavio.folder.message");
            // Zero height with weight 1 lets the message take whatever height the header, buttons
            // and footer leave.
            LayoutParams textParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1f);
            textParams.topMargin = dp(6);
            addView(text, textParams);

            actions = new LinearLayout(context);
            actions.setOrientation(HORIZONTAL);
            actions.setGravity(Gravity.CENTER);
            cancel = button(cancelText, false, onCancel);
            cancel.setTag("dratavio.folder.cancel");
            accept = button(acceptText, true, onAccept);
            accept.setTag("dratavio.folder.accept");
            actions.addView(cancel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            LayoutParams acceptParams = new LayoutParams(
                    0, LayoutParams.MATCH_PARENT, 1f);
            acceptParams.leftMargin = dp(10);
            actions.addView(accept, acceptParams);
            actionHeight = Math.max(
                    48, Math.round(44f * getResources().getConfiguration().fontScale));
            LayoutParams actionParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(actionHeight));
            actionParams.topMargin = dp(8);
            addView(actions, actionParams);

            footer = new FrameLayout(context);
            footer.setTag("dratavio.folder.footer");
            version = label("6.40", 11, 12);
            version.setTag("dratavio.folder.version");
            footer.addView(version, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            LayoutParams footerParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(28));
            footerParams.topMargin = dp(4);
            addView(footer, footerParams);
            setPadding(dp(14), dp(12), dp(14), dp(10));
            text.setLineSpacing(dp(2), 1f);
        }

        int dp(int value) {
            return DrataVioStyle.dp(getContext(), value);
        }

        /**
         * Text auto-sizes between min and max sp in 1 sp steps to fit its bounds, with no
         * ellipsis.
         */
        TextView label(String value, int min, int max) {
            TextView view = new TextView(getContext());
            view.setText(value);
            view.setGravity(Gravity.CENTER);
            view.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            view.setTextColor(0xFF173A57);
            view.setIncludeFontPadding(false);
            view.setEllipsize(null);
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    min, max, 1, TypedValue.COMPLEX_UNIT_SP);
            return view;
        }

        /**
         * Labels wrap to at most two lines and auto-size between 14 and 18 sp. If UiIcons.decorate
         * set a left icon, it is resized to 24 dp and reapplied with setCompoundDrawables, which
         * keeps those explicit bounds. A null action makes the button do nothing.
         */
        Button button(String label, boolean primary, Runnable action) {
            Button button = new Button(getContext());
            button.setText(label);
            DrataVioStyle.button(button, primary);
            button.setMinHeight(dp(48));
            button.setMinimumHeight(dp(48));
            button.setPadding(dp(4), dp(2), dp(4), dp(2));
            button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            button.setGravity(Gravity.CENTER);
            button.setIncludeFontPadding(false);
            button.setSingleLine(false);
            button.setMaxLines(2);
            button.setEllipsize(null);
            button.setAutoSizeTextTypeUniformWithConfiguration(
                    14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            UiIcons.decorate(button);
            Drawable icon = button.getCompoundDrawables()[0];
            if (icon != null) {
                icon.setBounds(0, 0, dp(24), dp(24));
                button.setCompoundDrawables(icon, null, null, null);
                button.setCompoundDrawablePadding(dp(6));
            }
            button.setOnClickListener(view -> {
                if (action != null) action.run();
            });
            return button;
        }

        /**
         * Does nothing when the flag is unchanged. Otherwise it swaps the message between its
         * collapsed and original text, then tightens or restores padding, margins, footer height
         * and line spacing before requesting layout.
         */
        void compact(boolean value) {
            if (compact == value) return;
            compact = value;
            text.setText(FolderDialog.bodyText(originalMessage, value));
            setPadding(dp(14), dp(12), dp(14), dp(value ? 2 : 10));
            ((LayoutParams) text.getLayoutParams()).topMargin = dp(value ? 0 : 6);
            ((LayoutParams) actions.getLayoutParams()).topMargin = dp(value ? 2 : 8);
            footer.getLayoutParams().height = dp(value ? 16 : 28);
            ((LayoutParams) footer.getLayoutParams()).topMargin = dp(value ? 0 : 4);
            text.setLineSpacing(dp(value ? 0 : 2), 1f);
            requestLayout();
        }

        /**
         * The row layout is set before super.onMeasure so the updated parameters apply in this
         * same pass. A non-compact card stacks its buttons when the width is under 360 dp and the
         * font scale is above 1.10, or when either label fails to fit half the width left after
         * the 10 dp gap.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = android.view.View.MeasureSpec.getSize(widthSpec)
                    - getPaddingLeft() - getPaddingRight();
            available = Math.max(1, available);
            int buttonWidth = (available - dp(10)) / 2;
            // Compact cards always keep the buttons side by side.
            boolean stacked = !compact
                    && (available < dp(360)
                    && getResources().getConfiguration().fontScale > 1.10f
                    || !actionFits(cancel, buttonWidth)
                    || !actionFits(accept, buttonWidth));
            actions.setOrientation(stacked ? VERTICAL : HORIZONTAL);
            LayoutParams firstParams = (LayoutParams) cancel.getLayoutParams();
            LayoutParams secondParams = (LayoutParams) accept.getLayoutParams();
            firstParams.width = secondParams.width =
                    stacked ? LayoutParams.MATCH_PARENT : 0;
            firstParams.height = secondParams.height = stacked
                    ? dp(actionHeight) : LayoutParams.MATCH_PARENT;
            firstParams.weight = secondParams.weight = stacked ? 0f : 1f;
            secondParams.leftMargin = stacked ? 0 : dp(10);
            secondParams.topMargin = stacked ? dp(6) : 0;
            // A compact card uses a shorter single-row height.
            int singleHeight = compact
                    ? Math.max(48, Math.round(40f * getResources().getConfiguration().fontScale))
                    : actionHeight;
            // Stacked height covers two rows plus the second button's 6 dp top margin, for example
            // 48 + 48 + 6 = 102 dp. The compact single row exceeds 48 dp only above font scale
            // 1.2; a scale of 1.3 gives 52.
            actions.getLayoutParams().height =
                    dp(stacked ? actionHeight * 2 + 6 : singleHeight);
            super.onMeasure(widthSpec, heightSpec);
        }

        /**
         * Measures the label at 14 sp, the smallest auto-size step, on a copy of the button's
         * paint so the button's own paint is left unchanged. The width excludes compound padding,
         * which includes any icon space. The label fits with at most two lines whose height stays
         * within the row height minus the vertical compound padding.
         */
        private boolean actionFits(Button button, int width) {
            int textWidth = Math.max(1, width - button.getCompoundPaddingLeft()
                    - button.getCompoundPaddingRight());
            android.text.TextPaint paint = new android.text.TextPaint(button.getPaint());
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics()));
            android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(
                    button.getText(), 0, button.getText().length(), paint, textWidth)
                    .setIncludePad(false)
                    .build();
            return layout.getLineCount() <= 2
                    && layout.getHeight() <= dp(actionHeight)
                    - button.getCompoundPaddingTop() - button.getCompoundPaddingBottom();
        }
    }

    /**
     * Computes the dialog window size in pixels from a visible frame in pixels; compact means
     * landscape with under 480 dp of height. Width is capped at 600 dp. Height is capped at 320 dp
     * when compact, 560 dp above font scale 1.10 and 480 dp otherwise. Both stay within an 8 dp
     * inset per side and never fall below one pixel. For example, at density 2 a 2000×800 frame is
     * 400 dp high, so compact: inset 16, width min(1200, 1968) = 1200, height min(640, 768) = 640.
     */
    static final class Geometry {
        final int width;
        final int height;
        final boolean compact;

        /**
         * Assumes a font scale of 1, so the non-compact height cap is 480 dp.
         */
        Geometry(int visibleWidth, int visibleHeight, float density) {
            this(visibleWidth, visibleHeight, density, 1f);
        }

        Geometry(int visibleWidth, int visibleHeight, float density,
                 float fontScale) {
            int inset = Math.max(1, Math.round(8f * density));
            compact = visibleWidth > visibleHeight
                    && (visibleHeight / density) < 480f;
            int maxWidth = Math.round(600f * density);
            width = Math.max(1, Math.min(maxWidth, visibleWidth - inset * 2));
            int baseHeight = compact ? 320 : fontScale > 1.10f ? 560 : 480;
            int maxHeight = Math.round(baseHeight * density);
            height = Math.max(1, Math.min(maxHeight, visibleHeight - inset * 2));
        }
    }

    /**
     * Resolves the dialog once: the first finish call wins and later ones return at once. The
     * close runnable always runs before the action, which runs only for an accepted choice.
     */
    static final class Choice {
        private boolean finished;
        private final Runnable close;
        private final Runnable action;

        Choice(Runnable close, Runnable action) {
            this.close = close;
            this.action = action;
        }

        void finish(boolean acceptChosen) {
            if (finished) return;
            finished = true;
            close.run();
            if (acceptChosen && action != null) action.run();
        }
    }
}
