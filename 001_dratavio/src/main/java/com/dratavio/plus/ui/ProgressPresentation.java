/*
 * Adjusts an installer screen while an install runs. It hides ring spinners and thick progress
 * bars found anywhere in the host tree by class name, hides phase-label rows among the host's
 * direct children, and restyles the keep-on notice as a framed, localised, multi-line box. Each
 * hidden view's earlier visibility is kept in one of three maps. It is put back when the install
 * stops, when the host changes, or when destroy() runs. Labels come from the activity's private
 * t(String) method through reflection and are reloaded only when the UI language changes.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.share.plus.InstallationPaint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProgressPresentation {
    private final Activity activity;
    /**
     * Maps each hidden view to the visibility it had before it was first hidden; separate maps let
     * rings, bars and phase rows be restored independently.
     */
    private final Map<View, Integer> hiddenBars = new HashMap<View, Integer>();
    private final Map<View, Integer> hiddenStages = new HashMap<View, Integer>();
    private final Map<View, Integer> hiddenRings = new HashMap<View, Integer>();
    private Method textMethod;
    private LinearLayout host;
    private String language = "";
    private String originalNotice = "";
    private final Set<String> stageLabels = new HashSet<String>();

    ProgressPresentation(Activity activity) {
        this.activity = activity;
    }

    void refresh(LinearLayout rootHost, boolean active) throws Exception {
        // A new host means the stored views belong to the old tree, so their visibility is
        // restored and the maps are cleared before the new tree is tracked.
        if (host != rootHost) {
            restore(hiddenBars);
            restore(hiddenStages);
            restore(hiddenRings);
            host = rootHost;
        }
        String currentLanguage = ContactUi.language(activity);
        if (!currentLanguage.equals(language)) {
            language = currentLanguage;
            if (textMethod == null) {
                // getDeclaredMethod looks only at the activity's own class, so a missing t(String)
                // surfaces from refresh as NoSuchMethodException; the method is cached after the
                // first lookup succeeds.
                textMethod = activity.getClass().getDeclaredMethod("t", String.class);
                textMethod.setAccessible(true);
            }
            // The notice is recognised by its original localised text, which is captured here
            // before notice() replaces it.
            originalNotice = text("keep_on");
            stageLabels.clear();
            // Localised labels of the installer's phase rows.
            for (String key : new String[] {
                    "phase_prepare", "phase_download", "phase_extract",
                    "phase_verify", "phase_apps", "phase_finish"}) {
                stageLabels.add(text(key));
            }
        }
        // Rings are restored before containsRing runs, so when no install is active the bars stay
        // hidden only if a visible ring is present.
        if (active) hideNativeRings(rootHost);
        else restore(hiddenRings);
        if (active || containsRing(rootHost)) hideBars(rootHost);
        else restore(hiddenBars);
        // Outside an active install the phase rows are shown again.
        if (!active) restore(hiddenStages);

        // Only direct children of the host are scanned; Button and EditText are TextView
        // subclasses and are skipped, so controls are never restyled or hidden.
        for (int i = 0; i < rootHost.getChildCount(); i++) {
            View child = rootHost.getChildAt(i);
            if (!(child instanceof TextView) || child instanceof Button
                    || child instanceof EditText) continue;
            TextView text = (TextView) child;
            String value = text.getText().toString();
            // After the first restyle the text no longer equals originalNotice, so the tag is what
            // finds the notice on later passes.
            if (originalNotice.equals(value) || "dratavio.install.notice".equals(text.getTag())) notice(text);
            else if (active && stageLabels.contains(value)) hide(text, hiddenStages);
        }
    }

    void destroy() {
        restore(hiddenBars);
        restore(hiddenStages);
        restore(hiddenRings);
        host = null;
    }

    private boolean containsRing(View root) {
        // A GONE subtree counts as having no ring, and that includes rings this class hid itself.
        if (root.getVisibility() == View.GONE) return false;
        if ("com.dratavio.plus.RingSpinner".equals(root.getClass().getName())) return true;
        if (!(root instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++)
            if (containsRing(group.getChildAt(i))) return true;
        return false;
    }

    private void hideNativeRings(View root) {
        if ("com.dratavio.plus.RingSpinner".equals(root.getClass().getName()))
            hide(root, hiddenRings);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++)
            hideNativeRings(group.getChildAt(i));
    }

    private void hideBars(View root) {
        if ("com.dratavio.plus.ThickProgress".equals(root.getClass().getName())) hide(root, hiddenBars);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) hideBars(group.getChildAt(i));
    }

    private void hide(View view, Map<View, Integer> store) {
        // Only the first visibility is recorded, so hiding an already hidden view again still
        // restores its original state rather than GONE.
        if (!store.containsKey(view)) store.put(view, view.getVisibility());
        if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
    }

    /**
     * Restores every stored view and then empties the map, so a second call does nothing.
     */
    private void restore(Map<View, Integer> store) {
        for (Map.Entry<View, Integer> entry : store.entrySet())
            entry.getKey().setVisibility(entry.getValue());
        store.clear();
    }

    private void notice(TextView text) {
        // The tag marks views that are already styled, so the frame and text settings are applied
        // only once per view.
        if (!"dratavio.install.notice".equals(text.getTag())) {
            text.setTag("dratavio.install.notice");
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(0xFFFFF8E9);
            frame.setStroke(dp(2), 0xFFBC9142);
            frame.setCornerRadius(dp(12));
            text.setBackground(frame);
            text.setTextColor(0xFF443820);
            text.setTextSize(16);
            text.setTypeface(null, android.graphics.Typeface.BOLD);
            text.setGravity(Gravity.START);
            // Let the notice wrap over as many lines as it needs.
            text.setSingleLine(false);
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
            text.setPadding(dp(14), dp(12), dp(14), dp(12));
            text.setLineSpacing(dp(3), 1f);
        }
        String value = noticeText(language);
        String prepared = InstallationPaint.noticeLines(text, value);
        // Text is set only when it differs, which avoids a text change and the layout it requests
        // on every refresh.
        if (!prepared.contentEquals(text.getText())) text.setText(prepared);
    }

    private static String noticeText(String language) {
        // Languages other than ru, uk, pl and de fall back to the English notice.
        if ("ru".equals(language)) {
            return "Не выключайте устройство.\nНе закрывайте приложение.\n\nСкачивание и распаковка навигации могут занять продолжительное время.";
        }
        if ("uk".equals(language)) {
            return "Не вимикайте пристрій.\nНе закривайте застосунок.\n\nЗавантаження та розпакування навігації можуть тривати довго.";
        }
        if ("pl".equals(language)) {
            return "Nie wyłączaj urządzenia.\nNie zamykaj aplikacji.\n\nPobieranie i rozpakowywanie nawigacji może potrwać dłuższy czas.";
        }
        if ("de".equals(language)) {
            return "Schalten Sie das Gerät nicht aus.\nSchließen Sie die App nicht.\n\nDas Herunterladen und Entpacken der Navigation kann längere Zeit dauern.";
        }
        return "Keep the device switched on.\nKeep the app open.\n\nDownloading and extracting the navigation files may take a long time.";
    }

    private int dp(int value) {
        return ContactUi.dp(activity, value);
    }

    private String text(String key) throws Exception {
        // String.valueOf turns a null result into the text "null", so a missing label does not
        // throw here.
        return String.valueOf(textMethod.invoke(activity, key));
    }
}
