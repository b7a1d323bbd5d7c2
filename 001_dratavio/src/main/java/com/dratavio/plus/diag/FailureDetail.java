/*
 * Turns failure codes into localized owner-facing reasons and hints, and appends a compact
 * technical tail to reports. Code lookups go through norm into TEXTS, whose eight-slot arrays feed
 * reason (slots 0–3, chosen by language) and details (slots 4–7). remember stores the latest
 * Throwable and its time under the class lock. append later calls build, which adds describe's
 * cause-chain summary only if that failure is at most 30 seconds old, then storageFacts' scan of
 * visible storage volumes. Public entry points catch every Throwable and return their input or
 * partial result instead of throwing.
 */
package com.dratavio.plus.diag;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Диагностика отказов: понятная владельцу причина по коду ошибки и
 * технический хвост после [MARK] (деталь последнего отказа и факты о хранилище).
 */
public final class FailureDetail {
    /**
     * Log tag shared by remember and append, so stored failures and finished reports appear
     * together in logcat.
     */
    private static final String TAG = "DrataVioDiag";
    /**
     * Separator between the owner text and the technical tail; append treats its presence as proof
     * that a message was already processed and returns it unchanged.
     */
    private static final String MARK = " | tech: ";
    /**
     * Upper bound on tail length, including the trailing ellipsis that append adds when it cuts.
     */
    private static final int MAX_TAIL = 420;

    /** Коды отказов, связанных с хранилищем. */
    private static final Set<String> STORAGE_CODES = new HashSet<String>(Arrays.asList(
            "missing_igo", "storage_unavailable", "no_write_access", "permission_required",
            "write_probe_failed", "extract_failed", "cleanup_failed",
            "state_write", "unsafe_path", "forbidden_path", "roadblocks_locked",
            "install_failed", "download_failed", "download_lost"));

    /** Коды, при которых полезно показать данные о свободном месте. */
    private static final Set<String> SPACE_CODES = new HashSet<String>(Arrays.asList(
            "no_space", "space_required", "extract_failed", "cleanup_failed",
            "download_failed", "download_lost", "storage_unavailable", "state_write",
            "install_failed", "archive_size_mismatch", "write_probe_failed"));

    /** Код → [ru, uk, pl, en] текст причины, затем [ru, uk, pl, en] подсказка. */
    private static final Map<String, String[]> TEXTS =
            new HashMap<String, String[]>();
    /**
     * Shared hint slots (indexes 4–7 of a TEXTS array) for codes where the owner can only ask for
     * a new code; the order must stay ru, uk, pl, en to match langIndex.
     */
    private static final String[] HELP = {
            "Нажмите «Помощь» и напишите нам — мы выдадим новый код.",
            "Натисніть «Допомога» і напишіть нам — ми видамо новий код.",
            "Wybierz „Pomoc” i napisz do nas — wydamy nowy kod.",
            "Tap Help and write to us — we will issue a new code."};
    /**
     * Shared hint slots for transient server problems; every key in the loop at the end of the
     * static block reuses them through the unavailable array.
     */
    private static final String[] LATER = {
            "Проверьте интернет и повторите попытку через несколько минут. Если ошибка останется, нажмите «Помощь».",
            "Перевірте інтернет і повторіть спробу за кілька хвилин. Якщо помилка залишиться, натисніть «Допомога».",
            "Sprawdź internet i spróbuj ponownie za kilka minut. Jeśli błąd się powtórzy, wybierz „Pomoc”.",
            "Check your internet connection and try again in a few minutes. If the error remains, tap Help."};

    static {
        // Each call passes exactly eight strings in order: reason in ru, uk, pl, en, then hint in
        // ru, uk, pl, en; reason and details index into these positions directly.
        putTexts("session_active",
                "По этому коду установка уже начата и не завершена. Начать её заново с этим кодом нельзя",
                "За цим кодом встановлення вже розпочато і не завершено. Почати його знову з цим кодом неможливо",
                "Dla tego kodu instalacja została już rozpoczęta i nie została zakończona. Nie można jej zacząć od nowa z tym kodem",
                "An installation with this code has already been started and is not finished. It cannot be started again with this code",
                HELP[0], HELP[1], HELP[2], HELP[3]);
        putTexts("invalid_code",
                "Код не подходит. Проверьте, что он введён без ошибок и относится к этому устройству",
                "Код не підходить. Перевірте, що його введено без помилок і він стосується цього пристрою",
                "Kod jest nieprawidłowy. Sprawdź, czy został wpisany bez błędów i czy dotyczy tego urządzenia",
                "The code does not fit. Check that it is typed correctly and belongs to this device",
                "Введите код ещё раз. Если не поможет, нажмите «Помощь».",
                "Введіть код ще раз. Якщо не допоможе, натисніть «Допомога».",
                "Wpisz kod ponownie. Jeśli to nie pomoże, wybierz „Pomoc”.",
                "Enter the code again. If that does not help, tap Help.");
        putTexts("other_device",
                "Этот код уже использован на другом устройстве",
                "Цей код уже використано на іншому пристрої",
                "Ten kod został już użyty na innym urządzeniu",
                "This code has already been used on another device",
                HELP[0], HELP[1], HELP[2], HELP[3]);
        putTexts("not_paid",
                "Оплата по этому запросу не найдена",
                "Оплату за цим запитом не знайдено",
                "Nie znaleziono płatności dla tego zgłoszenia",
                "No payment was found for this request",
                "Если вы уже оплатили, нажмите «Помощь» и сообщите номер заказа.",
                "Якщо ви вже оплатили, натисніть «Допомога» і повідомте номер замовлення.",
                "Jeśli już zapłacono, wybierz „Pomoc” i podaj numer zamówienia.",
                "If you have already paid, tap Help and tell us the order number.");
        // One array instance is registered under both lock codes, so editing it changes the text
        // for both.
        String[] wait = {
                "Слишком много неверных попыток. Ввод кода временно заблокирован",
                "Забагато невдалих спроб. Введення коду тимчасово заблоковано",
                "Zbyt wiele nieudanych prób. Wpisywanie kodu zostało tymczasowo zablokowane",
                "Too many wrong attempts. Entering the code is temporarily blocked",
                "Подождите и попробуйте позже или нажмите «Помощь».",
                "Зачекайте і спробуйте пізніше або натисніть «Допомога».",
                "Odczekaj i spróbuj później albo wybierz „Pomoc”.",
                "Wait and try later, or tap Help."};
        putTexts("locked_code", wait);
        putTexts("locked_ip", wait);
        putTexts("no_session",
                "Установка по этому коду на сервере не найдена или уже закрыта",
                "Встановлення за цим кодом на сервері не знайдено або його вже закрито",
                "Nie znaleziono instalacji dla tego kodu na serwerze albo została już zamknięta",
                "The installation for this code was not found on the server or is already closed",
                HELP[0], HELP[1], HELP[2], HELP[3]);
        putTexts("expired",
                "Срок действия кода истёк",
                "Термін дії коду минув",
                "Kod stracił ważność",
                "The code has expired",
                HELP[0], HELP[1], HELP[2], HELP[3]);
        putTexts("sales_off",
                "Обновление файлов сейчас временно недоступно",
                "Оновлення файлів зараз тимчасово недоступне",
                "Aktualizacja plików jest chwilowo niedostępna",
                "File updates are temporarily unavailable",
                "Попробуйте позже.", "Спробуйте пізніше.",
                "Spróbuj później.", "Try again later.");
        // Empty hint strings are meaningful: details then drops the last paragraph of the base
        // text without adding anything in its place.
        putTexts("no_release",
                "Новых файлов для обновления сейчас нет",
                "Нових файлів для оновлення зараз немає",
                "Obecnie nie ma nowych plików do aktualizacji",
                "There are no new files to update right now", "", "", "", "");
        putTexts("up_to_date",
                "У вас уже установлена последняя версия файлов",
                "У вас уже встановлено останню версію файлів",
                "Masz już zainstalowaną najnowszą wersję plików",
                "You already have the latest file version", "", "", "", "");
        putTexts("file_changed",
                "Файлы на сервере обновились во время загрузки",
                "Файли на сервері оновилися під час завантаження",
                "Pliki na serwerze zmieniły się podczas pobierania",
                "The files on the server changed during the download",
                "Начните обновление заново.", "Почніть оновлення знову.",
                "Rozpocznij aktualizację od nowa.", "Start the update again.");
        // Common reason and hint for every server-side or transport failure code listed below; the
        // owner sees the same text whichever of them occurred.
        String[] unavailable = {
                "Сервер не ответил или ответил с ошибкой",
                "Сервер не відповів або відповів з помилкою",
                "Serwer nie odpowiedział lub zwrócił błąd",
                "The server did not answer or answered with an error",
                LATER[0], LATER[1], LATER[2], LATER[3]};
        // All ten keys map to the same array object, so a later putTexts for one of them replaces
        // only that key's mapping.
        for (String key : new String[]{"upstream", "retry_after", "http_error",
                "bad_response", "redirect_blocked", "response_too_large",
                "api_error", "bad_endpoint", "bad_key", "client_error"}) {
            putTexts(key, unavailable);
        }
    }

    /**
     * Stores the varargs array itself as the value; the arrays built above must keep all eight
     * slots or the fixed indexes in reason and details will not line up.
     */
    private static void putTexts(String key, String... texts) {
        TEXTS.put(key, texts);
    }

    private FailureDetail() {
    }

    /**
     * Maps a language tag to the slot offset within a TEXTS array; null, an unlisted tag or a
     * different case such as "UK" fall through to English (3).
     */
    private static int langIndex(String existingLanguage) {
        if ("uk".equals(existingLanguage)) {
            return 1;
        }
        if ("pl".equals(existingLanguage)) {
            return 2;
        }
        if ("en".equals(existingLanguage)) {
            return 3;
        }
        if ("ru".equals(existingLanguage)) {
            return 0;
        }
        return 3;
    }

    /**
     * Normalizes a code for TEXTS and SPACE_CODES lookups, e.g. " Expired " becomes "expired";
     * null becomes an empty string, which matches no key.
     */
    private static String norm(String existingCode) {
        return existingCode == null ? "" : existingCode.trim().toLowerCase(Locale.ROOT);
    }

    /** Нужно ли показывать данные о свободном месте для этого кода. */
    public static boolean spaceRelevant(String existingCode) {
        // Any unexpected exception counts as relevant, so space information is shown rather than
        // hidden.
        try {
            return SPACE_CODES.contains(norm(existingCode));
        } catch (Throwable e) {
            return true;
        }
    }

    /** Нейтральная формулировка причины; неизвестный код — исходный текст. */
    public static String reason(String existingLanguage, String existingCode, String fallback) {
        try {
            // Unknown or null codes give a null array and fall through to the caller's fallback
            // text.
            String[] texts = TEXTS.get(norm(existingCode));
            if (texts != null) {
                // Reason slots are 0–3, e.g. language "pl" selects index 2.
                return texts[langIndex(existingLanguage)];
            }
        } catch (Throwable ignored) {
            // base message
        }
        return fallback;
    }

    /**
     * Заменяет последний абзац исходных деталей подсказкой для этого кода
     * (или просто убирает его, если подсказки нет).
     */
    public static String details(String existingLanguage, String existingCode, String baseDetails) {
        try {
            // A null baseDetails is returned as null; details never creates text from nothing.
            String[] texts = TEXTS.get(norm(existingCode));
            if (texts == null || baseDetails == null) {
                return baseDetails;
            }
            // Hint slots sit four places after the reason slots, e.g. "en" reads index 7.
            String hint = texts[langIndex(existingLanguage) + 4];
            // Only the last blank-line-separated paragraph is replaced: "A\n\nB\n\nC" keeps
            // "A\n\nB", then appends "\n\n" and the hint. With no blank line, the whole text is
            // kept.
            int lastBreak = baseDetails.lastIndexOf("\n\n");
            String kept = lastBreak >= 0 ? baseDetails.substring(0, lastBreak) : baseDetails;
            // For codes whose hint is empty ("no_release", "up_to_date"), the last paragraph is
            // simply removed.
            return hint.isEmpty() ? kept : kept + "\n\n" + hint;
        } catch (Throwable ignored) {
            return baseDetails;
        }
    }

    /**
     * Latest failure recorded by remember; written and read only while holding the class lock
     * (synchronized static method or block).
     */
    private static Throwable last;
    /**
     * Timestamp from SystemClock.elapsedRealtime, which is monotonic and counts deep sleep, so
     * wall-clock changes cannot make a failure look fresh or stale.
     */
    private static long lastAt;

    /** Запоминает последний отказ для технического хвоста отчёта. */
    public static synchronized void remember(Throwable failure) {
        // A null argument leaves any earlier failure and its time in place.
        if (failure == null) {
            return;
        }
        last = failure;
        lastAt = SystemClock.elapsedRealtime();
        try {
            // Logging is wrapped because android.util.Log can be missing, for example in plain JVM
            // unit tests.
            Log.w(TAG, "failure", failure);
        } catch (Throwable ignored) {
            // журнал недоступен
        }
    }

    /** Отказ старше 30 с в отчёт не входит. */
    private static final long FRESH_MS = 30000L;

    /** Для известного кода заменяет текст нейтральной причиной с кодом,
     * сохраняя хвост, начиная с " Android SDK ". */
    private static String ownerSentence(String message, String existingCode) {
        // Callers pass a non-null message; append replaces null with an empty string before
        // calling this.
        String[] texts = TEXTS.get(norm(existingCode));
        if (texts == null) {
            return message;
        }
        // Always uses the Russian reason (index 0) whatever the UI language, followed by the
        // normalized code, e.g. "Срок действия кода истёк (expired)."
        String sentence = texts[0] + " (" + norm(existingCode) + ").";
        // Keeps everything from " Android SDK " onward, so device facts already in the message
        // survive. Without that marker, the original wording is dropped entirely.
        int android = message.indexOf(" Android SDK ");
        return android >= 0 ? sentence + message.substring(android) : sentence;
    }

    /**
     * Добавляет к сообщению технический хвост после [MARK]; сообщение, уже
     * содержащее [MARK], возвращается как есть.
     */
    public static String append(String existingMessage, String code) {
        String message = existingMessage;
        try {
            if (message == null) {
                message = "";
            }
            // This check makes append idempotent: a second call on its own output adds neither a
            // second sentence nor a second tail.
            if (message.contains(MARK)) {
                return message;
            }
            message = ownerSentence(message, code);
            // Call order matters: the owner sentence is fixed first, then build reads the shared
            // failure state and scans storage.
            String tail = build(code);
            // When there is neither a fresh failure nor a non-null code, the message is returned
            // without the separator.
            if (tail.isEmpty()) {
                return message;
            }
            // Cuts to MAX_TAIL characters in total, e.g. a 500-character tail becomes its first
            // 419 characters plus "…", giving 420.
            if (tail.length() > MAX_TAIL) {
                tail = tail.substring(0, MAX_TAIL - 1) + "…";
            }
            // The full report line is logged before it is returned, so it can be recovered from
            // logcat even if the caller drops the message.
            Log.i(TAG, "report " + code + MARK + tail);
            message = message + MARK + tail;
        } catch (Throwable e) {
            // отчёт приложение не роняет
        }
        return message;
    }

    private static String build(String code) {
        // Tail layout: failure summary first, then storage facts, joined by "; " only when both
        // are present.
        StringBuilder sb = new StringBuilder();
        Throwable failure;
        long failureAt;
        // Copies both fields under the same lock remember uses, so the failure and its time always
        // come from the same call.
        synchronized (FailureDetail.class) {
            failure = last;
            failureAt = lastAt;
        }
        // Failures older than FRESH_MS (30 000 ms) are left out, so the report does not blame an
        // unrelated earlier error.
        if (failure != null && SystemClock.elapsedRealtime() - failureAt <= FRESH_MS) {
            sb.append(describe(failure));
        }
        // Storage facts are added for any non-null code, not only storage or space codes;
        // storageFacts always returns at least the all-files part.
        if (code != null) {
            String facts = storageFacts();
            if (!facts.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(facts);
            }
        }
        return sb.toString();
    }

    /** One-line description of a failure: up to four causes as class[code]: message,
     * the location of the deepest one and a hint about suppressed exceptions. */
    static String describe(Throwable top) {
        StringBuilder sb = new StringBuilder();
        Throwable throwable = top;
        Throwable root = top;
        int depth = 0;
        Set<Throwable> seen = new HashSet<Throwable>();
        // Three stop conditions: end of the cause chain, a cause already seen (this guards against
        // cyclic chains), or four levels already written.
        while (throwable != null && seen.add(throwable) && depth < 4) {
            if (depth > 0) {
                sb.append(" <- ");
            }
            sb.append(throwable.getClass().getSimpleName());
            String code = codeOf(throwable);
            if (!code.isEmpty()) {
                sb.append('[').append(code).append(']');
            }
            String message = clean(throwable.getMessage());
            if (!message.isEmpty()) {
                sb.append(": ").append(message);
            }
            // root ends as the last throwable written, which is the deepest cause only when the
            // chain has four or fewer links.
            root = throwable;
            throwable = throwable.getCause();
            depth++;
        }
        // The location comes from that last written throwable, because its stack usually points
        // closest to where the problem started.
        String frame = where(root);
        if (!frame.isEmpty()) {
            sb.append(" @ ").append(frame);
        }
        // Only the top throwable's suppressed exceptions are counted, and only the first one is
        // named, e.g. " (+2 suppressed: IOException: closed)".
        Throwable[] suppressed = top.getSuppressed();
        if (suppressed != null && suppressed.length > 0) {
            sb.append(" (+").append(suppressed.length).append(" suppressed: ")
                    .append(suppressed[0].getClass().getSimpleName());
            String message = clean(suppressed[0].getMessage());
            if (!message.isEmpty()) {
                sb.append(": ").append(message);
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /** Поле {@code code} исключения (и {@code httpStatus}, если есть) через рефлексию. */
    private static String codeOf(Throwable throwable) {
        String code;
        try {
            // getDeclaredField looks only at the exception's own class, so a code field inherited
            // from a superclass is not found and gives "".
            Field field = throwable.getClass().getDeclaredField("code");
            // Needed to read private fields; if access is refused, the catch returns an empty
            // code.
            field.setAccessible(true);
            Object value = field.get(throwable);
            if (!(value instanceof String)) {
                return "";
            }
            code = ((String) value).trim();
            // Accepts 1–64 characters starting with a letter, followed by letters, digits or
            // underscores; anything else, such as free text with spaces, is dropped.
            if (!code.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
                return "";
            }
        } catch (Throwable ignored) {
            return "";
        }
        // Looked up only after a valid code, so a status without a code is never shown.
        try {
            Field field = throwable.getClass().getDeclaredField("httpStatus");
            field.setAccessible(true);
            // getInt works only for an int-compatible primitive field; a missing field or an
            // Integer object ends up in the catch and leaves the bare code.
            int status = field.getInt(throwable);
            if (status > 0) {
                // Example result: "bad_key http 403"; zero or negative statuses are omitted.
                return code + " http " + status;
            }
        } catch (Throwable ignored) {
            // no HTTP status
        }
        return code;
    }

    /** First own-code frame outside diag (with line number), plus the top frame
     * as class.method. */
    private static String where(Throwable throwable) {
        // Frames are scanned from the top of the stack, so the first match is the innermost call
        // of the app's own code.
        StackTraceElement[] stack = throwable == null ? null : throwable.getStackTrace();
        if (stack == null || stack.length == 0) {
            return "";
        }
        String lowest = "";
        for (StackTraceElement frame : stack) {
            // Frames from this diagnostics package are skipped so the reported location points at
            // the caller, not at report code.
            if (frame.getClassName().startsWith("com.dratavio.plus.")
                    && !frame.getClassName().contains(".diag.")) {
                lowest = simple(frame.getClassName()) + '.' + frame.getMethodName()
                        + (frame.getLineNumber() > 0 ? ":" + frame.getLineNumber() : "");
                break;
            }
        }
        String upper = simple(stack[0].getClassName()) + '.' + stack[0].getMethodName();
        if (lowest.isEmpty()) {
            return upper;
        }
        // If the app frame is the top frame itself, e.g. lowest "Net.fetch:88" and upper
        // "Net.fetch", only "Net.fetch:88" is returned; otherwise both, as "Net.fetch:88 /
        // Socket.connect".
        if (lowest.startsWith(upper)) {
            return lowest;
        }
        return lowest + " / " + upper;
    }

    private static String simple(String className) {
        // Keeps the text after the last dot, e.g. "a.b.Net$Call" becomes "Net$Call"; a name
        // without dots is returned whole.
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }

    private static String clean(String message) {
        if (message == null) {
            return "";
        }
        // Line breaks are flattened so the whole tail stays one line in logs and reports.
        String result = message.replace('\n', ' ').replace('\r', ' ').trim();
        try {
            // The real primary-storage path is shortened first, both with and without a trailing
            // slash, so paths inside messages become "~/…".
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            result = result.replace(sdCard + "/", "~/").replace(sdCard, "~");
        } catch (Throwable ignored) {
            // no storage root to hide
        }
        // The literal emulated path is replaced too, for when the storage lookup failed. Standard
        // lowercase UUIDs are collapsed to "#".
        result = result.replace("/storage/emulated/0/", "~/")
                .replaceAll("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", "#");
        // Caps each message at 150 characters: 149 kept plus "…".
        if (result.length() > 150) {
            result = result.substring(0, 149) + "…";
        }
        return result;
    }

    /** All-files access and up to four iGO folders found on the primary storage
     * and other volumes under /storage, with a summary of their contents. */
    static String storageFacts() {
        StringBuilder sb = new StringBuilder();
        String allFiles = "?";
        try {
            // Reports "true" or "false"; on platforms where this call is missing or fails, the
            // value stays "?".
            allFiles = String.valueOf(Environment.isExternalStorageManager());
        } catch (Throwable ignored) {
            // unavailable
        }
        sb.append("allfiles=").append(allFiles);
        int folders = 0;
        List<File> roots = new ArrayList<File>();
        try {
            // Primary storage is always rank 0, labelled "internal" below; every later root is
            // labelled "sd".
            roots.add(Environment.getExternalStorageDirectory());
            File[] volumes = new File("/storage").listFiles();
            if (volumes != null) {
                for (File volume : volumes) {
                    String name = volume.getName();
                    // "emulated" and "self" are skipped because they are views of the primary
                    // storage already added at rank 0.
                    if (volume.isDirectory() && !name.equals("emulated")
                            && !name.equals("self")) {
                        roots.add(volume);
                    }
                }
            }
        } catch (Throwable ignored) {
            // no volume list
        }
        // The limit of four folders spans all roots together, not four per volume.
        for (int rank = 0; rank < roots.size() && folders < 4; rank++) {
            File root = roots.get(rank);
            String[] names;
            try {
                names = root.list();
            } catch (Throwable e) {
                names = null;
            }
            if (names == null) {
                // Distinguishes an unreadable volume from one without iGO folders.
                sb.append("; ").append(rank == 0 ? "internal" : "sd").append(": unreadable");
                continue;
            }
            // Sorting makes the output order stable between runs, since File.list gives no defined
            // order.
            Arrays.sort(names);
            for (String name : names) {
                // Matches any entry whose name contains "igo" in any case; once four folders are
                // found, the remaining names are skipped.
                if (!name.toLowerCase(Locale.ROOT).contains("igo") || folders >= 4) {
                    continue;
                }
                File folder = new File(root, name);
                if (!folder.isDirectory()) {
                    continue;
                }
                folders++;
                // Example entry: "; sd:<name>[content without [poi],save,stage x2]";
                // primary-storage entries have no "sd:" prefix.
                sb.append("; ").append(rank == 0 ? "" : "sd:").append(name).append('[')
                        .append(inside(folder)).append(']');
            }
        }
        // Written only when no matching folder was found on any readable root, so it can appear
        // together with "unreadable" notes.
        if (folders == 0) {
            sb.append("; no folder named *iGO* is visible");
        }
        return sb.toString();
    }

    /**
     * Builds a summary of the folder: content presence and missing categories, then flags for save
     * and journal, and counts of stage and backup entries.
     */
    private static String inside(File folder) {
        StringBuilder sb = new StringBuilder();
        String[] names;
        try {
            names = folder.list();
        } catch (Throwable e) {
            names = null;
        }
        if (names == null) {
            return "unreadable";
        }
        boolean content = false;
        boolean save = false;
        boolean journal = false;
        int stages = 0;
        int backups = 0;
        for (String name : names) {
            String lowered = name.toLowerCase(Locale.ROOT);
            // Names are compared in lowercase, so "Content" or "SAVE" are also recognized.
            if (lowered.equals("content")) {
                content = true;
            } else if (lowered.equals("save")) {
                save = true;
            } else if (lowered.startsWith(".dratavio-map-journal")) {
                journal = true;
            } else if (lowered.startsWith(".dratavio-map-stage-")) {
                stages++;
            } else if (lowered.startsWith(".dratavio-map-backup-")) {
                backups++;
            }
        }
        sb.append(content ? "content" : "no content");
        if (content) {
            // Resolved case-insensitively because the content entry was matched in lowercase
            // above, and its on-disk case may differ.
            File contentDir = child(folder, "content");
            String[] categories = contentDir == null ? null : contentDir.list();
            if (categories == null) {
                sb.append(":unreadable");
            } else {
                // Lists which of the expected content folders are missing.
                List<String> missing = new ArrayList<String>();
                // A required category counts as present if any entry matches its name ignoring
                // case; whether it is a file or a directory is not checked.
                for (String required : new String[]{"map", "poi", "building", "phoneme",
                        "speedcam"}) {
                    boolean found = false;
                    for (String category : categories) {
                        if (category.equalsIgnoreCase(required)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        missing.add(required);
                    }
                }
                if (!missing.isEmpty()) {
                    // List.toString gives the form "[poi, speedcam]".
                    sb.append(" without ").append(missing);
                }
            }
        }
        if (save) {
            sb.append(",save");
        }
        if (journal) {
            sb.append(",journal");
        }
        if (stages > 0) {
            sb.append(",stage x").append(stages);
        }
        if (backups > 0) {
            sb.append(",backup x").append(backups);
        }
        return sb.toString();
    }

    /** Directory entry matching the name case-insensitively. */
    private static File child(File directory, String name) {
        // A null listing, for an unreadable or non-directory path, returns null; inside then
        // reports "content:unreadable".
        String[] names = directory.list();
        if (names == null) {
            return null;
        }
        for (String existing : names) {
            if (existing.equalsIgnoreCase(name)) {
                // The entry's real on-disk name is used for the returned File, not the lowercase
                // name that was searched for.
                return new File(directory, existing);
            }
        }
        return null;
    }
}
