/*
 * Swaps an install-failure screen's own wording for a classified explanation, and puts everything
 * back once the failure no longer applies. refresh reads failure fields from a UI state object by
 * reflection and asks InstallFailurePolicy for a Reason. It then walks the screen's view tree for
 * text views and buttons that match the activity's localized failure, hint and guide strings, and
 * tags, rewrites or hides them. The original text, tag and visibility of each view are kept in the
 * changed and hidden maps, so restore can undo every edit. installTextOverrides is a separate
 * static step that hands the translation table to the policy.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InstallFailurePresentation {
    /**
     * Tagged views are still found on later passes, even after their text no longer matches the
     * localized strings they were first found by.
     */
    private static final String TAG_BODY = "dratavio.install.failure.body";
    private static final String TAG_HINT = "dratavio.install.failure.hint";

    private final Activity activity;
    /**
     * Only the first snapshot per view is stored, so repeated refreshes never overwrite the
     * pre-rewrite state that restore brings back.
     */
    private final Map<TextView, SavedText> changed = new HashMap<>();
    /**
     * Visibility each view had before it was first hidden.
     */
    private final Map<View, Integer> hidden = new HashMap<>();
    /**
     * Looked up on first use, then reused for every text lookup.
     */
    private Method textMethod;
    /**
     * The screen the saved state belongs to; moving to another screen restores first, so views of
     * the old screen are not left altered.
     */
    private LinearLayout host;

    public InstallFailurePresentation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Forces class initialization of Texts, reads its static field D and hands it to the policy;
     * any reflection or cast failure becomes an IllegalStateException, so a broken setup stops the
     * caller instead of passing silently.
     */
    public static void installTextOverrides() {
        try {
            Class<?> texts = Class.forName("com.dratavio.plus.Texts", true,
                    InstallFailurePresentation.class.getClassLoader());
            Field field = texts.getDeclaredField("D");
            field.setAccessible(true);
            Map translations = (Map) field.get(null);
            InstallFailurePolicy.installOverrides(translations);
        } catch (ReflectiveOperationException | ClassCastException error) {
            throw new IllegalStateException("Could not initialize installation error explanations", error);
        }
    }

    public void refresh(LinearLayout screen, Object ui, boolean active, String outcome, boolean explanation) {
        if (screen == null) {
            destroy();
            return;
        }
        if (host != screen) {
            restore();
            host = screen;
        }
        try {
            // A null ui gives empty strings and Integer.MIN_VALUE; a missing field throws and
            // lands in the catch below, which restores the screen.
            InstallFailurePolicy.Reason reason = InstallFailurePolicy.classify(active, value(ui, "state"), outcome,
                    explanation, value(ui, "errorCode"), value(ui, "message"), number(ui, "installerStatus"),
                    value(ui, "installerMessage"));
            if (reason == InstallFailurePolicy.Reason.NONE) {
                restore();
                return;
            }

            String failed = text("install_failed");
            String hint = text("install_failed_hint");
            String open = text("open_guide");
            List<TextView> texts = new ArrayList<>();
            List<Button> buttons = new ArrayList<>();
            collect(screen, failed, hint, open, texts, buttons);
            // Only rewrites while the failure headline, or a body this class already tagged, is
            // still on screen; otherwise another state is showing and earlier edits are undone.
            boolean available = false;
            for (TextView view : texts) {
                if (TAG_BODY.equals(view.getTag()) || failed.contentEquals(view.getText())) {
                    available = true;
                }
            }
            if (!available) {
                restore();
                return;
            }

            String explanationText = InstallFailurePolicy.message(reason, ContactUi.language(activity));
            for (TextView view : texts) {
                // Any matched view that is neither headline nor body is the hint: it is tagged and
                // hidden rather than rewritten.
                if (!TAG_BODY.equals(view.getTag()) && !failed.contentEquals(view.getText())) {
                    if (!changed.containsKey(view)) {
                        changed.put(view, new SavedText(view));
                    }
                    view.setTag(TAG_HINT);
                    hide(view);
                    continue;
                }
                if (!changed.containsKey(view)) {
                    changed.put(view, new SavedText(view));
                }
                view.setTag(TAG_BODY);
                if (!explanationText.contentEquals(view.getText())) {
                    view.setText(explanationText);
                }
                // Remembering the written text lets restore revert only views that still show it,
                // keeping any text the screen set itself afterwards.
                changed.get(view).rendered = explanationText;
            }
            for (Button button : buttons) {
                hide(button);
            }
        } catch (ReflectiveOperationException error) {
            restore();
            Log.w("DrataVioFailureUi", "Failure details unavailable; using the neutral explanation");
        }
    }

    public void destroy() {
        restore();
        host = null;
    }

    /**
     * Depth-first walk; Button is tested first because it extends TextView, so buttons never land
     * in texts, and EditText is skipped for the same reason.
     */
    private void collect(View view, String failed, String hint, String open,
                         List<TextView> texts, List<Button> buttons) {
        if (view instanceof Button) {
            Button button = (Button) view;
            if (open.contentEquals(button.getText())) {
                buttons.add(button);
            }
        } else if (view instanceof TextView && !(view instanceof EditText)) {
            TextView text = (TextView) view;
            if (failed.contentEquals(text.getText()) || hint.contentEquals(text.getText())
                    || TAG_BODY.equals(text.getTag()) || TAG_HINT.equals(text.getTag())) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), failed, hint, open, texts, buttons);
            }
        }
    }

    private void hide(View view) {
        if (!hidden.containsKey(view)) {
            hidden.put(view, view.getVisibility());
        }
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private void restore() {
        for (Map.Entry<TextView, SavedText> entry : changed.entrySet()) {
            TextView view = entry.getKey();
            SavedText saved = entry.getValue();
            // Text is put back only if it is still the explanation written here.
            if (saved.rendered != null && saved.rendered.contentEquals(view.getText())) {
                view.setText(saved.original);
            }
            // Tags are reset only while they are still one of this class's markers.
            if (TAG_BODY.equals(view.getTag()) || TAG_HINT.equals(view.getTag())) {
                view.setTag(saved.tag);
            }
        }
        changed.clear();
        for (Map.Entry<View, Integer> entry : hidden.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        hidden.clear();
    }

    /**
     * getDeclaredMethod finds t only if it is declared on the activity's own runtime class, not
     * inherited; String.valueOf turns a null result into "null".
     */
    private String text(String key) throws ReflectiveOperationException {
        if (textMethod == null) {
            textMethod = activity.getClass().getDeclaredMethod("t", String.class);
            textMethod.setAccessible(true);
        }
        return String.valueOf(textMethod.invoke(activity, key));
    }

    private static final class SavedText {
        final CharSequence original;
        final Object tag;
        String rendered;
        SavedText(TextView view) { this.original = view.getText(); this.tag = view.getTag(); }
    }

    /**
     * getField sees public fields only; a null field value becomes an empty string.
     */
    private static String value(Object source, String field) throws ReflectiveOperationException {
        if (source == null) return "";
        Object result = source.getClass().getField(field).get(source);
        return result == null ? "" : String.valueOf(result);
    }

    private static int number(Object source, String field) throws ReflectiveOperationException {
        if (source == null) return Integer.MIN_VALUE;
        return source.getClass().getField(field).getInt(source);
    }
}
