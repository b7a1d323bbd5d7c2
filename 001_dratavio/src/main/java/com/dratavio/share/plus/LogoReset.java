/*
 * Turns a two-second press on a header logo into a dialog that asks whether to clear the app's
 * user data, and also gives header rows a fixed geometry. A LogoView runs its own hold timer. When
 * the timer fires, show builds a Session that hides the activity content behind a veil and
 * registers it in dialogs, then opens an AlertDialog whose body is a WarningContent. Confirming
 * calls ActivityManager.clearApplicationUserData. If that fails, the session closes and show runs
 * again in retry mode, which only explains the refusal. reset cancels pending holds for one
 * activity and closes its session.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Вход в сброс по двухсекундному долгому нажатию логотипа приложения. */
public final class LogoReset {
    /**
     * show and the clear action both compare the activity's package name against this value, and
     * do nothing when it differs.
     */
    private static final String OWN_PACKAGE = "com.dratavio.plus";
    private static final String GUIDE_LOGO = "dratavio.reset.guide.logo";
    /**
     * The hold is measured from the down event's own timestamp, both when the timer is posted and
     * when ACTION_UP is checked.
     */
    private static final long HOLD_MS = 2_000L;
    private static final int ERROR_BORDER = 0xFFC8404D;
    /**
     * Holds at most one open Session per activity, and show refuses to open a second one while a
     * key is present. Weak keys let destroyed activities be collected. Session.restore removes its
     * own entry.
     */
    private static final Map<Activity, Session> dialogs = new WeakHashMap<>();
    /**
     * Every LogoView adds itself here in its constructor, so reset can find the logos of one
     * activity. Because the set is weak, no unregistering is needed when a view goes away.
     */
    private static final Set<LogoView> logos =
            Collections.newSetFromMap(new WeakHashMap<>());

    private LogoReset() { }

    private static int dp(Context context, int value) {
        return DrataVioStyle.dp(context, value);
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, and returns null for contexts
     * that have none. The base == context check stops a wrapper that returns itself as its base
     * from looping forever.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Отменяет удержание логотипов этой Activity и закрывает её окно сброса. */
    public static void reset(Activity activity) {
        // The loop iterates over a copy, so the live weak set is never traversed while cancelHold
        // runs.
        for (LogoView logo : new ArrayList<>(logos)) {
            if (activity(logo.getContext()) == activity) logo.cancelHold();
        }
        Session session = dialogs.get(activity);
        if (session != null) session.close();
    }

    /**
     * With retry false, shows the confirmation with OK and Cancel and wires OK to the clear
     * attempt. With retry true, shows the refusal message with one acknowledgement button and no
     * action. Returns silently for a finishing or destroyed activity, a foreign package, or an
     * activity that already has a session.
     */
    private static void show(Activity activity, boolean retry) {
        if (activity.isFinishing() || activity.isDestroyed()
                || !OWN_PACKAGE.equals(activity.getPackageName())
                || dialogs.containsKey(activity)) return;

        Session session;
        try {
            // The constructor hides content right away. If it throws, it restores what it hid
            // before rethrowing, so this early return leaves nothing hidden.
            session = new Session(activity);
        } catch (RuntimeException error) {
            // Содержимое Activity недоступно — окно не показываем.
            return;
        }
        // The session is registered before the dialog is built, so a second show sees the key. Any
        // later RuntimeException reaches the outer catch, whose close undoes both the registration
        // and the hiding.
        dialogs.put(activity, session);
        try {
            String title = retry
                    ? ShareText.pick(activity,
                            "Не удалось очистить данные",
                            "Не вдалося очистити дані",
                            "Nie udało się wyczyścić danych",
                            "Could not clear data")
                    : ShareText.pick(activity,
                            "Очистить данные DrataVio Plus?",
                            "Очистити дані DrataVio Plus?",
                            "Wyczyścić dane DrataVio Plus?",
                            "Clear DrataVio Plus data?");
            String message = retry
                    ? ShareText.pick(activity,
                            "Android не разрешил очистку данных. Откройте настройки "
                                    + "Android → Приложения → DrataVio Plus → Память → "
                                    + "Очистить данные.",
                            "Android не дозволив очистити дані. Відкрийте "
                                    + "налаштування Android → Програми → DrataVio Plus "
                                    + "→ Пам’ять → Очистити дані.",
                            "Android nie zezwolił na wyczyszczenie danych. Otwórz "
                                    + "ustawienia Androida → Aplikacje → DrataVio Plus "
                                    + "→ Pamięć → Wyczyść dane.",
                            "Android did not allow the data to be cleared. Open "
                                    + "Android settings → Apps → DrataVio Plus → Storage "
                                    + "→ Clear data.")
                    : ShareText.pick(activity,
                            "Вы действительно хотите очистить данные приложения? "
                                    + "Настройки и сохранённая авторизация будут "
                                    + "удалены. Приложение закроется.",
                            "Ви дійсно хочете очистити дані програми? Налаштування "
                                    + "та збережену авторизацію буде видалено. Програма "
                                    + "закриється.",
                            "Czy na pewno chcesz wyczyścić dane aplikacji? "
                                    + "Ustawienia i zapisane dane logowania zostaną "
                                    + "usunięte. Aplikacja zostanie zamknięta.",
                            "Do you really want to clear the app's data? Settings "
                                    + "and saved sign-in details will be deleted. The "
                                    + "app will close.");

            // The positive listener is null at this point. For the confirmation it is replaced
            // further down through getButton, so a tap on OK does not dismiss the dialog by
            // itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(new WarningContent(activity, title, message))
                    .setPositiveButton(retry
                            ? ShareText.pick(activity, "Понятно", "Зрозуміло",
                            "Rozumiem", "Got it")
                            : ShareText.pick(activity, "\u041e\u041a", "\u041e\u041a", "OK", "OK"), null);
            if (!retry) {
                builder.setNegativeButton(ShareText.pick(activity, "Отмена",
                        "Скасувати", "Anuluj", "Cancel"), null);
            }

            AlertDialog dialog = DrataVioStyle.dialog(builder, true);
            session.dialog = dialog;
            dialog.setCanceledOnTouchOutside(false);
            // Dismissal by any path, whether a button or the back key, restores the content and
            // drops the registry entry. restore runs once thanks to its flag, so the other
            // listeners can call it too.
            dialog.setOnDismissListener(closed -> session.restore());

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.gravity = Gravity.CENTER;
                attributes.x = 0;
                attributes.y = 0;
                window.setAttributes(attributes);
                // Keeps the keyboard hidden, and resizes rather than pans. This fits
                // WarningContent, which caps its height against the visible frame.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Looks up the platform dialog panel by resource name. If the id is 0 or the view
                // is not found, the error border is skipped and the dialog is otherwise unchanged.
                int panelId = activity.getResources().getIdentifier(
                        "parentPanel", "id", "android");
                View panel = panelId == 0 ? null : dialog.findViewById(panelId);
                if (panel != null) {
                    GradientDrawable border =
                            DrataVioStyle.shape(activity, Color.TRANSPARENT, 24);
                    // Math.max keeps the stroke at least one pixel wide, whatever dp returns for
                    // 2.
                    border.setStroke(Math.max(1, dp(activity, 2)), ERROR_BORDER);
                    panel.setForeground(border);
                }
                // If the dialog's decor view is detached without a dismiss callback, the content
                // is still made visible again.
                window.getDecorView().addOnAttachStateChangeListener(
                        new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View view) { }

                            @Override
                            public void onViewDetachedFromWindow(View view) {
                                session.restore();
                            }
                        });
            }

            if (!retry) {
                // getButton only returns a button once the dialog has been created, so this step
                // relies on the dialog already existing when it runs.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                    // The clearing flag blocks a double tap from starting two clear attempts. It
                    // is never reset: on success the task finishes, and on failure this session
                    // closes and a new one is made.
                    if (session.clearing) return;
                    session.clearing = true;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    boolean cleared = false;
                    try {
                        ActivityManager manager =
                                (ActivityManager) activity.getSystemService(
                                        Context.ACTIVITY_SERVICE);
                        // A false result from the system and a RuntimeException such as a
                        // SecurityException both lead to the retry path.
                        cleared = manager != null
                                && OWN_PACKAGE.equals(activity.getPackageName())
                                && manager.clearApplicationUserData();
                    } catch (RuntimeException error) {
                        cleared = false;
                    }
                    if (cleared) {
                        // Finishes every activity in this task.
                        activity.finishAffinity();
                    } else {
                        session.close();
                        // Posting defers the retry dialog until the click has returned. By then
                        // close has already dismissed this dialog and removed the session, so
                        // show's containsKey check passes.
                        activity.getWindow().getDecorView().post(() ->
                                show(activity, true));
                    }
                });
            }
        } catch (RuntimeException error) {
            // A failure anywhere in building the dialog unhides the content and removes the
            // registration, so the screen is never left blank under a dialog that was only half
            // built.
            session.close();
        }
    }

    /** Общая геометрия всех штатных FrameLayout-шапок DrataVio Plus. */
    public static void layoutHeader(FrameLayout header, ImageView logo, View backButton,
            TextView title) {
        Context context = header.getContext();
        // Before the first layout pass getWidth is 0, so the display width stands in for the
        // header width.
        int width = header.getWidth() > 0
                ? header.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int target = dp(context, 56);
        ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        // Each value is written only when it differs, so calling this from layout callbacks does
        // not keep requesting new layouts.
        if (headerParams != null && headerParams.height != target) {
            headerParams.height = target;
            header.setLayoutParams(headerParams);
        }

        int side = dp(context, 48);
        // Requires the logo to already have FrameLayout.LayoutParams. If it has none, or a
        // different type, this cast or the field reads throw.
        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams)
                logo.getLayoutParams();
        if (logoParams.width != side || logoParams.height != side
                || logoParams.getMarginStart() != 0
                || logoParams.gravity != (Gravity.CENTER_VERTICAL | Gravity.START)) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side,
                    Gravity.CENTER_VERTICAL | Gravity.START);
            params.setMarginStart(0);
            logo.setLayoutParams(params);
        }
        if (logo.getVisibility() != View.VISIBLE) logo.setVisibility(View.VISIBLE);
        int padding = dp(context, 4);
        if (logo.getPaddingLeft() != padding || logo.getPaddingTop() != padding
                || logo.getPaddingRight() != padding || logo.getPaddingBottom() != padding) {
            logo.setPadding(padding, padding, padding, padding);
        }

        if (backButton != null) {
            FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams)
                    backButton.getLayoutParams();
            // The back button sits just after the 48 dp logo, at a 56 dp start margin, with the
            // same size and gravity.
            if (backParams.width != side || backParams.height != side
                    || backParams.getMarginStart() != dp(context, 56)
                    || backParams.gravity != (Gravity.CENTER_VERTICAL | Gravity.START)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side,
                        Gravity.CENTER_VERTICAL | Gravity.START);
                params.setMarginStart(dp(context, 56));
                backButton.setLayoutParams(params);
            }
        }

        // Заголовок не заходит на зоны логотипа и кнопки «назад».
        int maxTitle = Math.max(1, width - header.getPaddingLeft()
                - header.getPaddingRight() - dp(context, backButton == null ? 112 : 208));
        // Example for a 360 dp header with no padding: with a back button the title gets 360 − 208
        // = 152 dp, and without one it gets 360 − 112 = 248 dp. Math.max keeps the limit at least
        // 1 on very narrow headers.
        if (title.getMaxWidth() != maxTitle) title.setMaxWidth(maxTitle);
    }

    /** Добавляет логотип в шапку, если его там ещё нет. */
    public static void addGuideLogo(FrameLayout header) {
        // The tag makes repeated calls add only one logo. measureGuide and layoutGuide find the
        // logo by the same tag.
        if (header.findViewWithTag(GUIDE_LOGO) != null) return;
        LogoView logo = new LogoView(header.getContext());
        logo.setTag(GUIDE_LOGO);
        logo.setContentDescription("DrataVio Plus");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(header.getContext(), 4), dp(header.getContext(), 4),
                dp(header.getContext(), 4), dp(header.getContext(), 4));
        // If the named drawable does not exist, the id is 0 and the application icon is used
        // instead.
        int resource = header.getResources().getIdentifier("dratavio_plus_logo",
                "drawable", header.getContext().getPackageName());
        logo.setImageResource(resource == 0
                ? header.getContext().getApplicationInfo().icon : resource);
        // The LayoutParams have no gravity. Placement comes from layoutGuide, which the owning
        // header is expected to call from its own layout pass.
        header.addView(logo, new FrameLayout.LayoutParams(
                dp(header.getContext(), 48), dp(header.getContext(), 48)));
    }

    /** Измеряет логотип, заголовок и значок шапки с добавленным логотипом. */
    public static void measureGuide(FrameLayout header, View title, View badge) {
        // Does nothing when addGuideLogo was never called for this header.
        View logo = header.findViewWithTag(GUIDE_LOGO);
        if (logo == null) return;
        int side = dp(header.getContext(), 48);
        // The title width is the header width minus 64 dp on each side, matching layoutGuide. For
        // example, a 360 dp header gives 232 dp. The logo and badge are exactly 48 dp square, and
        // the title is exactly 48 dp tall.
        int maxTitle = Math.max(1, header.getMeasuredWidth() - dp(header.getContext(), 128));
        int exact = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
        logo.measure(exact, exact);
        badge.measure(exact, exact);
        title.measure(View.MeasureSpec.makeMeasureSpec(
                maxTitle, View.MeasureSpec.EXACTLY), exact);
    }

    /** Располагает логотип, заголовок и значок шапки с добавленным логотипом. */
    public static void layoutGuide(FrameLayout header, View title, View badge) {
        View logo = header.findViewWithTag(GUIDE_LOGO);
        if (logo == null) return;
        int inset = dp(header.getContext(), 8);
        int side = dp(header.getContext(), 48);
        // Centers the 48 dp row vertically. For example, a 56 dp header gives a top offset of 4
        // dp. The logo starts 8 dp from the left edge, the badge ends 8 dp from the right edge,
        // and the title spans the space 64 dp in from each edge.
        int top = (header.getHeight() - side) / 2;
        logo.layout(inset, top, inset + side, top + side);
        title.layout(dp(header.getContext(), 64), top,
                header.getWidth() - dp(header.getContext(), 64), top + side);
        badge.layout(header.getWidth() - inset - side, top,
                header.getWidth() - inset, top + side);
    }

    /**
     * Клик допускает лёгкое смещение пальца в пределах slop, а сброс требует
     * непрерывного удержания на 2 секунды.
     */
    public static final class LogoView extends ImageView {
        /**
         * The finger may drift this many pixels from the down point, on either axis, before the
         * hold is cancelled.
         */
        private final int slop;
        private float downX;
        private float downY;
        private long downTime;
        /**
         * True while a hold timer is armed and has neither fired nor been cancelled. hold checks
         * it first, so a stale posted runnable does nothing.
         */
        private boolean pending;
        /**
         * Set once this gesture has opened the reset dialog. The rest of the gesture is then
         * swallowed and performClick does not call the click listener. The next ACTION_DOWN clears
         * it.
         */
        private boolean consumed;
        /**
         * Runs from the timer, or directly from ACTION_UP. It opens the dialog only if the
         * activity is alive and the view is attached, shown, enabled and focused; otherwise the
         * hold just lapses.
         */
        private final Runnable hold = () -> {
            if (!pending) return;
            pending = false;
            Activity activity = LogoReset.activity(getContext());
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || !isAttachedToWindow() || !isShown() || !isEnabled()
                    || !hasWindowFocus()) return;
            consumed = true;
            // Feeds a synthetic ACTION_CANCEL to ImageView's own touch handling, so its pending
            // press and click state is dropped before the dialog appears.
            MotionEvent cancel = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, downX, downY, 0);
            super.onTouchEvent(cancel);
            cancel.recycle();
            setPressed(false);
            LogoReset.show(activity, false);
        };

        public LogoView(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
            setFocusable(true);
            // Удержание обрабатывается собственным таймером, а не системным long-click.
            setLongClickable(false);
            // Registration is never undone explicitly; the weak set releases the view once it is
            // unreachable.
            logos.add(this);
        }

        /**
         * Called on cancel, on a second pointer, on up, on focus loss, on a visibility change, on
         * detach, and from reset. It disarms both the flag and the posted runnable.
         */
        private void cancelHold() {
            pending = false;
            if (hold != null) removeCallbacks(hold);
        }

        /**
         * True when the finger is within slop of the down point on both axes and also still inside
         * the view's bounds.
         */
        private boolean withinHold(MotionEvent event) {
            return Math.abs(event.getX() - downX) <= slop
                    && Math.abs(event.getY() - downY) <= slop
                    && event.getX() >= 0 && event.getY() >= 0
                    && event.getX() < getWidth() && event.getY() < getHeight();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelHold();
                    consumed = false;
                    downX = event.getX();
                    downY = event.getY();
                    downTime = event.getDownTime();
                    if (isEnabled()) {
                        pending = true;
                        // The delay counts from the event's down time, so any delivery lag
                        // shortens it. For example, a down at 1000 ms handled at 1050 ms posts
                        // 1950 ms. Math.max keeps the delay from going negative.
                        postDelayed(hold, Math.max(0,
                                downTime + HOLD_MS - SystemClock.uptimeMillis()));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!withinHold(event)) cancelHold();
                    break;
                case MotionEvent.ACTION_CANCEL:
                // A second finger ends the hold.
                case MotionEvent.ACTION_POINTER_DOWN:
                    cancelHold();
                    break;
                case MotionEvent.ACTION_UP:
                    // Отпускание после HOLD_MS срабатывает, даже если таймер
                    // ещё не успел выполниться.
                    if (pending && withinHold(event)
                            && event.getEventTime() - downTime >= HOLD_MS) hold.run();
                    // Disarms the timer after a direct run, or on an early release.
                    cancelHold();
                    break;
            }
            // Once consumed, the view stays unpressed and super never sees the rest of the
            // gesture, so no click or press feedback follows the dialog.
            if (consumed) {
                setPressed(false);
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            // Reports the click as handled without calling the click listener when the hold
            // already opened the dialog.
            return consumed || super.performClick();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // When another window takes focus, such as a system dialog or shade, any running hold
            // is cancelled.
            if (!hasFocus) cancelHold();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // This callback also fires when an ancestor's visibility changes, so hiding the header
            // cancels the hold too.
            if (visibility != VISIBLE) cancelHold();
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelHold();
            super.onDetachedFromWindow();
        }
    }

    /** Скрывает содержимое на время окна и восстанавливает его (INVISIBLE, не GONE). */
    private static final class Session {
        final Activity owner;
        final ViewGroup content;
        final View veil;
        /**
         * Only children that were VISIBLE when the session opened are recorded, so views that were
         * already INVISIBLE or GONE keep their state afterwards.
         */
        final List<View> hidden = new ArrayList<>();
        AlertDialog dialog;
        boolean clearing;
        /**
         * restore can be called from the dismiss listener, from decor detach, from veil detach and
         * from close. This flag makes only the first call do anything.
         */
        boolean restored;

        Session(Activity activity) {
            owner = activity;
            // The veil is created before the null check and is simply dropped when content is
            // missing.
            content = activity.findViewById(android.R.id.content);
            veil = new View(activity);
            if (content == null) throw new IllegalStateException("Missing activity content");
            try {
                for (int i = 0; i < content.getChildCount(); i++) {
                    View child = content.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        hidden.add(child);
                        child.setVisibility(View.INVISIBLE);
                    }
                }
                // The veil is painted with the app background and added last, so it covers the
                // content area behind the dialog.
                DrataVioStyle.background(activity, veil);
                content.addView(veil, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // If the veil is removed, for example because the content is replaced, the session
                // closes and the dialog is dismissed.
                veil.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) { }

                    @Override
                    public void onViewDetachedFromWindow(View view) { close(); }
                });
            } catch (RuntimeException error) {
                // Unhides the children hidden so far. The session was never registered at this
                // point, so its registry removal does nothing.
                restore();
                throw error;
            }
        }

        void close() {
            // dismiss triggers the dismiss listener, which calls restore. The direct call covers
            // the case where there is no dialog, or it is not showing.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            restore();
        }

        void restore() {
            if (restored) return;
            restored = true;
            // The entry is removed only if it still points at this session, so a newer session for
            // the same activity is never dropped.
            if (dialogs.get(owner) == this) dialogs.remove(owner);
            if (veil.getParent() == content) content.removeView(veil);
            for (View child : hidden) {
                // Возвращаем только виды, оставшиеся в content и всё ещё скрытые.
                if (child.getParent() == content && child.getVisibility() == View.INVISIBLE) {
                    child.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Dialog body with a heading wrapped by DialogBranding.header and a message below it. Both
     * auto-size their text, so they fit within the fixed height that onMeasure imposes.
     */
    private static final class WarningContent extends LinearLayout {
        private final Activity owner;

        WarningContent(Activity activity, String title, String message) {
            super(activity);
            owner = activity;
            setOrientation(VERTICAL);
            setPadding(dp(activity, 16), dp(activity, 12),
                    dp(activity, 16), dp(activity, 10));

            TextView heading = new TextView(activity);
            heading.setText(title);
            heading.setGravity(Gravity.CENTER);
            heading.setTextColor(0xFF173A57);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setIncludeFontPadding(false);
            heading.setAutoSizeTextTypeUniformWithConfiguration(
                    12, 20, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            addView(DialogBranding.header(activity, heading),
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            TextView body = new TextView(activity);
            body.setText(message);
            body.setGravity(Gravity.CENTER);
            body.setTextColor(0xFF173A57);
            body.setIncludeFontPadding(false);
            body.setAutoSizeTextTypeUniformWithConfiguration(
                    11, 17, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            // Height 0 with weight 1 lets the message take whatever height the heading leaves
            // over.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            params.topMargin = dp(activity, 6);
            addView(body, params);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The height is forced to 250 dp, or 290 dp when the font scale is above 1.1. It is
            // capped at the visible frame minus 134 dp, with a floor of 96 dp, and at a
            // constrained parent size. For example, a 300 dp visible frame gives max(96, 166) =
            // 166 dp. Passing EXACTLY makes the text shrink rather than the dialog grow.
            Rect visible = new Rect();
            owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            // Falls back to the display height when the visible frame is still empty.
            int screen = visible.height() > 0 ? visible.height()
                    : getResources().getDisplayMetrics().heightPixels;
            boolean enlargedText = getResources().getConfiguration().fontScale > 1.1f;
            int wanted = dp(getContext(), enlargedText ? 290 : 250);
            // Не даём высоте выйти за видимую область окна.
            int available = Math.max(dp(getContext(), 96),
                    screen - dp(getContext(), 134));
            wanted = Math.min(wanted, available);
            int mode = View.MeasureSpec.getMode(heightSpec);
            if (mode != View.MeasureSpec.UNSPECIFIED) {
                wanted = Math.min(wanted, View.MeasureSpec.getSize(heightSpec));
            }
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                    Math.max(0, wanted), View.MeasureSpec.EXACTLY));
        }
    }
}
