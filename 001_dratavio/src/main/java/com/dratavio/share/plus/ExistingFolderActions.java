/*
 * Shows a blocking page for an existing destination folder and runs a rename or delete of that
 * folder, then hands control back to the activity's install flow. The activity is driven through
 * reflection on its private members (page, body, busy, visible, navigation, blockingError,
 * session), so those names must stay in step with it. Checks, space checks and the folder action
 * run in order on one background thread, and results are posted to the main thread. Each activity
 * has its own Page. A single static Job outlives activity recreation until complete() can show its
 * result.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.plus.look.FolderBack;
import com.dratavio.share.core.FolderActions;
import com.dratavio.share.core.FolderSpaceGuard;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers rename or delete actions when the iGO folder already exists.
 */
public final class ExistingFolderActions {

    /**
     * Every background result is posted through this main-thread handler before any view or the
     * page map is touched.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Having one thread means a folder check, a space check and a rename or delete never overlap;
     * they run in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Weak keys let a destroyed activity be collected. Callbacks compare pages.get(activity) with
     * their own Page, so work from a replaced page is dropped.
     */
    private static final Map<Activity, Page> pages = new WeakHashMap<>();
    /**
     * Set and cleared only on the main thread. A non-null job blocks new checks, confirmations and
     * actions until complete() clears it.
     */
    private static Job job;

    private ExistingFolderActions() {
    }

    // ==================================== page lifecycle =====================================

    private static boolean compact(Context context) {
        // Compact means landscape with a screen height under 480dp; a 400dp-high landscape screen
        // qualifies, while portrait never does.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && context.getResources().getConfiguration().screenHeightDp < 480;
    }

    /**
     * Plain entry point: no space result is waiting, so a successful check ends in the normal
     * explanation and pulse.
     */
    public static void render(Activity activity) {
        render(activity, null, false);
    }

    /**
     * spaceFailure and spaceCheckUnavailable carry the outcome of a rename that failed its space
     * check, so the new page opens the matching dialog once the folder is found again.
     */
    private static void render(Activity activity, FolderSpaceGuard.Check spaceFailure,
            boolean spaceCheckUnavailable) {
        try {
            // The old page is removed first, and its pulse and dialog are stopped. Any callback
            // still queued for it then fails the identity check and does nothing.
            Page previous = pages.remove(activity);
            if (previous != null) {
                stopPulse(previous);
                if (previous.confirmation != null) previous.confirmation.dismiss();
            }
            // Calls the activity's private page(String) to reset the screen with the title. The
            // activity's body field then supplies the layout that everything below is added to.
            method(activity.getClass(), "page", String.class).invoke(activity, title(activity));
            LinearLayout body = (LinearLayout) field(activity, "body").get(activity);
            heading(activity, body);
            Page page = new Page(activity);
            // Registered before any background work is queued, because every callback decides
            // whether it is still current by comparing against this map entry.
            pages.put(activity, page);

            page.notice = new Notice(activity);
            page.notice.setPadding(0, DrataVioStyle.dp(activity, 3), 0, DrataVioStyle.dp(activity, 5));
            page.notice.setText(text(activity, "Проверяем папку…", "Перевіряємо папку…",
                    "Sprawdzanie folderu…", "Checking the folder…"));
            body.addView(page.notice, new LinearLayout.LayoutParams(-1, -2));

            Actions actions = new Actions(activity);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.gravity = Gravity.CENTER_HORIZONTAL;
            actions.setPadding(0, DrataVioStyle.dp(activity,
                    activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? 12 : 4), 0, 0);
            body.addView(actions, actionParams);

            // Both buttons start disabled. They are enabled only after the check below has found
            // the target and the activity allows folder access.
            page.rename = button(activity, actions, renameText(activity), () -> confirm(page, false));
            page.remove = button(activity, actions, deleteText(activity), () -> confirm(page, true));
            page.rename.setEnabled(false);
            page.remove.setEnabled(false);
            // Opens the activity's diagnostics reflectively. Errors are swallowed so a tap can
            // never crash the page.
            page.details = button(activity, actions, text(activity, "Подробности ошибки",
                    "Подробиці помилки", "Szczegóły błędu", "Error details"), () -> {
                try {
                    call(activity, "showDiagnostics");
                } catch (Exception ignored) {
                }
            });

            // While a job exists, no new check is started. The page re-points the job to this
            // activity, shows its progress text, and finishes it at once if it already completed
            // while no page could show it.
            if (job != null) {
                Job current = job;
                current.owner = new WeakReference<>(activity);
                busy(activity, !current.done);
                page.notice.setText(working(activity, current.deleting));
                if (current.done) {
                    UI.post(() -> complete(current));
                }
                return;
            }

            // Resolves the target on the IO thread. Every outcome, including a failure, is posted
            // back as one main-thread update.
            IO.execute(() -> {
                Path target = null;
                Path canonicalRoot = null;
                Object fileKey = null;
                Exception failure = null;
                try {
                    // Throwing here sends an access problem down the same failure path as an I/O
                    // error, so the page offers a retry instead of actions.
                    if (!allowed(activity)) throw new IOException("Folder access unavailable");
                    canonicalRoot = root(activity);
                    target = FolderActions.resolve(canonicalRoot);
                    if (target == null) {
                        // No existing folder was resolved, so absence is confirmed through the
                        // activity's extractor. Any exception it raises becomes the check failure.
                        assertAbsent(activity, canonicalRoot);
                    } else {
                        // The file key is read without following links and kept on the page.
                        // begin() compares it again, so a folder swapped between check and action
                        // is refused.
                        fileKey = Files.readAttributes(target, BasicFileAttributes.class,
                                LinkOption.NOFOLLOW_LINKS).fileKey();
                    }
                } catch (Exception error) {
                    failure = error;
                }
                // Recorded from the background thread before posting, so the diagnostic exists
                // even if the page is gone when the post runs.
                if (failure != null) diagnostic(activity, "CHECK", failure);
                Exception finalFailure = failure;
                Path finalRoot = canonicalRoot;
                Path finalTarget = target;
                Object finalFileKey = fileKey;
                UI.post(() -> {
                    // The result is dropped if this page was replaced, the activity is closing, or
                    // a job started in the meantime.
                    if (pages.get(activity) != page || activity.isFinishing()
                            || activity.isDestroyed() || job != null) return;
                    if (finalFailure != null) {
                        page.notice.setText(text(activity, "Не удалось проверить папку. Проверьте доступ к файлам и повторите попытку.",
                                "Не вдалося перевірити папку. Перевірте доступ до файлів і повторіть спробу.",
                                "Nie można sprawdzić folderu. Sprawdź dostęp do plików i spróbuj ponownie.",
                                "Could not check the folder. Check file access and try again."));
                        // On failure the rename button becomes a retry that rebuilds the whole
                        // page, and delete is hidden, so nothing can act on an unresolved target.
                        page.rename.setText(text(activity, "Повторить проверку",
                                "Повторити перевірку", "Sprawdź ponownie", "Check again"));
                        page.rename.setEnabled(true);
                        // Replacing the listener detaches confirm() from this button. The retry's
                        // render() builds fresh buttons with the normal listeners.
                        page.rename.setOnClickListener(tap -> render(activity));
                        page.remove.setVisibility(View.GONE);
                        details(page);
                        return;
                    }
                    // A successful check clears the CHECK error state before the details button
                    // refreshes its visibility.
                    ErrorVisibility.folderResult(activity, "CHECK", false);
                    details(page);
                    page.root = finalRoot;
                    page.target = finalTarget;
                    page.fileKey = finalFileKey;
                    // The target is already gone, so there is nothing to offer and the install
                    // flow continues straight away.
                    if (finalTarget == null) {
                        continueFlow(activity);
                        return;
                    }
                    String explanation = text(activity,
                            "Чтобы продолжить, переименуйте или удалите папку iGO.\n\nПереименование сохранит все ваши файлы.",
                            "Щоб продовжити, перейменуйте або видаліть папку iGO.\n\nПерейменування збереже всі ваші файли.",
                            "Aby kontynuować, zmień nazwę folderu iGO lub go usuń.\n\nZmiana nazwy zachowa wszystkie Twoje pliki.",
                            "To continue, rename or delete the iGO folder.\n\nRenaming will keep all your files.");
                    page.explanation = explanation;
                    page.notice.setText(explanation);
                    // When the busy field cannot be read, busy counts as true, so the buttons stay
                    // disabled.
                    boolean enabled = allowed(activity) && !flag(activity, "busy", true);
                    page.rename.setEnabled(enabled);
                    page.remove.setEnabled(enabled);
                    // Prompts appear only while the activity is visible and still on the folder
                    // screen. A pending space result takes priority over the attention pulse.
                    if (enabled && flag(activity, "visible", false) && folderScreen(activity)) {
                        if (spaceFailure != null) showSpace(page, spaceFailure);
                        else if (spaceCheckUnavailable) showSpaceUnknown(page);
                        else startPulse(page);
                    }
                });
            });
        } catch (Exception error) {
            // Any reflective or layout failure while building the page ends in a toast rather than
            // a crash.
            Toast.makeText(activity, text(activity,
                    "Не удалось открыть действия с папкой.",
                    "Не вдалося відкрити дії з папкою.", "Nie można otworzyć działań folderu.",
                    "Could not open folder actions."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an action button sized for compact or normal screens and appends it to parent. Its
     * click runs action.
     */
    private static Button button(Activity activity, LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        DrataVioStyle.button(button, false);
        boolean compact = compact(activity);
        // Both are set because TextView keeps its own minimum height in addition to View's, and
        // the larger one wins.
        button.setMinHeight(DrataVioStyle.dp(activity, compact ? 44 : 56));
        button.setMinimumHeight(DrataVioStyle.dp(activity, compact ? 44 : 56));
        button.setPadding(DrataVioStyle.dp(activity, 12), DrataVioStyle.dp(activity, compact ? 4 : 9),
                DrataVioStyle.dp(activity, 12), DrataVioStyle.dp(activity, compact ? 4 : 9));
        button.setIncludeFontPadding(false);
        button.setEllipsize(null);
        // Text shrinks uniformly in 1sp steps, from 18sp (16sp when compact) down to 14sp, instead
        // of being cut off, since ellipsizing is turned off above.
        button.setAutoSizeTextTypeUniformWithConfiguration(14, compact ? 16 : 18, 1,
                TypedValue.COMPLEX_UNIT_SP);
        button.setOnClickListener(view -> action.run());
        UiIcons.decorate(button);
        ErrorVisibility.button(activity, button);
        // In a horizontal row each button gets zero width and weight 1, so the row splits evenly.
        // In a column each button takes the full width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : -1, -2,
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 1 : 0);
        params.gravity = Gravity.CENTER;
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            // Only buttons after the first get a left gap, so a row of two has a single 8dp gap
            // between them.
            if (parent.getChildCount() > 0) params.leftMargin = DrataVioStyle.dp(activity, 8);
        } else {
            params.topMargin = DrataVioStyle.dp(activity, 4);
            params.bottomMargin = DrataVioStyle.dp(activity, 4);
        }
        parent.addView(button, params);
        return button;
    }

    // ===================================== confirmation and admission =====================================

    private static void confirm(Page page, boolean delete) {
        // Ignores the tap unless this page is current, no job or space check is running, a target
        // was found, access is allowed, the activity is not busy, and no dialog is already open.
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || job != null || page.checking
                || page.target == null || !allowed(activity)
                || flag(activity, "busy", true)
                || page.confirmation != null && page.confirmation.isShowing()) return;
        stopPulse(page);
        // Rename always passes through a fresh space check first. Delete frees space, so it goes
        // straight to the confirmation dialog.
        if (!delete) {
            checkRename(page);
            return;
        }
        confirmReady(page, true);
    }

    /**
     * Also requires a visible activity on the folder screen, because this can be reached
     * asynchronously from a space-check result.
     */
    private static void confirmReady(Page page, boolean delete) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || job != null || page.target == null
                || !allowed(activity) || flag(activity, "busy", true)
                || !flag(activity, "visible", false) || !folderScreen(activity)) return;
        stopPulse(page);
        String message = delete
                ? text(activity,
                "Будет удалена папка и всё её содержимое, включая сохранённые точки и поездки. Это действие нельзя отменить.",
                "Буде видалено папку та весь її вміст, зокрема збережені місця й маршрути. Цю дію не можна скасувати.",
                "Folder i cała jego zawartość, w tym zapisane miejsca i trasy, zostaną usunięte. Tej czynności nie można cofnąć.",
                "The folder and all its contents, including saved places and trips, will be deleted. This cannot be undone.")
                : text(activity,
                "Все файлы сохранятся рядом, в папке с именем Backup_iGO_дата_время. После переименования установка продолжится.",
                "Усі файли збережуться поруч у папці з назвою Backup_iGO_дата_час. Після перейменування встановлення продовжиться.",
                "Wszystkie pliki zostaną zachowane obok, w folderze Backup_iGO_data_godzina. Po zmianie nazwy instalacja będzie kontynuowana.",
                "All files will be kept alongside it in a folder named Backup_iGO_date_time. Installation will continue after renaming.");
        // Confirming starts the action. Dismissing clears the dialog reference and lets the pulse
        // resume.
        page.confirmation = FolderDialog.show(activity,
                delete ? deleteText(activity) + "?" : renameText(activity) + "?",
                pathText(page.target) + "\n\n" + message,
                cancel(activity), delete ? deleteText(activity) : renameText(activity), delete,
                () -> begin(page, delete), () -> dismissed(page));
    }

    /**
     * Loads the space plan for page.root and checks it on the IO thread, then opens the rename
     * confirmation or a space dialog.
     */
    private static void checkRename(Page page) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || page.checking || job != null) return;
        stopPulse(page);
        // checking blocks confirm() and startPulse() while this runs. The old budget is cleared so
        // a stale plan can never reach begin().
        page.checking = true;
        page.budget = null;
        page.rename.setEnabled(false);
        page.remove.setEnabled(false);
        page.notice.setText(text(activity,
                "Проверяем место для новой установки…",
                "Перевіряємо місце для нового встановлення…",
                "Sprawdzanie miejsca na nową instalację…",
                "Checking space for the new installation…"));
        IO.execute(() -> {
            FolderSpaceGuard.Check check = null;
            FolderSpaceBudget.Plan budget = null;
            Exception failure = null;
            try {
                if (!allowed(activity)) throw new IOException("Folder access unavailable");
                // The plan is loaded and then checked against the current root. If either step
                // throws, the result becomes unknown.
                budget = FolderSpaceBudget.load(activity, page.root);
                check = FolderSpaceBudget.recheck(activity, page.root, budget);
            } catch (Exception error) {
                failure = error;
            }
            FolderSpaceBudget.Plan finalBudget = budget;
            if (failure != null) diagnostic(activity, "SPACE_CHECK", failure);
            Exception finalFailure = failure;
            FolderSpaceGuard.Check finalCheck = check;
            UI.post(() -> {
                // Cleared before the staleness checks, so the flag cannot stay set on a page that
                // is still current.
                page.checking = false;
                if (activity.isFinishing() || activity.isDestroyed() || job != null
                        || pages.get(activity) != page) return;
                // Restores the explanation that was replaced by the progress text, and re-enables
                // the buttons if access is still allowed.
                page.notice.setText(page.explanation);
                boolean enabled = allowed(activity);
                page.rename.setEnabled(enabled);
                page.remove.setEnabled(enabled);
                if (!enabled || !flag(activity, "visible", false) || !folderScreen(activity)) return;
                // A failure or a missing result opens the retry dialog, an insufficient result
                // opens the space dialog, and only a sufficient result moves on to the rename
                // confirmation.
                if (finalFailure != null || finalCheck == null) {
                    showSpaceUnknown(page);
                } else if (!finalCheck.sufficient()) {
                    showSpace(page, finalCheck);
                } else {
                    ErrorVisibility.folderResult(activity, "SPACE_CHECK", false);
                    details(page);
                    // The verified plan is kept so begin() can check it once more just before
                    // renaming.
                    page.budget = finalBudget;
                    confirmReady(page, false);
                }
            });
        });
    }

    /**
     * Shows how much space is required and how much is available, and offers deletion as the
     * alternative to renaming.
     */
    private static void showSpace(Page page, FolderSpaceGuard.Check check) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || !flag(activity, "visible", false)
                || !folderScreen(activity) || job != null) return;
        stopPulse(page);
        ErrorVisibility.folderResult(activity, "SPACE_CHECK", false);
        details(page);
        // Required is rounded up and available is rounded down, so the displayed shortfall is
        // never smaller than the real one.
        String required = gigabytes(activity, check.required, true);
        String available = gigabytes(activity, check.available, false);
        String message = text(activity,
                "Переименование сохранит старые файлы и не освободит место для новой установки.\n\n"
                        + "Требуется: " + required + " ГБ. Доступно: " + available + " ГБ.\n\n"
                        + "Освободите место или удалите старую папку, если её данные больше не нужны.",
                "Перейменування збереже старі файли й не звільнить місце для нового встановлення.\n\n"
                        + "Потрібно: " + required + " ГБ. Доступно: " + available + " ГБ.\n\n"
                        + "Звільніть місце або видаліть стару папку, якщо її дані більше не потрібні.",
                "Zmiana nazwy zachowa stare pliki i nie zwolni miejsca na nową instalację.\n\n"
                        + "Wymagane: " + required + " GB. Dostępne: " + available + " GB.\n\n"
                        + "Zwolnij miejsce lub usuń stary folder, jeśli jego dane nie są już potrzebne.",
                "Renaming keeps the old files and does not free space for the new installation.\n\n"
                        + "Required: " + required + " GB. Available: " + available + " GB.\n\n"
                        + "Free up space or delete the old folder if you no longer need its data.");
        // The positive button does not delete directly. It goes through confirm(page, true), which
        // opens the full delete warning.
        page.confirmation = FolderDialog.show(activity,
                text(activity, "Недостаточно места", "Недостатньо місця", "Za mało miejsca",
                        "Not enough storage"),
                message, cancel(activity), deleteText(activity), true,
                () -> confirm(page, true), () -> dismissed(page));
    }

    private static void showSpaceUnknown(Page page) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || !flag(activity, "visible", false)
                || !folderScreen(activity) || job != null) return;
        stopPulse(page);
        // Unlike showSpace, this marks SPACE_CHECK as an error, so the details button can offer
        // diagnostics.
        ErrorVisibility.folderResult(activity, "SPACE_CHECK", true);
        details(page);
        String message = text(activity,
                "Не удалось получить требования установки или проверить свободное место. Папка не переименована.\n\nПроверьте подключение к интернету и доступ к файлам, затем повторите проверку.",
                "Не вдалося отримати вимоги встановлення або перевірити вільне місце. Папку не перейменовано.\n\nПеревірте підключення до інтернету та доступ до файлів і повторіть перевірку.",
                "Nie można pobrać wymagań instalacji lub sprawdzić wolnego miejsca. Nazwa folderu nie została zmieniona.\n\nSprawdź połączenie z internetem i dostęp do plików, a następnie spróbuj ponownie.",
                "Could not get the installation requirements or check free storage. The folder has not been renamed.\n\nCheck your internet connection and file access, then try again.");
        // Retry calls confirm(page, false), which runs checkRename again from the start.
        page.confirmation = FolderDialog.show(activity,
                text(activity, "Не удалось проверить память", "Не вдалося перевірити пам’ять",
                        "Nie można sprawdzić pamięci", "Storage check unavailable"),
                message, cancel(activity),
                text(activity, "Повторить", "Повторити", "Ponów", "Retry"), true,
                () -> confirm(page, false), () -> dismissed(page));
    }

    /**
     * Starts the confirmed action. The guards are repeated because the dialog may have stayed open
     * while the state changed.
     */
    private static void begin(Page page, boolean delete) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || job != null
                || !allowed(activity) || !folderScreen(activity)
                || flag(activity, "busy", true)) return;
        stopPulse(page);
        Job current = new Job(activity, page.root, page.target, delete);
        // The job is assigned on the main thread before work is queued, so every other entry point
        // sees it at once and stays inactive.
        job = current;
        busy(activity, true);
        page.rename.setEnabled(false);
        page.remove.setEnabled(false);
        page.notice.setText(working(activity, delete));
        IO.execute(() -> {
            try {
                if (!allowed(activity)) throw new IOException("Folder access unavailable");
                // Every check is repeated on the IO thread at execution time: a different storage
                // root or a changed file key aborts the action before anything is touched.
                if (!root(activity).equals(current.root)) throw new IOException("Storage changed");
                Object currentKey = Files.readAttributes(current.target,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey();
                // A null key recorded at check time skips this comparison. Otherwise any mismatch
                // stops the action.
                if (page.fileKey != null && !page.fileKey.equals(currentKey)) {
                    throw new IOException("Folder changed since confirmation");
                }
                if (delete) FolderActions.delete(current.root, current.target);
                else {
                    // spaceFailure stays true until the second callback starts, so an exception
                    // from the recheck, or from the guard before the rename, is reported as a
                    // SPACE_CHECK failure.
                    current.spaceFailure = true;
                    FolderSpaceGuard.run(
                            () -> FolderSpaceBudget.recheck(activity, current.root, page.budget),
                            () -> {
                                if (!allowed(activity)) {
                                    throw new IOException("Folder access unavailable");
                                }
                                current.spaceFailure = false;
                                // The backup path is kept on the job for the success toast and is
                                // passed to FolderBack.renamed together with the original target.
                                current.backup = FolderActions.rename(current.root, current.target);
                                FolderBack.renamed(activity, current.backup, current.target);
                            });
                }
                // After either action the destination must be absent. If it is not, the exception
                // becomes the job's error.
                assertAbsent(activity, current.root);
            } catch (Exception error) {
                current.error = error;
            } finally {
                // Posting from finally means every outcome reaches complete(). done is set on the
                // main thread, where all readers of the job run.
                UI.post(() -> {
                    current.done = true;
                    complete(current);
                });
            }
        });
    }

    private static void complete(Job current) {
        // Only the current, finished job is handled. Calls for a replaced job are ignored.
        if (job != current || current == null || !current.done) return;
        Activity activity = current.owner.get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        // busy is cleared right away, but the job stays set while the activity is hidden or off
        // the folder screen, so resumed() can finish it later.
        busy(activity, false);
        if (!flag(activity, "visible", false) || !folderScreen(activity) || flag(activity, "closing", true)) {
            return;
        }
        job = null;
        // Not enough space for the rename: the page is rebuilt with the check, and after the
        // folder check it opens the space dialog.
        if (current.error instanceof FolderSpaceGuard.InsufficientSpace) {
            ErrorVisibility.folderResult(activity, "SPACE_CHECK", false);
            render(activity, ((FolderSpaceGuard.InsufficientSpace) current.error).check, false);
            return;
        }
        // Failures are recorded under SPACE_CHECK, DELETE or RENAME, following spaceFailure and
        // the action. Success clears every folder error flag.
        if (current.error != null)
            diagnostic(activity, current.spaceFailure ? "SPACE_CHECK"
                    : (current.deleting ? "DELETE" : "RENAME"), current.error);
        else ErrorVisibility.folderResult(activity, "ALL", false);
        // A space-check failure that is not InsufficientSpace rebuilds the page with the
        // unknown-space retry dialog.
        if (current.error != null && current.spaceFailure) {
            render(activity, null, true);
        } else if (current.error != null) {
            // Any other failure rebuilds the page with a fresh folder check, then warns that some
            // files may remain.
            render(activity);
            String message = text(activity,
                    "Не удалось завершить действие с папкой. Часть файлов могла остаться. Проверьте доступ и повторите попытку.",
                    "Не вдалося завершити дію з папкою. Частина файлів могла залишитися. Перевірте доступ і повторіть спробу.",
                    "Nie udało się zakończyć operacji. Część plików mogła pozostać. Sprawdź dostęp i spróbuj ponownie.",
                    "Could not complete the folder action. Some files may remain. Check access and try again.");
            DrataVioStyle.dialog(new AlertDialog.Builder(activity)
                    .setTitle(text(activity, "Действие не завершено", "Дію не завершено",
                            "Operacja nie została zakończona", "Action not completed"))
                    .setMessage(message)
                    .setPositiveButton("OK", null), true);
        } else {
            // A toast is shown only for a rename, because only rename sets a backup path.
            if (current.backup != null) {
                Toast.makeText(activity, text(activity,
                        "Файлы сохранены: ",
                        "Файли збережено: ",
                        "Pliki zachowano: ",
                        "Files kept in: ") + current.backup, Toast.LENGTH_LONG).show();
            }
            continueFlow(activity);
        }
    }

    /**
     * Hands back to the activity. It resumes an active session, or otherwise runs preflight again,
     * which re-checks the now-free destination.
     */
    private static void continueFlow(Activity activity) {
        if (!allowed(activity) || flag(activity, "busy", true) || !flag(activity, "visible", false)
                || !folderScreen(activity)) return;
        try {
            Object session = call(activity, "session");
            boolean active = (Boolean) method(session.getClass(), "active").invoke(session);
            call(activity, active ? "resumeFlow" : "preflight");
        } catch (Exception error) {
            Toast.makeText(activity, text(activity,
                    "Не удалось повторить проверку. Вернитесь на главный экран и продолжите установку.",
                    "Не вдалося повторити перевірку. Поверніться на головний екран і продовжте встановлення.",
                    "Nie można ponowić sprawdzania. Wróć na ekran główny i kontynuuj instalację.",
                    "Could not check again. Return to the main screen and continue installation."),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ===================================== lifecycle bridge =====================================

    public static void enforce(Activity activity) {
        // Keeps the folder screen in front while a job exists. Activity callbacks invoke this so
        // navigation cannot leave the page in the middle of an action.
        if (job == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            job.owner = new WeakReference<>(activity);
            busy(activity, !job.done);
            // Already on the folder screen, so only the owner and busy state needed refreshing.
            if (folderScreen(activity)) return;
            Object navigation = field(activity, "navigation").get(activity);
            Object blocked = Class.forName("com.dratavio.plus.core.ScreenFlow$Screen", true,
                    activity.getClassLoader()).getField("BLOCKED").get(null);
            // The reason is set before navigating, and lowercased it contains a marker that
            // folderScreen() accepts, so the blocked screen counts as the folder screen.
            field(activity, "blockingError").set(activity, "IGO_EXISTS: Folder action in progress");
            navigation.getClass().getMethod("show",
                    Class.forName("com.dratavio.plus.core.ScreenFlow$Screen", true, activity.getClassLoader()))
                    .invoke(navigation, blocked);
        } catch (Exception error) {
            // If navigation cannot be forced, the activity is still marked busy, so other actions
            // stay blocked.
            busy(activity, true);
        }
    }

    public static void resumed(Activity activity) {
        if (job != null) {
            enforce(activity);
            // Finishes a job whose result arrived while the activity was paused or on another
            // screen.
            if (job != null && job.done) complete(job);
        } else {
            Page page = pages.get(activity);
            if (page != null) {
                // The pulse is stopped first because startPulse() refuses while one already
                // exists. This restarts the animation after a resume.
                stopPulse(page);
                startPulse(page);
            }
        }
    }

    /**
     * Drops this activity's page, stops its pulse and dialog, and clears folder error flags. A
     * running job stays in place for the next activity.
     */
    public static void destroyed(Activity activity) {
        Page removed = pages.remove(activity);
        stopPulse(removed);
        if (removed != null && removed.confirmation != null) removed.confirmation.dismiss();
        ErrorVisibility.folderResult(activity, "ALL", false);
    }

    // ===================================== small helpers =====================================

    private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
        // getDeclaredMethod looks only at the exact runtime class, so a subclass of the activity
        // would not find these private members.
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static Object call(Activity activity, String name) throws Exception {
        return method(activity.getClass(), name).invoke(activity);
    }

    private static Field field(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns fallback when the field is missing or unreadable. Callers pass true for busy and
     * closing, and false for visible, so an unreadable field always blocks.
     */
    private static boolean flag(Activity activity, String name, boolean fallback) {
        try {
            return field(activity, name).getBoolean(activity);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Failures are ignored. Callers that read busy back get their true fallback.
     */
    private static void busy(Activity activity, boolean value) {
        try {
            field(activity, "busy").setBoolean(activity, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the screen is BLOCKED and the lowercased reason does not contain app_conflict
     * but does contain one of the existence markers. For example, the reason set in enforce()
     * qualifies.
     */
    private static boolean folderScreen(Activity activity) {
        try {
            Object navigation = field(activity, "navigation").get(activity);
            String screen = String.valueOf(navigation.getClass().getMethod("current").invoke(navigation));
            String reason = (String) field(activity, "blockingError").get(activity);
            String lowered = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
            return "BLOCKED".equals(screen) && !lowered.contains("app_conflict")
                    && (lowered.contains("already exists") || lowered.contains("igo_exists"));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Every gate must pass: the activity is alive, not closing and no service requested, terms
     * accepted, DemoWorkService not running, and storage access granted. Any reflective failure
     * counts as denied.
     */
    private static boolean allowed(Activity activity) {
        try {
            if (activity.isFinishing() || activity.isDestroyed() || flag(activity, "closing", true)
                    || flag(activity, "serviceRequested", true)) return false;
            ClassLoader loader = activity.getClassLoader();
            boolean terms = (Boolean) Class.forName("com.dratavio.plus.ui.TermsAcceptanceStore",
                    true, loader).getMethod("isAccepted", Context.class).invoke(null, activity);
            if (!terms) return false;
            boolean working = (Boolean) Class.forName("com.dratavio.plus.DemoWorkService", true,
                    loader).getMethod("isRunning").invoke(null);
            if (working) return false;
            return (Boolean) method(Class.forName("com.dratavio.plus.StorageAccess", true, loader),
                    "granted", Context.class).invoke(null, activity);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The storage root comes from StorageAccess.root(). Both the check and begin() call this, so a
     * changed root can be detected.
     */
    private static Path root(Activity activity) throws Exception {
        return ((File) method(Class.forName("com.dratavio.plus.StorageAccess", true,
                activity.getClassLoader()), "root").invoke(null)).toPath();
    }

    /**
     * Throws through reflection when the extractor finds the destination still present. Callers
     * treat that as failure.
     */
    private static void assertAbsent(Activity activity, Path root) throws Exception {
        Class.forName("com.dratavio.plus.core.SafeZipExtractor", true, activity.getClassLoader())
                .getMethod("assertDestinationAbsent", File.class).invoke(null, root.toFile());
    }

    /**
     * ShareText.pick chooses the string for the context's language from these four.
     */
    private static String text(Context context, String ru, String uk, String pl, String en) {
        return ShareText.pick(context, ru, uk, pl, en);
    }

    private static String title(Activity activity) {
        return text(activity, "Папка iGO уже существует", "Папка iGO вже існує",
                "Folder iGO już istnieje", "The iGO folder already exists");
    }

    private static String renameText(Activity activity) {
        return text(activity, "Переименовать папку", "Перейменувати папку",
                "Zmień nazwę folderu", "Rename folder");
    }

    private static String deleteText(Activity activity) {
        return text(activity, "Удалить папку", "Видалити папку", "Usuń folder", "Delete folder");
    }

    private static String cancel(Activity activity) {
        return text(activity, "Отмена", "Скасувати", "Anuluj", "Cancel");
    }

    private static String working(Activity activity, boolean deleting) {
        return deleting
                ? text(activity,
                "Удаляем папку… Не закрывайте приложение.",
                "Видаляємо папку… Не закривайте застосунок.",
                "Usuwanie folderu… Nie zamykaj aplikacji.",
                "Deleting the folder… Keep the app open.")
                : text(activity,
                "Переименовываем папку…",
                "Перейменовуємо папку…",
                "Zmienianie nazwy folderu…",
                "Renaming the folder…");
    }

    /**
     * When no target is known, a fixed path string is shown.
     */
    private static String pathText(Path target) {
        return target == null ? "/storage/emulated/0/iGO" : target.toString();
    }

    /**
     * Messages that ErrorVisibility treats as ordinary conditions do not raise the error flag, but
     * every failure is still recorded with a FOLDER_ stage prefix.
     */
    private static void diagnostic(Activity activity, String stage, Throwable error) {
        if (error != null && !ErrorVisibility.ordinaryCondition(error.getMessage())) {
            ErrorVisibility.folderResult(activity, stage, true);
        }
        try {
            Class.forName("com.dratavio.plus.DemoWorkService", true, activity.getClassLoader())
                    .getMethod("recordDiagnostic", Context.class, String.class, Throwable.class)
                    .invoke(null, activity, "FOLDER_" + stage, error);
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the details button from ErrorVisibility, and only for the current page.
     */
    private static void details(Page page) {
        Activity activity = page.owner.get();
        if (activity != null && pages.get(activity) == page && page.details != null) {
            ErrorVisibility.button(activity, page.details);
        }
    }

    /**
     * Accepts null, so destroyed() can call it for an activity that never had a page.
     */
    private static void stopPulse(Page page) {
        if (page != null && page.homePulse != null) {
            page.homePulse.stop();
            page.homePulse = null;
        }
    }

    /**
     * Starts at most one pulse, and only when both buttons are visible and enabled on a current,
     * idle, visible folder page with no dialog open.
     */
    private static void startPulse(Page page) {
        Activity activity = page.owner.get();
        if (activity == null || pages.get(activity) != page || activity.isFinishing()
                || activity.isDestroyed() || !flag(activity, "visible", false)
                || !folderScreen(activity) || job != null || page.checking || flag(activity, "busy", true)
                || page.confirmation != null && page.confirmation.isShowing()
                || page.rename == null || page.remove == null || !page.rename.isEnabled()
                || !page.remove.isEnabled() || page.rename.getVisibility() != View.VISIBLE
                || page.remove.getVisibility() != View.VISIBLE || page.homePulse != null) return;
        page.homePulse = new HomePulse(page.rename, page.remove);
    }

    /**
     * Clears the dialog first, because startPulse() refuses while a dialog is showing.
     */
    private static void dismissed(Page page) {
        page.confirmation = null;
        startPulse(page);
    }

    /**
     * Restyles the page title as a centred, auto-sized heading.
     */
    private static void heading(Activity activity, LinearLayout body) {
        // Searches the body for the title text. Each match is removed and put back at the same
        // index with new params, so the loop index stays valid.
        for (int index = 0; index < body.getChildCount(); index++) {
            View child = body.getChildAt(index);
            if (!(child instanceof TextView) || !title(activity).contentEquals(((TextView) child).getText())) {
                continue;
            }
            TextView heading = (TextView) child;
            heading.setTag("dratavio.folder.heading");
            heading.setTextColor(-3653555);
            heading.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            heading.setGravity(Gravity.CENTER);
            heading.setBackground(null);
            heading.setIncludeFontPadding(false);
            heading.setEllipsize(null);
            heading.setAutoSizeTextTypeUniformWithConfiguration(20, 22, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            heading.setPadding(DrataVioStyle.dp(activity, 8), DrataVioStyle.dp(activity, compact(activity) ? 3 : 8),
                    DrataVioStyle.dp(activity, 8), DrataVioStyle.dp(activity, compact(activity) ? 3 : 8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            body.removeViewAt(index);
            body.addView(heading, index, params);
        }
    }

    /**
     * Divides by 1024³ to one decimal. For example, 1610612736 bytes gives 1.5, and 1073741825
     * bytes gives 1.1 with ceiling but 1.0 without it.
     */
    private static String gigabytes(Activity activity, long bytes, boolean ceiling) {
        BigDecimal value = BigDecimal.valueOf(bytes)
                .divide(BigDecimal.valueOf(1024L * 1024L * 1024L), 1,
                        ceiling ? RoundingMode.CEILING : RoundingMode.FLOOR);
        String tenth = value.toPlainString();
        // Languages other than English get a decimal comma, as in 1,5.
        return "en".equals(ShareText.language(activity)) ? tenth : tenth.replace('.', ',');
    }

    // ===================================== state model =====================================

    private static final class Notice extends TextView {
        /**
         * Centred status text that shrinks from 21sp down to 16sp. The underline flag is removed
         * explicitly.
         */
        Notice(Activity activity) {
            super(activity);
            setTag("dratavio.folder.explanation");
            setGravity(Gravity.CENTER);
            setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            setTextColor(-16777216);
            setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            setIncludeFontPadding(false);
            setEllipsize(null);
            setAutoSizeTextTypeUniformWithConfiguration(16, 21, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        /**
         * TextView routes setText(CharSequence) through this overload, so every update is adapted.
         * compact() is checked on each call, so a rotation affects the next text set.
         */
        @Override
        public void setText(CharSequence text, BufferType type) {
            // Compact screens collapse paragraph breaks into single line breaks.
            super.setText(compact(getContext()) && text != null
                    ? text.toString().replace("\n\n", "\n") : text, type);
        }
    }

    /**
     * Holds the action buttons. Compact screens place them side by side; all others stack them
     * vertically.
     */
    private static final class Actions extends LinearLayout {
        Actions(Context context) {
            super(context);
            setTag("dratavio.folder.actions");
            setGravity(Gravity.CENTER);
            // Compact screens place the buttons side by side.
            setOrientation(compact(context) ? HORIZONTAL : VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is capped at 440dp. For example, an available 600dp becomes 440dp, and an
            // unspecified width also gets 440dp. EXACTLY makes the weighted buttons share the
            // capped width.
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int maximum = DrataVioStyle.dp(getContext(), 440);
            int width = Math.min(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maximum : available, maximum);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    /**
     * Holds one activity's views and the last folder-check results. Each belongs to one render()
     * and becomes stale once replaced in pages.
     */
    private static final class Page {
        final WeakReference<Activity> owner;
        TextView notice;
        Button rename;
        Button remove;
        Button details;
        HomePulse homePulse;
        AlertDialog confirmation;
        /**
         * True while checkRename's background work is pending. It blocks new confirmations and the
         * pulse.
         */
        boolean checking;
        Path root;
        Path target;
        /**
         * The target's file key from the check, compared again in begin(). It may be null when the
         * file system provides none.
         */
        Object fileKey;
        String explanation;
        /**
         * The space plan that passed checkRename. It is null until a check succeeds.
         */
        FolderSpaceBudget.Plan budget;

        Page(Activity activity) {
            owner = new WeakReference<>(activity);
        }
    }

    /**
     * State of the one folder action in progress. Written on the IO thread, then read on the main
     * thread after the finally block posts.
     */
    private static final class Job {
        final Path root;
        final Path target;
        final boolean deleting;
        Path backup;
        Exception error;
        /**
         * True while a rename failure should be reported as a space-check problem rather than a
         * rename error.
         */
        boolean spaceFailure;
        /**
         * Set only on the main thread. complete() does nothing until it is true.
         */
        boolean done;
        /**
         * Not final: render() and enforce() point it at the current activity after recreation, so
         * complete() updates the live one.
         */
        WeakReference<Activity> owner;

        Job(Activity activity, Path root, Path target, boolean deleting) {
            owner = new WeakReference<>(activity);
            this.root = root;
            this.target = target;
            this.deleting = deleting;
        }
    }
}
