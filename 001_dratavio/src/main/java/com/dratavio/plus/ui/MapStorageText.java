/*
 * Builds the user-facing texts for choosing a storage folder and for checking free space before a
 * file update, in Russian, Ukrainian, Polish or English. Every method resolves the language again
 * through lang on each call, so each string follows the current setting. Byte sizes from a
 * MapSpacePolicy.Check are turned into GB strings by gb, which passes the same language on to
 * MapSpacePolicy.gb. The space method reuses offer as its first paragraph, so the two texts always
 * show the same archive and required figures.
 */
package com.dratavio.plus.ui;

import android.content.Context;

import com.dratavio.plus.Texts;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.maps.MapSpacePolicy;

public final class MapStorageText {
    private MapStorageText() {
    }

    /**
     * Called on every lookup and never cached, so a language change shows up on the next call.
     */
    static String lang(Context context) {
        return Texts.language(context);
    }

    // Picks the text for the current language; English is the fallback.
    static String t(Context context, String ru, String uk, String pl, String en) {
        // Each comparison calls equals on the literal, so a null language matches nothing and
        // falls through to English, just like an unknown code such as "de".
        String l = lang(context);
        return "ru".equals(l) ? ru : "uk".equals(l) ? uk : "pl".equals(l) ? pl : en;
    }

    /**
     * The flag only picks the volume label; nothing here checks whether an SD card is present.
     */
    public static String volume(Context context, boolean sdCard) {
        return sdCard ? t(context, "SD-карта", "SD-карта", "Karta SD", "SD card")
                : t(context, "внутренняя память", "внутрішня пам\u2019ять", "pamięć wewnętrzna",
                "internal storage");
    }

    /**
     * The text comes from HomeChoice.noFolder, so it is kept outside the four-language table used
     * by the other methods.
     */
    public static String missing(Context context) {
        return HomeChoice.noFolder(context);
    }

    public static String unavailable(Context context) {
        return t(context,
                "Выбранная папка или носитель недоступны. Подключите прежний носитель и проверьте доступ к файлам.",
                "Вибрана папка або носій недоступні. Підключіть попередній носій і перевірте доступ до файлів.",
                "Wybrany folder lub nośnik jest niedostępny. Podłącz poprzedni nośnik i sprawdź dostęp do plików.",
                "The selected folder or storage is unavailable. Reconnect the original storage and check file access.");
    }

    public static String noWrite(Context context) {
        return t(context, "Нет доступа к записи в выбранную папку.",
                "Немає доступу для запису у вибрану папку.",
                "Brak dostępu do zapisu w wybranym folderze.",
                "Cannot write to the selected folder.");
    }

    public static String choose(Context context) {
        return t(context, "Выберите папку для обновления файлов",
                "Виберіть папку для оновлення файлів",
                "Wybierz folder do aktualizacji plików",
                "Choose the folder to update");
    }

    /**
     * A null version gives a complete sentence of its own. Otherwise only the label is translated
     * and the version string is appended as it is, e.g. "File version: " + applied in English.
     */
    public static String version(Context context, String applied) {
        return applied == null
                ? t(context, "Версия файлов не определена",
                        "Версію файлів не визначено",
                        "Nie ustalono wersji plików",
                        "File version unknown")
                : t(context, "Версия файлов: ", "Версія файлів: ", "Wersja plików: ",
                        "File version: ") + applied;
    }

    public static String retry(Context context) {
        return t(context, "Проверить снова", "Перевірити знову", "Sprawdź ponownie",
                "Check again");
    }

    public static String close(Context context) {
        return t(context, "Закрыть", "Закрити", "Zamknij", "Close");
    }

    public static String details(Context context) {
        return t(context, "Подробности", "Подробиці", "Szczegóły", "Details");
    }

    public static String help(Context context) {
        return t(context, "Помощь", "Допомога", "Pomoc", "Help");
    }

    /**
     * Both figures pass ceil true to gb: archiveGb is the archive size and requiredGb is the total
     * required amount.
     */
    public static String offer(Context context, MapSpacePolicy.Check c) {
        String archiveGb = gb(context, c.archive, true);
        String requiredGb = gb(context, c.required, true);
        return t(context,
                "Размер обновления файлов — " + archiveGb + " ГБ. Для работы с файлами требуется " + requiredGb + " ГБ свободной памяти.",
                "Розмір оновлення файлів — " + archiveGb + " ГБ. Для роботи з файлами потрібно " + requiredGb + " ГБ вільної пам\u2019яті.",
                "Rozmiar aktualizacji plików: " + archiveGb + " GB. Do pracy z plikami potrzeba " + requiredGb + " GB wolnego miejsca.",
                "File update size: " + archiveGb + " GB. File operations require " + requiredGb + " GB of free storage.");
    }

    /**
     * Required amounts pass ceil true and free amounts pass false, so the text is built from the
     * same Check fields with different rounding flags.
     */
    public static String space(Context context, MapSpacePolicy.Check c) {
        String requiredGb = gb(context, c.required, true);
        String free = gb(context, c.internalFree, false);
        String internalRequiredGb = gb(context, c.internalRequired, true);
        String sdReq = gb(context, c.sdRequired, true);
        String sdFree = gb(context, c.sdFree, false);
        // Clamped at zero so a volume with spare room never shows a negative figure. For example,
        // required 3 GB and free 5 GB gives 0, not -2.
        String missing = gb(context, Math.max(0, c.internalRequired - c.internalFree), true);
        String message;
        // The SD text lists both volumes with their own requirements. The internal-only text
        // reports just the total and the internal free space.
        if (c.sd) {
            message = t(context,
                    "Недостаточно памяти для работы с файлами. Файлы записываются на SD-карту, требуется "
                            + requiredGb + " ГБ: во внутренней памяти не меньше " + internalRequiredGb + " ГБ (свободно "
                            + free + " ГБ — не хватает " + missing + " ГБ), на SD-карте не меньше "
                            + sdReq + " ГБ (свободно " + sdFree + " ГБ).",
                    "Недостатньо пам\u2019яті для роботи з файлами. Файли записуються на SD-карту, потрібно " + requiredGb + " ГБ: у внутрішній пам\u2019яті не менше " + internalRequiredGb + " ГБ (вільно " + free + " ГБ — бракує " + missing + " ГБ), на SD-карті не менше " + sdReq + " ГБ (вільно " + sdFree + " ГБ).",
                    "Za mało miejsca do pracy z plikami. Pliki trafią na kartę SD; potrzeba " + requiredGb + " GB: pamięć wewnętrzna co najmniej " + internalRequiredGb + " GB (wolne " + free + " GB, brakuje " + missing + " GB), karta SD co najmniej " + sdReq + " GB (wolne " + sdFree + " GB).",
                    "Not enough storage for file operations. Files go to the SD card; " + requiredGb + " GB is required: internal storage at least " + internalRequiredGb + " GB (free " + free + " GB, missing " + missing + " GB), SD card at least " + sdReq + " GB (free " + sdFree + " GB).");
        } else {
            message = t(context,
                    "Недостаточно памяти для установки. Требуется " + requiredGb + " ГБ свободной памяти, свободно "
                            + free + " ГБ — освободите ещё " + missing + " ГБ.",
                    "Недостатньо пам\u2019яті для встановлення. Потрібно " + requiredGb + " ГБ вільної пам\u2019яті, вільно " + free + " ГБ — звільніть ще " + missing + " ГБ.",
                    "Za mało miejsca do instalacji. Potrzeba " + requiredGb + " GB, wolne " + free + " GB — zwolnij jeszcze " + missing + " GB.",
                    "Not enough storage to install. Required: " + requiredGb + " GB; free: " + free + " GB. Free another " + missing + " GB.");
        }
        // The extra line applies only in the SD case, where each volume can meet its own minimum
        // while their combined free space still falls short.
        if (c.sd) {
            // Combined free space, saturated instead of overflowing.
            long both = c.internalFree <= Long.MAX_VALUE - c.sdFree ? c.internalFree + c.sdFree : Long.MAX_VALUE;
            // Retained bytes count against the total need. For example, required 10 GB, retained 2
            // GB and combined free 6 GB leaves 2 GB to free. If combined free reaches 8 GB, the
            // result clamps to 0 and no line is added.
            long additional = Math.max(0, c.required - c.retained - both);
            if (additional > 0) {
                String additionalGb = gb(context, additional, true);
                message += "\n" + t(context,
                        "Для общего запаса освободите ещё " + additionalGb + " ГБ на этих носителях.",
                        "Для загального запасу звільніть ще " + additionalGb + " ГБ на цих носіях.",
                        "Aby uzyskać łączny zapas, zwolnij jeszcze " + additionalGb + " GB na tych nośnikach.",
                        "For the total reserve, free another " + additionalGb + " GB on these storage volumes.");
            }
        }
        // The result reads as the offer paragraph, then the shortage message, then the retry
        // prompt, separated by blank lines.
        return offer(context, c) + "\n\n" + message + "\n\n" + t(context,
                "Освободите место и повторите попытку.",
                "Звільніть місце й повторіть спробу.",
                "Zwolnij miejsce i spróbuj ponownie.",
                "Free up space and try again.");
    }

    /**
     * The language is passed along so number formatting matches the language of the surrounding
     * sentence.
     */
    private static String gb(Context context, long bytes, boolean ceil) {
        return MapSpacePolicy.gb(bytes, ceil, lang(context));
    }
}
