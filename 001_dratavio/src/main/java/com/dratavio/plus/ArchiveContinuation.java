package com.dratavio.plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratavio.plus.ui.ServiceAvailability;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * Keeps the state for automatically resuming archive repair in the private "flow" preferences.
 * Every key is tied to the work generation from DemoWorkService.scope. claim decides whether
 * another attempt may start and schedules its backoff, and the other methods turn codes, titles
 * and progress into what is shown to the user.
 */
final class ArchiveContinuation {
    /**
     * Generation string of the session that owns the archive work. Its presence is what owns and
     * phaseTitle test for, and finished removes it.
     */
    private static final String WORK = "archive_auto_work";
    /**
     * Stored as "generation|error" so that claim can tell a repeat of the same failure from a new
     * one.
     */
    private static final String ATTEMPT = "archive_auto_attempt";
    /**
     * Number of consecutive identical attempts, capped at 3 by claim; it selects the backoff step.
     */
    private static final String COUNT = "archive_auto_count";
    /**
     * The time, on the clock passed to claim as now plus the delay, before which a repeat of the
     * same attempt is refused.
     */
    private static final String NEXT = "archive_auto_next";
    /**
     * Bytes of internal storage required, written by needSpace and compared by claim only for
     * ARCHIVE_SPACE.
     */
    private static final String SPACE = "archive_auto_space";

    private static SharedPreferences flow(Context context) {
        return context.getSharedPreferences("flow", Context.MODE_PRIVATE);
    }

    /**
     * A code carrying details after a space, such as "ARCHIVE_X 42", still matches by its prefix.
     * LOCAL_DATA_NOT_CONFIRMED must match exactly. Callers pass preference values that default to
     * "", so error is never null here.
     */
    private static boolean archiveError(String error) {
        return error.startsWith("ARCHIVE_") || "LOCAL_DATA_NOT_CONFIRMED".equals(error);
    }

    static boolean owns(Context context) {
        SharedPreferences preferences = flow(context);
        String phase = preferences.getString("phase", "");
        // In the ERROR phase ownership depends only on the stored error code, even when WORK has
        // been cleared.
        if ("ERROR".equals(phase)) return archiveError(preferences.getString("error", ""));
        if (!preferences.contains(WORK)) return false;
        return "ACTIVE".equals(phase) || "VERIFYING_FILE".equals(phase)
                || "DOWNLOADING".equals(phase) || "EXTRACTING".equals(phase)
                || "COMPLETING".equals(phase);
    }

    static boolean errorScreen(Context context) {
        SharedPreferences preferences = flow(context);
        return "ERROR".equals(preferences.getString("phase", ""))
                && archiveError(preferences.getString("error", ""));
    }

    /**
     * Writes only when the stored generation differs, which avoids a redundant preferences write
     * on every call.
     */
    static void working(Context context, SessionStore store) {
        String generation = DemoWorkService.scope(store);
        if (!generation.equals(flow(context).getString(WORK, ""))) flow(context).edit()
                .putString(WORK, generation).apply();
    }

    private static boolean activeWork(Context context) {
        String work = flow(context).getString(WORK, "");
        if (work.isEmpty()) return false;
        // Work recorded under an earlier session's generation counts as inactive, so stale state
        // cannot drive retries for a new session.
        SessionStore store = DemoWorkService.session(context);
        return store.active() && work.equals(DemoWorkService.scope(store));
    }

    static boolean automaticResume(Context context) {
        SharedPreferences preferences = flow(context);
        // The "|" keeps a generation that is a prefix of another from matching, for example WORK
        // "ab" against an attempt "abc|ARCHIVE_NETWORK".
        return activeWork(context)
                && preferences.getString(ATTEMPT, "").startsWith(
                preferences.getString(WORK, "") + "|");
    }

    static void checkAvailability(Context context, Backend backend) throws Exception {
        // The availability check runs only when claim has recorded an attempt for the current
        // work. Any exception from the requirements call propagates to the caller.
        if (!automaticResume(context)) return;
        DemoWorkService.recordDiagnostic(context, "CHECK_SERVICE_AVAILABLE", null);
        ServiceAvailability.requireEnabled(backend.call("requirements", new JSONObject()),
                Texts.language(context), false);
    }

    static String workerError(Context context, Exception error) {
        String code = DemoWorkService.errorText(error);
        // Outside active archive work, or when the code is already an archive code, the worker's
        // own text is returned unchanged.
        if (!activeWork(context) || archiveError(code)) return code;
        if (ServiceAvailability.disabledFailure(error)) return "ARCHIVE_SERVER";
        Throwable item = error;
        // Inspects the exception and at most seven causes below it. The first match wins, and an
        // ApiError with any other status keeps the walk going. For example, an IOException
        // wrapping a SocketTimeoutException maps to ARCHIVE_NETWORK at depth 1.
        // SocketTimeoutException is checked separately because it is not a SocketException.
        for (int depth = 0; item != null && depth < 8; depth++, item = item.getCause()) {
            if (item instanceof UnknownHostException
                    || item instanceof SocketException
                    || item instanceof SocketTimeoutException) return "ARCHIVE_NETWORK";
            if (item instanceof WordPressBackend.ApiError) {
                WordPressBackend.ApiError apiError = (WordPressBackend.ApiError) item;
                if ("repair_limit".equals(apiError.code)) return "ARCHIVE_ACCESS";
                if (apiError.status >= 500 || apiError.status == 408 || apiError.status == 429) {
                    return "ARCHIVE_SERVER";
                }
            }
        }
        return code;
    }

    static void needSpace(Context context, long bytes) {
        flow(context).edit().putLong(SPACE, bytes).apply();
    }

    /**
     * Clearing every key resets the backoff count, so a later failure starts again at 10 seconds.
     * Outside the ERROR phase, owns then returns false.
     */
    static void finished(Context context) {
        flow(context).edit().remove(WORK).remove(ATTEMPT).remove(COUNT).remove(NEXT)
                .remove(SPACE).apply();
    }

    /**
     * commit is synchronous, so a true result means the attempt is recorded before the caller
     * starts work. A concurrent claim then sees the same attempt and its NEXT time.
     */
    static boolean claim(Context context, long now) {
        if (!owns(context) || DemoWorkService.isRunning()) return false;
        SessionStore store = DemoWorkService.session(context);
        if (!store.active()) return false;
        SharedPreferences preferences = flow(context);
        String generation = DemoWorkService.scope(store);
        String error = preferences.getString("error", "");
        String work = preferences.getString(WORK, "");
        // An empty WORK is adopted below, but work belonging to another generation is never taken
        // over.
        if (!work.isEmpty() && !work.equals(generation)) return false;
        // Any owned non-ERROR phase means the worker stopped mid-task, so it is treated as the
        // transient "interrupted" case.
        if (!"ERROR".equals(preferences.getString("phase", ""))) error = "interrupted";
        // With no stored requirement the need is 0, so any usable space passes.
        if (error.equals("ARCHIVE_SPACE") && context.getFilesDir().getUsableSpace()
                < preferences.getLong(SPACE, 0))
            return false;
        String attempt = generation + "|" + error;
        boolean same = attempt.equals(preferences.getString(ATTEMPT, ""));
        int count = same ? preferences.getInt(COUNT, 0) : 0;
        long scheduled = preferences.getLong(NEXT, 0);
        // Only a NEXT within five minutes ahead blocks a repeat. A NEXT that is already past, or
        // further ahead than five minutes, lets the attempt proceed.
        if (same && scheduled > now && scheduled - now <= 5 * 60_000L) return false;
        boolean transientError = error.equals("ARCHIVE_NETWORK")
                || error.equals("ARCHIVE_SERVER") || error.equals("ARCHIVE_SPACE")
                || error.equals("interrupted");
        // A permanent error such as ARCHIVE_ACCESS is claimed once per generation and error pair
        // and is then never retried automatically.
        if (same && !transientError) return false;
        // Back off between repeated attempts: 10 s, 30 s, 2 min, then 5 min.
        long delay = count == 0 ? 10_000 : count == 1 ? 30_000 : count == 2
                ? 2 * 60_000 : 5 * 60_000;
        // Trace of repeated identical attempts: count 0 stores COUNT 1 and NEXT now+10 s, count 1
        // stores COUNT 2 and +30 s, count 2 stores COUNT 3 and +2 min, then every later attempt
        // uses +5 min with COUNT held at 3.
        return preferences.edit().putString(ATTEMPT, attempt).putInt(COUNT, Math.min(3,
                count + 1)).putLong(NEXT, now + delay).putString(WORK, generation).commit();
    }

    static String words(Context context, String ru, String uk, String pl, String en) {
        // Any language code other than ru, uk or pl, including an unknown one, falls back to
        // English.
        switch (Texts.language(context)) {
            case "ru":
                return ru;
            case "uk":
                return uk;
            case "pl":
                return pl;
            default:
                return en;
        }
    }

    /**
     * Only the three "#archive-" markers are translated; any other title is returned as the
     * fallback.
     */
    static String title(Context context, String title, String fallback) {
        if ("#archive-verify".equals(title)) return words(context,
                "Проверяем файлы навигации", "Перевіряємо файли навігації",
                "Sprawdzanie plików nawigacji", "Checking navigation files");
        if ("#archive-fetch".equals(title)) return words(context,
                "Загружаем архив для восстановления", "Завантажуємо архів для відновлення",
                "Pobieranie archiwum do naprawy", "Downloading the archive for repair");
        if ("#archive-repair".equals(title)) return words(context,
                "Восстанавливаем файлы навигации", "Відновлюємо файли навігації",
                "Przywracanie plików nawigacji", "Restoring navigation files");
        return fallback;
    }

    static String phaseTitle(Context context) {
        SharedPreferences preferences = flow(context);
        if (!preferences.contains(WORK)) return null;
        String phase = preferences.getString("phase", "");
        String title = preferences.getString("title", "");
        // Stored titles are compared with their text in the current language, so a title saved
        // under another language yields null.
        if ("DOWNLOADING".equals(phase) && title.equals(title(context, "#archive-fetch", ""))) {
            return title;
        }
        if ("VERIFYING_FILE".equals(phase) && (title.equals(title(context, "#archive-verify", ""))
                || title.equals(title(context, "#archive-repair", "")))) {
            return title;
        }
        return null;
    }

    static float progress(Context context, float fallback) {
        if (phaseTitle(context) == null) return fallback;
        SharedPreferences preferences = flow(context);
        long total = preferences.getLong("total", 0);
        // Example: progress 250 with total 1000 gives 0.25. Negative progress is clamped to 0 and
        // progress above total to 1, while a non-positive total returns -1.
        return total <= 0 ? -1 : (float) Math.min(1d,
                Math.max(0, preferences.getLong("progress", 0)) / (double) total);
    }

    static Object previousPercent(Context context, Object fallback) {
        // During a recognised archive phase the caller's previous percent is discarded; otherwise
        // it is returned unchanged.
        return phaseTitle(context) == null ? fallback : null;
    }

    static String friendly(Context context, String error) {
        if (error == null || !archiveError(error)) return null;
        // Only the first space-separated token selects the message, so "ARCHIVE_NETWORK extra"
        // still gets the network text.
        switch (error.split(" ", 2)[0]) {
            case "LOCAL_DATA_NOT_CONFIRMED":
            case "ARCHIVE_MISSING":
            case "ARCHIVE_CHANGED":
            case "ARCHIVE_REFERENCE":
                return words(context,
                        "Продолжаем проверку файлов навигации.",
                        "Продовжуємо перевірку файлів навігації.",
                        "Wznawianie sprawdzania plików nawigacji.",
                        "Resuming the navigation file check.");
            case "ARCHIVE_NETWORK":
                return words(context,
                        "Ожидаем соединения. Когда связь восстановится, установка продолжится автоматически.",
                        "Очікуємо на з’єднання. Коли зв’язок відновиться, встановлення продовжиться автоматично.",
                        "Oczekiwanie na połączenie. Instalacja zostanie wznowiona automatycznie.",
                        "Waiting for a connection. Installation will resume automatically.");
            case "ARCHIVE_SERVER":
                return words(context,
                        "Сервер пока не может продолжить установку. Приложение повторит запрос автоматически.",
                        "Сервер поки не може продовжити встановлення. Застосунок повторить запит автоматично.",
                        "Serwer nie może teraz kontynuować instalacji. Aplikacja automatycznie ponowi próbę.",
                        "The server cannot continue the installation yet. The app will retry automatically.");
            case "ARCHIVE_SPACE":
                return words(context,
                        "Освободите место во внутренней памяти. Восстановление продолжится автоматически.",
                        "Звільніть місце у внутрішній пам’яті. Відновлення продовжиться автоматично.",
                        "Zwolnij miejsce w pamięci wewnętrznej. Przywracanie zostanie wznowione automatycznie.",
                        "Free up internal storage. Recovery will resume automatically.");
            case "ARCHIVE_ACCESS":
                return words(context,
                        "Сервер отклонил восстановление для этой заявки. Передайте её номер в поддержку.",
                        "Сервер відхилив відновлення для цієї заявки. Передайте її номер у підтримку.",
                        "Serwer odrzucił przywracanie dla tego zgłoszenia. Podaj numer zgłoszenia pomocy technicznej.",
                        "The server declined recovery for this request. Give support the request number.");
            default:
                // Everything after the first space is appended on a new line with an "iGO/"
                // prefix. For example, "ARCHIVE_X 42 a" adds "\niGO/42 a", and a code without a
                // space adds nothing.
                String details = error.indexOf(' ') < 0 ? ""
                        : "\niGO/" + error.substring(error.indexOf(' ') + 1);
                return words(context,
                        "Не удалось подтвердить данные комплекта. Передайте номер заявки и диагностику в поддержку.",
                        "Не вдалося підтвердити дані комплекту. Передайте номер заявки та діагностику у підтримку.",
                        "Nie udało się zweryfikować danych zestawu. Przekaż numer zgłoszenia i diagnostykę pomocy technicznej.",
                        "The kit data could not be verified. Send the request number and diagnostics to support.")
                        + details;
        }
    }
}
