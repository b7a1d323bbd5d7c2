/*
 * Finds the "open folder" buttons in a view tree, matched by their visible text, and attaches a
 * click handler that opens the internal storage root in the system document browser. Callers run
 * refresh after the tree changes; a weak map remembers which buttons already have a handler. A
 * click tries opening the primary storage directory, then its root, then a document picker aimed
 * at it, and shows a toast telling the user what to pick. Labels and hints come from a built-in
 * table chosen by the activity's language.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dratavio.share.plus.PageTransitions;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Makes the "open folder" buttons open the system file browser at the internal storage root. */
final class StorageBrowser {
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    private final Activity activity;
    private final Runnable interaction;
    /**
     * Weak keys let discarded buttons drop out; membership means a click handler is already set,
     * so repeated refreshes do not set it again.
     */
    private final Map<Button, Boolean> bound = new WeakHashMap<>();
    /**
     * Elapsed-time cutoff that ignores clicks within one second of the last launch attempt.
     */
    private long nextLaunch;
    private Method textMethod;

    StorageBrowser(Activity activity, Runnable interaction) {
        this.activity = activity;
        this.interaction = interaction;
    }

    void refresh(View root) throws Exception {
        if (activity.isFinishing() || activity.isDestroyed() || root == null) return;
        if (textMethod == null) {
            // Looked up once by reflection and cached; getDeclaredMethod finds only methods
            // declared on the activity's own class, and a NoSuchMethodException escapes from
            // refresh.
            textMethod = activity.getClass().getDeclaredMethod("t", String.class);
            textMethod.setAccessible(true);
        }
        // Its trimmed result is the label that button text must match.
        bind(root, String.valueOf(textMethod.invoke(activity, "open_folder")).trim());
    }

    void destroy() {
        bound.clear();
    }

    private void bind(View view, String label) {
        if (view instanceof Button) {
            Button button = (Button) view;
            // Compared after trimming both sides, so surrounding spaces in either label do not
            // stop a match.
            if (label.equals(button.getText().toString().trim())) {
                String description = words("root");
                // The content description is written only when it differs, so repeated refreshes
                // leave matching buttons unchanged.
                if (!description.contentEquals(button.getContentDescription()
                        == null ? "" : button.getContentDescription())) {
                    button.setContentDescription(description);
                }
                if (!bound.containsKey(button)) {
                    bound.put(button, Boolean.TRUE);
                    PageTransitions.setClick(button, ignored -> {
                        // Enabled and visibility state are checked at click time, since the button
                        // may have changed after it was bound.
                        if (button.isEnabled() && button.isShown()) openRoot();
                    });
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                bind(group.getChildAt(child), label);
            }
        }
    }

    private void openRoot() {
        // Clicks are ignored while the activity is closing, lacks window focus or is still inside
        // the one-second debounce.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
                || SystemClock.elapsedRealtime() < nextLaunch) return;
        interaction.run();
        // The debounce is set before any launch so a quick second click cannot start another
        // browser.
        nextLaunch = SystemClock.elapsedRealtime() + 1_000;
        Uri folder = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:");
        Uri root = DocumentsContract.buildRootUri(AUTHORITY, "primary");
        // The directory view is tried first, then the root item; either success shows a hint in
        // case a different folder opens.
        if (launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
                folder, DocumentsContract.Document.MIME_TYPE_DIR))
                || launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
                root, DocumentsContract.Root.MIME_TYPE_ITEM))) {
            hint("location");
            return;
        }
        // The picker fallback starts at the same folder and is limited to local content.
        if (launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true))) {
            hint("picker");
            return;
        }
        // When every attempt fails the debounce is cleared so the user can retry at once.
        nextLaunch = 0;
        hint("unavailable");
    }

    private boolean launch(Intent intent) {
        try {
            PageTransitions.start(activity, intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException missing) {
            return false;
        }
    }

    private void hint(String key) {
        Toast.makeText(activity, words(key), Toast.LENGTH_LONG).show();
    }

    private String words(String key) {
        String language = ContactUi.language(activity).toLowerCase(Locale.ROOT);
        // Prefix matching also covers regional tags such as "pl-pl". Each table is ordered
        // Russian, Ukrainian, Polish, English, German, with English (index 3) as the default.
        int position = language.startsWith("ru") ? 0
                : language.startsWith("uk") ? 1
                : language.startsWith("pl") ? 2
                : language.startsWith("de") ? 4 : 3;
        switch (key) {
            case "root":
                return new String[]{
                        "Открыть корень внутренней памяти",
                        "Відкрити корінь внутрішньої пам’яті",
                        "Otwórz główny katalog pamięci wewnętrznej",
                        "Open the internal storage root",
                        "Stammordner des internen Speichers öffnen"}[position];
            case "picker":
                return new String[]{
                        "В меню выберите «Внутренняя память». Выбирать файл не нужно.",
                        "У меню виберіть «Внутрішня пам’ять». Вибирати файл не потрібно.",
                        "W menu wybierz pamięć wewnętrzną. Nie trzeba wybierać pliku.",
                        "Choose Internal storage in the menu. You do not need to select a file.",
                        "Wählen Sie im Menü den internen Speicher. Sie müssen keine Datei auswählen."}[position];
            case "location":
                return new String[]{
                        "Если открылась другая папка, выберите «Внутренняя память».",
                        "Якщо відкрилася інша папка, виберіть «Внутрішня пам’ять».",
                        "Jeśli otworzył się inny folder, wybierz pamięć wewnętrzną.",
                        "If another folder opens, choose Internal storage.",
                        "Falls ein anderer Ordner geöffnet wird, wählen Sie den internen Speicher."}[position];
            // Covers "unavailable" and any unknown key.
            default:
                return new String[]{
                        "Откройте файловый менеджер и выберите «Внутренняя память».",
                        "Відкрийте файловий менеджер і виберіть «Внутрішня пам’ять».",
                        "Otwórz menedżer plików i wybierz pamięć wewnętrzną.",
                        "Open your file manager and choose Internal storage.",
                        "Öffnen Sie den Dateimanager und wählen Sie den internen Speicher."}[position];
        }
    }
}
