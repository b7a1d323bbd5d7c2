/*
 * For the COMPLETE status only, walks the whole view tree from root. It removes every Button whose
 * trimmed label equals the trimmed handoff text, and swaps any non-button TextView whose text
 * exactly matches the original description for the localized one. A null handoff becomes empty,
 * which disables button removal. body returns the completion text for a language code, with
 * English as the fallback.
 */
package com.dratavio.plus.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratavio.share.plus.PageTransitions;

/**
 * COMPLETE is an informational state: the matching launch button is removed
 * and the original description is replaced in place by the localized one.
 */
final class CompletionPresentation {

    private CompletionPresentation() {
    }

    static void refresh(View root, String status, String handoff,
            String originalDescription, String localizedDescription) {
        if (root == null || !"COMPLETE".equals(status)) return;
        replace(root, handoff == null ? "" : handoff.trim(),
                originalDescription, localizedDescription);
    }

    private static void replace(View view, String handoff,
            String originalDescription, String localizedDescription) {
        // An empty handoff never matches, so unlabeled buttons are never removed.
        if (view instanceof Button && !handoff.isEmpty()
                && handoff.equals(((Button) view).getText().toString().trim())) {
            // Click handling is cleared and the button disabled and hidden before it is detached
            // from its parent.
            PageTransitions.setClick(view, null);
            view.setEnabled(false);
            view.setVisibility(View.GONE);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return;
        }
        // Button extends TextView, so buttons are excluded here to keep their labels from being
        // rewritten.
        if (view instanceof TextView && !(view instanceof Button)
                && originalDescription != null
                && !originalDescription.isEmpty()
                && originalDescription.contentEquals(
                (((TextView) view).getText()))) {
            ((TextView) view).setText(localizedDescription);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited from last to first, so removing a child does not shift the
            // indices still to be visited.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                replace(group.getChildAt(i), handoff,
                        originalDescription, localizedDescription);
            }
        }
    }

    static String body(String code) {
        if ("ru".equals(code)) return "Все компоненты подтверждены, временные файлы удалены. DrataVio Plus готов к работе с точками.";
        if ("uk".equals(code)) return "Усі компоненти підтверджено, тимчасові файли видалено. DrataVio Plus готовий до роботи з точками.";
        if ("pl".equals(code)) return "Wszystkie składniki potwierdzono, a pliki tymczasowe usunięto. DrataVio Plus jest gotowy do pracy z punktami.";
        if ("de".equals(code)) return "Alle Komponenten wurden bestätigt und temporäre Dateien entfernt. DrataVio Plus ist zur Bearbeitung von Punkten bereit.";
        return "All components are confirmed and temporary files have been removed. DrataVio Plus is ready for point editing.";
    }
}
