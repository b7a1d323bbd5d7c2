/*
 * Shows a localized page asking the user to allow display over other apps, and reports the outcome
 * to the activity that started it for result. It returns RESULT_OK once the permission is found
 * granted on resume, and RESULT_CANCELED on back, close or Later. Either way it echoes the
 * CONTINUE extra it was started with. Allow opens the system overlay settings; if no settings
 * screen can be started, the page is rebuilt with an error text, and that flag is kept across
 * recreation. The whole page is rebuilt on every configuration change, switching to a compact
 * layout on short landscape screens.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class OverlayPermissionActivity extends Activity {
    /**
     * openingSettings blocks a second settings launch until the next onResume, finished lets leave
     * act only once, and settingsProblem selects the error body text.
     */
    private boolean openingSettings, finished, settingsProblem;
    private OnBackInvokedCallback back;

    private static String text(Context context, String ru, String uk, String pl, String en) {
        return ShareText.pick(context, ru, uk, pl, en);
    }

    private static int dp(Context context, int value) {
        return DrataVioStyle.dp(context, value);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Only the error flag is restored, so a recreated page still shows the error text rather
        // than the request.
        settingsProblem = state != null && state.getBoolean("settings_problem");
        // Without accepted terms the page closes at once as cancelled, before any back callback or
        // view exists.
        if (!OverlayPermissionStep.termsAccepted(this)) { leave(false); return; }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later back navigation goes through the dispatcher, and onBackPressed
            // below covers older releases; both only cancel.
            back = () -> leave(false);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, back);
        }
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // Coming back from settings clears the guard so Allow works again, and a grant made there
        // is detected here and returned as RESULT_OK.
        openingSettings = false;
        if (!finished && OverlayPermissionStep.granted(this)) leave(true);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        // The page is rebuilt from scratch so the compact check and the measurements follow the
        // new orientation and size; nothing is redrawn after leave.
        super.onConfigurationChanged(configuration); if (!finished) render();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("settings_problem", settingsProblem);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() { leave(false); }

    @Override protected void onDestroy() {
        // The callback is removed only if onCreate registered it; the early return for unaccepted
        // terms leaves it null.
        if (Build.VERSION.SDK_INT >= 33 && back != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(back);
        super.onDestroy();
    }

    private void leave(boolean granted) {
        // The guard matters because back, close, Later and onResume can all reach here, and only
        // the first call sets the result.
        if (finished) return; finished = true;
        // The CONTINUE value is copied back unchanged, defaulting to false, so the caller's result
        // handler knows whether a proceed was deferred.
        setResult(granted ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(OverlayPermissionStep.CONTINUE,
                getIntent().getBooleanExtra(OverlayPermissionStep.CONTINUE, false))); finish();
    }

    private void allow() {
        if (finished || openingSettings) return;
        // Being already granted when Allow is pressed finishes at once instead of opening
        // settings.
        if (OverlayPermissionStep.granted(this)) { leave(true); return; }
        openingSettings = true;
        try {
            // The first attempt opens the settings entry for this package only.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException direct) {
            // If that screen cannot be started, the general overlay list is tried; if that also
            // fails, the guard is released and the page is redrawn with the error text.
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
            catch (RuntimeException nowhere) { openingSettings = false; settingsProblem = true; render(); }
        }
    }

    private void render() {
        // Compact means landscape with under 480 dp of height; a phone in landscape at 411 dp
        // qualifies, while a tablet at 800 dp does not.
        boolean compact = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenHeightDp < 480;
        // DrataVioStyle.page supplies the frame whose close action cancels; the version label and
        // footer are found by tag in the window and patched only if present.
        LinearLayout page = DrataVioStyle.page(this, "DrataVio Plus", () -> leave(false));
        TextView version = getWindow().getDecorView().findViewWithTag("dratavio.share.version");
        if (version != null) version.setText("6.40");
        View footer = getWindow().getDecorView().findViewWithTag("dratavio.share.footer");
        if (compact && footer != null) { footer.getLayoutParams().height = dp(this, 36); footer.requestLayout(); }
        // The walk covers the whole decor view, so any button showing × gets a spoken close label.
        describeClose(getWindow().getDecorView());
        FrameLayout area = new FrameLayout(this);
        // A height of 0 with weight 1 gives the content area all height left over in the page.
        page.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        String title = text(this, "Открытие DrataVio Plus", "Відкриття DrataVio Plus", "Otwieranie DrataVio Plus",
                "Opening DrataVio Plus");
        String body = settingsProblem
                ? text(this, "Не удалось открыть настройки Android. Откройте разрешение «Поверх других приложений» в настройках DrataVio Plus.",
                "Не вдалося відкрити налаштування Android. Відкрийте дозвіл «Поверх інших застосунків» у налаштуваннях DrataVio Plus.",
                "Nie można otworzyć ustawień Androida. Otwórz uprawnienie „Wyświetlanie nad innymi aplikacjami” w ustawieniach DrataVio Plus.",
                "Could not open Android settings. Open the “Display over other apps” permission in the DrataVio Plus app settings.")
                : text(this, "Чтобы DrataVio Plus мог открываться при изменении дополнительных функций, разрешите «Поверх других приложений».\n\nЭто можно сделать позже.",
                "Щоб DrataVio Plus міг відкриватися при зміні додаткових функцій, дозвольте «Поверх інших застосунків».\n\nЦе можна зробити пізніше.",
                "Aby DrataVio Plus otwierał się po zmianie dodatkowych funkcji, zezwól na „Wyświetlanie nad innymi aplikacjami”.\n\nMożesz zrobić to później.",
                "To let DrataVio Plus open when additional features change, allow “Display over other apps”.\n\nYou can do this later.");
        // Compact mode drops the blank line between the two paragraphs to save height.
        if (compact) body = body.replace("\n\n", "\n");
        Content content = new Content(this, compact, title, body,
                text(this, "Позже", "Пізніше", "Później", "Later"),
                text(this, "Разрешить", "Дозволити", "Zezwól", "Allow"), () -> leave(false), this::allow);
        area.addView(content, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    }

    private void describeClose(View view) {
        // Each view is checked, then every child of a group is visited recursively, so nested
        // buttons are covered too.
        if (view instanceof Button && "×".contentEquals(((Button) view).getText()))
            view.setContentDescription(text(this, "Закрыть", "Закрити", "Zamknij", "Close"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describeClose(((ViewGroup) view).getChildAt(i));
    }

    /**
     * A vertical column with a fixed-height title, a body that takes the remaining height, and a
     * row of two equal-width buttons.
     */
    private static final class Content extends LinearLayout {
        Content(Context context, boolean compact, String title, String body, String later, String allow,
                Runnable onLater, Runnable onAllow) {
            super(context); setOrientation(VERTICAL); setPadding(dp(context, 14), dp(context, compact ? 2 : 12),
                    dp(context, 14), dp(context, compact ? 2 : 12));
            TextView label = label(context, title, 16, 24);
            label.setTextColor(0xFF2271B1);
            // The title height is fixed at 28 or 56 dp, and the text shrinks by autosizing to fit
            // inside it.
            addView(label, new LayoutParams(-1, dp(context, compact ? 28 : 56)));
            TextView text = label(context, body, 14, 20); text.setLineSpacing(dp(context, compact ? 0 : 2), 1);
            addView(text, new LayoutParams(-1, 0, 1));
            LinearLayout buttons = new LinearLayout(context); buttons.setOrientation(HORIZONTAL);
            Button laterButton = action(context, later, false, onLater), allowButton = action(context, allow, true, onAllow);
            buttons.addView(laterButton, new LayoutParams(0, -1, 1));
            LayoutParams params = new LayoutParams(0, -1, 1); params.leftMargin = dp(context, 12);
            buttons.addView(allowButton, params);
            float scale = context.getResources().getConfiguration().fontScale;
            // Compact rows are fixed at 48 dp; otherwise 44 dp is scaled by the font scale with a
            // 48 dp floor, so scale 1.0 gives 48 and scale 1.3 gives round(57.2) = 57.
            int height = compact ? 48 : Math.max(48, Math.round(44 * scale));
            LayoutParams row = new LayoutParams(-1, dp(context, height)); row.topMargin = dp(context, compact ? 0 : 12);
            addView(buttons, row);
        }

        private TextView label(Context context, String value, int min, int max) {
            TextView view = new TextView(context); view.setText(value); view.setTextColor(0xFF173A57);
            view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); view.setGravity(Gravity.CENTER);
            view.setIncludeFontPadding(false); view.setEllipsize(null);
            // With ellipsizing off, long translations shrink in 1 sp steps between min and max
            // instead of being cut with dots.
            view.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_SP); return view;
        }

        private Button action(Context context, String text, boolean primary, Runnable click) {
            Button button = new Button(context); button.setText(text); DrataVioStyle.button(button, primary);
            // Both the TextView and View minimum heights are set, and the 48 dp matches the button
            // row's smallest height.
            button.setMinHeight(dp(context, 48)); button.setMinimumHeight(dp(context, 48));
            button.setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2));
            button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); button.setIncludeFontPadding(false);
            button.setEllipsize(null); button.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            button.setOnClickListener(v -> click.run()); return button;
        }

        @Override protected void onMeasure(int width, int height) {
            int max = dp(getContext(), 840);
            // Wider offers are cut to exactly 840 dp; on a 1280 dp screen the column is 840 dp
            // wide and the centered FrameLayout params place it in the middle.
            if (MeasureSpec.getSize(width) > max)
                width = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            super.onMeasure(width, height);
        }
    }
}
