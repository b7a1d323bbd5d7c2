/*
 * Turns error messages from the sharing code into text in one of four languages, with the choice
 * among Russian, Ukrainian, Polish and English made by ShareText.pick for the given Context. A
 * table filled once at class load maps every language variant of a known message, plus a few
 * English code strings, to its four translations. Because of this, a message already translated
 * into any language resolves back to the same set. localize tries blank input first, then an exact
 * table hit, then four patterns that carry a variable tail or number. Anything else is wrapped in
 * a generic header and a details label, and a header from an earlier wrap is removed first so it
 * is not repeated.
 */
package com.dratavio.share.plus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder, never instantiated; all state is the three tables below and is only read
 * after class initialization.
 */
public final class ShareErrors {

    /**
     * Keys are every variant string passed to add or alias; values are four-element arrays ordered
     * Russian, Ukrainian, Polish, English, the order pick relies on. It must be declared above the
     * static block, because Java runs static initializers in textual order and add would otherwise
     * find it null. It is only written during class initialization, so localize only reads it.
     */
    private static final Map<String, String[]> KNOWN = new HashMap<>();
    /**
     * Header used for blank or unrecognised messages; same language order as KNOWN. Unlike the
     * similar entry registered at the end of the static block, each string here ends with a
     * period, so the two are different keys.
     */
    private static final String[] GENERIC = {
            "Не удалось выполнить обмен.",
            "Не вдалося виконати обмін.",
            "Nie udało się wymienić danych.",
            "Could not complete sharing."
    };
    /**
     * Label placed before the raw message in the fallback; index i here pairs with index i of
     * GENERIC when an already wrapped message is detected.
     */
    private static final String[] DETAILS = {
            "Подробности: ",
            "Подробиці: ",
            "Szczegóły: ",
            "Details: "
    };

    static {
        // Each add makes all four strings lookup keys for the same array. If two entries shared a
        // variant, the later call would replace the earlier mapping for that string, so variants
        // must stay unique across entries.
        add("Файл слишком большой", "Файл завеликий", "Plik jest zbyt duży", "The file is too large");
        add("Неизвестная или повреждённая кодировка", "Невідоме або пошкоджене кодування", "Nieznane lub uszkodzone kodowanie", "Unknown or damaged text encoding");
        add("Недопустимый параметр", "Недопустимий параметр", "Nieprawidłowy parametr", "Invalid parameter");
        add("Слишком длинное поле", "Поле задовге", "Pole jest zbyt długie", "A field is too long");
        add("Недопустимый символ в данных", "Недопустимий символ у даних", "Niedozwolony znak w danych", "Invalid character in the data");
        add("Повреждены точки маршрута", "Пошкоджено точки маршруту", "Punkty trasy są uszkodzone", "The route points are damaged");
        add("Координаты вне диапазона", "Координати поза допустимими межами", "Współrzędne są poza dopuszczalnym zakresem", "Coordinates are out of range");
        add("Неизвестный формат поездки", "Невідомий формат поїздки", "Nieznany format podróży", "Unknown trip format");
        add("В поездке должно быть 2–120 точек", "У поїздці має бути 2–120 точок", "Podróż musi zawierać 2–120 punktów", "A trip must contain 2–120 points");
        add("Слишком много промежуточных точек", "Забагато проміжних точок", "Zbyt wiele punktów pośrednich", "Too many intermediate points");
        add("Неизвестные поля поездки", "Невідомі поля поїздки", "Nieznane pola podróży", "Unknown trip fields");
        add("Неизвестный формат избранной точки", "Невідомий формат улюбленого місця", "Nieznany format ulubionego punktu", "Unknown favorite point format");
        add("Неизвестная группа избранного", "Невідома група улюблених місць", "Nieznana grupa ulubionych", "Unknown favorites group");
        add("Повреждены координаты точки", "Пошкоджено координати точки", "Współrzędne punktu są uszkodzone", "The point coordinates are damaged");
        add("Повреждены поля точки", "Пошкоджено поля точки", "Pola punktu są uszkodzone", "The point fields are damaged");
        add("Повреждён файл обмена", "Пошкоджено файл обміну", "Plik wymiany jest uszkodzony", "The sharing file is damaged");
        add("Слишком много записей", "Забагато записів", "Zbyt wiele wpisów", "Too many entries");
        add("Пакет слишком большой", "Пакет завеликий", "Pakiet jest zbyt duży", "The package is too large");
        add("Это не файл My_drive.dratavio", "Це не файл My_drive.dratavio", "To nie jest plik My_drive.dratavio", "This is not a My_drive.dratavio file");
        add("Лишние файлы в архиве обмена", "Зайві файли в архіві обміну", "Nadmiarowe pliki w archiwum wymiany", "Unexpected files in the sharing archive");
        add("Версия файла не поддерживается", "Версія файлу не підтримується", "Ta wersja pliku nie jest obsługiwana", "This file version is not supported");
        add("Недопустимое число записей", "Недопустима кількість записів", "Nieprawidłowa liczba wpisów", "Invalid number of entries");
        add("В местном избранном повторяются номера записей", "У локальних улюблених місцях повторюються номери записів", "Numery wpisów w lokalnych ulubionych powtarzają się", "Local favorites contain duplicate entry numbers");
        add("Лимит: 10 запланированных поездок. Освободите место в навигации.", "Ліміт: 10 запланованих поїздок. Звільніть місце в навігації.", "Limit: 10 zaplanowanych podróży. Zwolnij miejsce w nawigacji.", "Limit: 10 planned trips. Free up space in navigation.");
        add("Лимит: 10 записанных поездок. Освободите место в навигации.", "Ліміт: 10 записаних поїздок. Звільніть місце в навігації.", "Limit: 10 zarejestrowanych podróży. Zwolnij miejsce w nawigacji.", "Limit: 10 recorded trips. Free up space in navigation.");
        add("Закончились номера избранных точек", "Закінчилися номери улюблених місць", "Wyczerpano numery ulubionych punktów", "No more favorite point numbers are available");
        add("Неизвестный запрос импорта", "Невідомий запит імпорту", "Nieznane żądanie importu", "Unknown import request");
        add("Запрос найден в нескольких профилях", "Запит знайдено в кількох профілях", "Żądanie znaleziono w kilku profilach", "The request was found in multiple profiles");
        add("Активный профиль ещё не сохранил запрос. Повторите импорт.", "Активний профіль ще не зберіг запит. Повторіть імпорт.", "Aktywny profil nie zapisał jeszcze żądania. Powtórz import.", "The active profile has not saved the request yet. Retry the import.");
        add("Повреждён номер операции", "Пошкоджено номер операції", "Numer operacji jest uszkodzony", "The operation identifier is damaged");
        add("Эта операция уже выполнялась. Повторно откройте файл.", "Ця операція вже виконувалася. Відкрийте файл знову.", "Ta operacja była już wykonywana. Otwórz plik ponownie.", "This operation has already run. Open the file again.");
        add("Сохранение изменилось во время импорта", "Збереження змінилося під час імпорту", "Zapisane dane zmieniły się podczas importu", "The saved data changed during import");
        add("Неизвестный журнал восстановления", "Невідомий журнал відновлення", "Nieznany dziennik odzyskiwania", "Unknown recovery log");
        add("Недопустимый файл восстановления", "Недопустимий файл відновлення", "Nieprawidłowy plik odzyskiwania", "Invalid recovery file");
        add("Повреждена резервная копия", "Пошкоджено резервну копію", "Kopia zapasowa jest uszkodzona", "The backup is damaged");
        add("Повреждён журнал восстановления", "Пошкоджено журнал відновлення", "Dziennik odzyskiwania jest uszkodzony", "The recovery log is damaged");
        // alias registers the four translations and also a language-neutral code string that the
        // producing code emits, so that code string localizes too.
        alias("injected write failure", "Не удалось записать данные", "Не вдалося записати дані", "Nie udało się zapisać danych", "Could not write the data");
        add("Обмен доступен только в версии Full.", "Обмін доступний лише у версії Full.", "Wymiana danych jest dostępna tylko w wersji Full.", "Sharing is only available in the Full edition.");
        add("Навигация применяет предыдущий импорт. Дождитесь результата.", "Навігація застосовує попередній імпорт. Дочекайтеся результату.", "Nawigacja przetwarza poprzedni import. Poczekaj na wynik.", "Navigation is applying the previous import. Wait for the result.");
        add("Уже подготовлен другой импорт", "Уже підготовлено інший імпорт", "Przygotowano już inny import", "Another import is already prepared");
        add("Импорт уже изменён или выполняется", "Імпорт уже змінено або він виконується", "Import został zmieniony lub jest już wykonywany", "The import has changed or is already running");
        // Here the code string equals the English variant, so the second put simply replaces that
        // key's entry with an array of equal contents; lookup results are unchanged.
        alias("Invalid import identifier", "Неверный номер импорта", "Неправильний номер імпорту", "Nieprawidłowy identyfikator importu", "Invalid import identifier");
        alias("Unsupported request", "Этот запрос не поддерживается", "Цей запит не підтримується", "To żądanie nie jest obsługiwane", "This request is not supported");
        alias("Import changed", "Импорт изменился. Повторите действие.", "Імпорт змінився. Повторіть дію.", "Import się zmienił. Powtórz czynność.", "The import has changed. Try again.");
        alias("Unknown share", "Файл обмена не найден", "Файл обміну не знайдено", "Nie znaleziono pliku wymiany", "The sharing file was not found");
        alias("Expired share", "Файл обмена больше недоступен. Поделитесь им заново.", "Файл обміну більше недоступний. Поділіться ним знову.", "Plik wymiany nie jest już dostępny. Udostępnij go ponownie.", "The sharing file is no longer available. Share it again.");
        alias("Read only", "Файл обмена доступен только для чтения", "Файл обміну доступний лише для читання", "Plik wymiany jest dostępny tylko do odczytu", "The sharing file is read-only");
        add("Сеанс обмена не найден", "Сеанс обміну не знайдено", "Nie znaleziono sesji wymiany", "The sharing session was not found");
        add("Файл недоступен", "Файл недоступний", "Plik jest niedostępny", "The file is unavailable");
        add("Не удалось обработать файл", "Не вдалося обробити файл", "Nie udało się przetworzyć pliku", "Could not process the file");
        add("Папка навигации пока недоступна", "Папка навігації поки недоступна", "Folder nawigacji nie jest jeszcze dostępny", "The navigation folder is not available yet");
        add("Запрос найден в нескольких папках навигации", "Запит знайдено в кількох папках навігації", "Żądanie znaleziono w kilku folderach nawigacji", "The request was found in multiple navigation folders");
        add("Активный профиль ещё не сохранился", "Активний профіль ще не зберігся", "Aktywny profil nie został jeszcze zapisany", "The active profile has not been saved yet");
        add("Навигация ещё запускается", "Навігація ще запускається", "Nawigacja jeszcze się uruchamia", "Navigation is still starting");
        add("Обновите DrataVio Plus для обмена файлами", "Оновіть DrataVio Plus для обміну файлами", "Zaktualizuj DrataVio Plus, aby wymieniać pliki", "Update DrataVio Plus to share files");
        add("Установите совместимое обновление DrataVio Plus с той же подписью", "Установіть сумісне оновлення DrataVio Plus із тим самим підписом", "Zainstaluj zgodną aktualizację DrataVio Plus z tym samym podpisem", "Install a compatible DrataVio Plus update with the same signing key");
        add("Не удалось получить свежее сохранение активного профиля", "Не вдалося отримати актуальне збереження активного профілю", "Nie udało się uzyskać aktualnego zapisu aktywnego profilu", "Could not obtain a current save of the active profile");
        add("Выберите раздел: избранное или поездки", "Виберіть розділ: улюблені місця або поїздки", "Wybierz kategorię: ulubione lub podróże", "Choose a category: favorites or trips");
        add("В этом профиле пока нет избранных точек", "У цьому профілі поки немає улюблених місць", "W tym profilu nie ma jeszcze ulubionych punktów", "This profile has no favorite points yet");
        add("В этом профиле пока нет сохранённых поездок DrataVio", "У цьому профілі поки немає збережених поїздок DrataVio", "W tym profilu nie ma jeszcze zapisanych podróży DrataVio", "This profile has no saved DrataVio trips yet");
        add("Выбранная запись ещё не сохранена. Откройте список заново.", "Вибраний запис ще не збережено. Відкрийте список знову.", "Wybrany wpis nie został jeszcze zapisany. Otwórz listę ponownie.", "The selected entry has not been saved yet. Open the list again.");
        add("Запись изменилась. Выберите её заново.", "Запис змінився. Виберіть його знову.", "Wpis się zmienił. Wybierz go ponownie.", "The entry has changed. Select it again.");
        add("Запрос импорта устарел", "Запит імпорту застарів", "Żądanie importu wygasło", "The import request has expired");
        add("Файл импорта недоступен", "Файл імпорту недоступний", "Plik importu jest niedostępny", "The import file is unavailable");
        add("Активный профиль не сохранился. Повторите действие.", "Активний профіль не зберігся. Повторіть дію.", "Aktywny profil nie został zapisany. Powtórz czynność.", "The active profile was not saved. Try again.");
        add("Для этих поездок в навигации должен быть включён модуль «Маршрут по записанной поездке».", "Для цих поїздок у навігації має бути ввімкнено модуль «Маршрут за записаною поїздкою».", "Dla tych podróży należy włączyć w nawigacji moduł „Trasa z zarejestrowanej podróży”.", "Enable the navigation module for routes from recorded trips to use these trips.");
        add("Навигация уже закрыта", "Навігацію вже закрито", "Nawigacja jest już zamknięta", "Navigation is already closed");
        add("Ошибка импорта", "Помилка імпорту", "Błąd importu", "Import error");
        add("Повреждён запрос импорта", "Пошкоджено запит імпорту", "Żądanie importu jest uszkodzone", "The import request is damaged");
        add("Не удалось выполнить обмен", "Не вдалося виконати обмін", "Nie udało się wymienić danych", "Could not complete sharing");
    }

    /**
     * Private constructor blocks instantiation.
     */
    private ShareErrors() {
    }

    /**
     * All four keys share one array object, so a hit on any language yields the full set in fixed
     * order.
     */
    private static void add(String russian, String ukrainian, String polish, String english) {
        String[] variants = {russian, ukrainian, polish, english};
        for (String variant : variants) {
            KNOWN.put(variant, variants);
        }
    }

    /**
     * The code string gets its own copy of the array; only its contents matter, since lookups
     * never compare arrays by identity.
     */
    private static void alias(String canonical, String russian, String ukrainian, String polish, String english) {
        add(russian, ukrainian, polish, english);
        KNOWN.put(canonical, new String[]{russian, ukrainian, polish, english});
    }

    /**
     * Maps the fixed array order onto ShareText.pick's argument order; every array passed in must
     * therefore have at least four elements.
     */
    private static String pick(Context context, String[] variants) {
        return ShareText.pick(context, variants[0], variants[1], variants[2], variants[3]);
    }

    /**
     * Exact matches must win over the patterns, so the table lookup comes first, and the patterns
     * are tried before the generic wrap so their variable parts survive. The result is never null:
     * every path returns either a translation or the wrapped fallback.
     */
    public static String localize(Context context, String message) {
        // Null, empty and whitespace-only messages all get just the generic header, with no
        // details line.
        if (message == null || message.trim().isEmpty()) {
            return pick(context, GENERIC);
        }
        // Lookup is exact and case-sensitive; a message with extra spaces or a missing period
        // falls through to the patterns and the fallback.
        String[] known = KNOWN.get(message);
        if (known != null) {
            return pick(context, known);
        }
        // Prefix-only pattern: everything after the prefix is kept verbatim. The Russian and
        // Ukrainian prefixes are identical, so the first index matches and the output is the same
        // either way.
        String dynamic = dynamic(context, message, new String[]{
                "Повтор параметра ",
                "Повтор параметра ",
                "Powtórzony parametr ",
                "Duplicate parameter "
        }, null, false);
        if (dynamic != null) {
            return dynamic;
        }
        dynamic = dynamic(context, message, new String[]{
                "Тип данных не поддерживается: ",
                "Тип даних не підтримується: ",
                "Nieobsługiwany typ danych: ",
                "Unsupported data type: "
        }, null, false);
        if (dynamic != null) {
            return dynamic;
        }
        // The tail after this prefix is passed through unchanged, so whatever follows the colon is
        // not translated.
        dynamic = dynamic(context, message, new String[]{
                "Файл изменён после прерванного импорта. Сохранена резервная копия: ",
                "Файл змінено після перерваного імпорту. Збережено резервну копію: ",
                "Plik zmienił się po przerwanym imporcie. Zachowano kopię zapasową: ",
                "The file changed after an interrupted import. A backup was saved: "
        }, null, false);
        if (dynamic != null) {
            return dynamic;
        }
        // Prefix, number and suffix pattern with numberOnly set. For example, "Select 1 to 50
        // entries" matches index 3 with value "50" and is rebuilt as the chosen language's prefix,
        // then "50", then its suffix, such as "Выберите от 1 до 50 записей".
        dynamic = dynamic(context, message, new String[]{
                "Выберите от 1 до ",
                "Виберіть від 1 до ",
                "Wybierz od 1 do ",
                "Select 1 to "
        }, new String[]{
                " записей",
                " записів",
                " wpisów",
                " entries"
        }, true);
        if (dynamic != null) {
            return dynamic;
        }
        // Recognises a message that is already a bare generic header, or that was wrapped earlier
        // in any language, so a second wrap does not stack two headers.
        for (int i = 0; i < GENERIC.length; i++) {
            // A bare header with no details returns only the header in the current language, with
            // no empty details line.
            if (message.equals(GENERIC[i])) {
                return pick(context, GENERIC);
            }
            // Must match exactly the layout built by the return below: header, a blank line, then
            // the label of the same language index.
            String prefix = GENERIC[i] + "\n\n" + DETAILS[i];
            if (message.startsWith(prefix)) {
                // Keeps only the original details. For example, "Could not complete
                // sharing.\n\nDetails: disk full" becomes "disk full" and is then rewrapped in the
                // chosen language. The break stops at the first matching language.
                message = message.substring(prefix.length());
                break;
            }
        }
        // Wraps the remaining text verbatim under the generic header and the details label, both
        // in the chosen language.
        return pick(context, GENERIC) + "\n\n" + pick(context, DETAILS) + message;
    }

    /**
     * Returns null when no language variant matches, which tells localize to try the next pattern.
     * prefixes, and suffixes when given, must be parallel arrays of at least four entries, because
     * pick reads indexes 0 to 3.
     */
    private static String dynamic(Context context, String message, String[] prefixes, String[] suffixes, boolean numberOnly) {
        for (int i = 0; i < prefixes.length; i++) {
            // A null suffixes array means prefix-only matching; the empty suffix then passes every
            // endsWith check.
            String suffix = suffixes == null ? "" : suffixes[i];
            // The length check prevents a prefix and suffix that overlap inside a short message
            // from both matching. Without it, the end index below would come before the start
            // index, and substring would throw.
            if (!message.startsWith(prefixes[i]) || !message.endsWith(suffix)
                    || message.length() < prefixes[i].length() + suffix.length()) {
                continue;
            }
            // The variable part lies strictly between the prefix and the suffix; it can be empty
            // when there is no suffix.
            String value = message.substring(prefixes[i].length(), message.length() - suffix.length());
            // The pattern needs at least one digit, so an empty or non-numeric middle fails. The
            // loop then continues with the remaining languages instead of returning.
            if (!numberOnly || value.matches("[0-9]+")) {
                // The prefix and suffix are re-picked for the current language, while the value is
                // copied unchanged from the input.
                return pick(context, prefixes) + value + (suffixes == null ? "" : pick(context, suffixes));
            }
        }
        // No language's prefix and suffix matched with an acceptable value.
        return null;
    }
}
