/*
 * Resolves the interface language to Russian, Ukrainian, Polish or English and returns the
 * matching text for the sharing screens. A static table, built once when the class loads, maps
 * each label key to four translations in ru, uk, pl, en order. get looks a key up and uses the
 * column chosen by language(), while pick chooses among four strings passed in directly.
 * language() checks four sources in order: a reflective call into a Texts class, a saved
 * preference, the first system locale, and finally English. Nothing is cached, so every lookup
 * resolves the language again.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.os.LocaleList;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ShareText {
    // ru, uk, pl, en
    private static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        add("favorites", "Избранные точки", "Улюблені місця", "Ulubione", "Favorite places");
        add("trips", "Сохранённые поездки", "Маршрути", "Trasy", "Saved trips");
        add("import_file", "Импортировать файл", "Імпортувати файл", "Importuj plik", "Import file");
        add("checking_file", "Проверка файла…", "Перевірка файлу…", "Sprawdzanie pliku…", "Checking file…");
        add("restoring_list", "Восстановление списка…", "Відновлення списку…", "Przywracanie listy…", "Restoring list…");
        add("received_records", "Полученные записи", "Отримані записи", "Otrzymane wpisy", "Received entries");
        add("home_info", "Избранное и поездки в файле My_drive.dratavio",
                "Улюблені місця та маршрути у файлі My_drive.dratavio",
                "Ulubione i trasy w pliku My_drive.dratavio", "Favorites and trips in a My_drive.dratavio file");
        add("back", "Назад", "Назад", "Wstecz", "Back");
        add("nav_update_needed", "Установите обновление iGO с модулем DrataVio Обмен.",
                "Установіть оновлення iGO з модулем обміну DrataVio.",
                "Zainstaluj aktualizację iGO z modułem wymiany DrataVio.",
                "Install an iGO update with the DrataVio sharing module.");
        add("picker_unavailable", "На устройстве недоступен системный выбор файлов.",
                "На пристрої недоступний системний вибір файлів.",
                "Systemowy wybór plików jest niedostępny na tym urządzeniu.",
                "The system file picker is unavailable on this device.");
        add("open_external", "Откройте файл через мессенджер или кнопку «Импортировать файл».",
                "Відкрийте файл через месенджер або кнопку «Імпортувати файл».",
                "Otwórz plik z komunikatora lub przyciskiem „Importuj plik”.",
                "Open the file from a messaging app or use “Import file”.");
        add("received_count", "Получено: %d. Отметьте нужные записи.",
                "Отримано: %d. Виберіть потрібні записи.",
                "Otrzymano: %d. Zaznacz wybrane wpisy.", "Received: %d. Select the entries you need.");
        add("available_count", "Доступно: %d. Отметьте нужные записи.",
                "Доступно: %d. Виберіть потрібні записи.",
                "Dostępne wpisy: %d. Zaznacz wybrane.", "Available: %d. Select the entries you need.");
        add("favorite_detail", "Избранное · %s", "Улюблене · %s", "Ulubione · %s", "Favorite · %s");
        add("planned_trip", "Запланированная поездка", "Запланована поїздка", "Zaplanowana trasa", "Planned trip");
        add("recorded_trip", "Записанная поездка", "Записана поїздка", "Zarejestrowana trasa", "Recorded trip");
        add("untitled", "Без названия", "Без назви", "Bez nazwy", "Untitled");
        add("add_selected", "Добавить выбранное", "Додати вибране", "Dodaj zaznaczone", "Add selected");
        add("share_selected", "Поделиться выбранным", "Поділитися вибраним", "Udostępnij zaznaczone", "Share selected");
        add("select_all", "Выбрать всё", "Вибрати все", "Zaznacz wszystko", "Select all");
        add("deselect_all", "Снять всё", "Зняти виділення", "Odznacz wszystko", "Deselect all");
        add("selection_description", "%s. Выбрано: %d из %d", "%s. Вибрано: %d із %d",
                "%s. Zaznaczono: %d z %d", "%s. Selected: %d of %d");
        add("group_favorites", "Избранное", "Улюблене", "Ulubione", "Favorites");
        add("group_parking", "Парковки", "Паркування", "Parkingi", "Parking");
        add("group_loading", "Загрузки", "Завантаження", "Załadunki", "Loading locations");
        add("group_unloading", "Выгрузки", "Розвантаження", "Rozładunki", "Unloading locations");
        add("group_industrial", "Промзоны", "Промзони", "Strefy przemysłowe", "Industrial areas");
        add("group_places", "Мои места", "Мої місця", "Moje miejsca", "My places");
        add("select_one", "Отметьте хотя бы одну запись.", "Виберіть принаймні один запис.",
                "Zaznacz co najmniej jeden wpis.", "Select at least one entry.");
        add("share", "Поделиться", "Поділитися", "Udostępnij", "Share");
        add("replace_import_title", "Заменить ожидающий импорт?",
                "Замінити імпорт, що очікує?",
                "Zastąpić oczekujący import?", "Replace the pending import?");
        add("replace_import_message", "Предыдущий набор ещё не добавлен в навигацию.",
                "Попередній набір ще не додано до навігації.",
                "Poprzedni zestaw nie został jeszcze dodany do nawigacji.",
                "The previous set has not been added to navigation yet.");
        add("cancel", "Отмена", "Скасувати", "Anuluj", "Cancel");
        add("replace", "Заменить", "Замінити", "Zastąp", "Replace");
        add("igo_missing", "Навигация iGO не установлена.", "Навігацію iGO не встановлено.",
                "Nawigacja iGO nie jest zainstalowana.", "iGO navigation is not installed.");
        add("ok", "ОК", "ОК", "OK", "OK");
        add("exchange_dialog_title", "DrataVio Обмен", "Обмін DrataVio", "Wymiana DrataVio", "DrataVio sharing");
        add("file_failed", "Не удалось обработать файл. Откройте его снова или выберите другой файл.",
                "Не вдалося обробити файл. Відкрийте його знову або виберіть інший файл.",
                "Nie udało się przetworzyć pliku. Otwórz go ponownie lub wybierz inny plik.",
                "The file could not be processed. Open it again or choose another file.");
    }

    /**
     * HashMap.put means a repeated key silently replaces the earlier translations.
     */
    private static void add(String key, String ru, String uk, String pl, String en) {
        TEXT.put(key, new String[]{ru, uk, pl, en});
    }

    /**
     * The class has only static members, so no instances are created.
     */
    private ShareText() {
    }

    /**
     * Lowercases the tag, turns underscores into hyphens and keeps only the primary subtag, so
     * "pt_BR" becomes "pt", and "en-US" becomes "en". A null input yields an empty string, which
     * supported rejects. Locale.ROOT keeps the lowercasing independent of the device locale.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replace('_', '-').split("-", 2)[0];
    }

    /**
     * Only these four codes have a column in TEXT, so any other code makes language() move on to
     * the next source.
     */
    private static boolean supported(String language) {
        return "ru".equals(language) || "uk".equals(language)
                || "pl".equals(language) || "en".equals(language);
    }

    /**
     * Always returns one of the four supported codes, falling back to "en" when no source gives a
     * supported value.
     */
    public static String language(Context context) {
        try {
            // Passing false means the lookup does not initialize the class. A missing class or
            // method, or an exception thrown by the invoked method, lands in the catch block
            // below.
            Class<?> texts = Class.forName("com.dratavio.plus.Texts", false, context.getClassLoader());
            Method method = texts.getDeclaredMethod("language", Context.class);
            method.setAccessible(true);
            // The method is invoked with a null receiver, so it must be static; an instance method
            // would throw and fall back. String.valueOf turns a null result into "null", which
            // supported rejects, so the fallback still applies.
            String current = normalize(String.valueOf(method.invoke(null, context)));
            if (supported(current)) return current;
        } catch (Exception ignored) {
            // Fall back to the saved setting and the system locale.
        }
        // A missing "language" entry in the private "settings" file gives null, which normalizes
        // to "" and is skipped.
        String saved = normalize(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", null));
        if (supported(saved)) return saved;
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // Only the most preferred locale is consulted, so a device listing German first and Polish
        // second still resolves to "en".
        String system = locales.isEmpty() ? "" : normalize(locales.get(0).toLanguageTag());
        return supported(system) ? system : "en";
    }

    /**
     * Used for text that has no key in TEXT. Since language() only returns the four codes, the
     * default branch is reached only for "en".
     */
    public static String pick(Context context, String ru, String uk, String pl, String en) {
        switch (language(context)) {
            case "uk":
                return uk;
            case "pl":
                return pl;
            case "ru":
                return ru;
            default:
                return en;
        }
    }

    /**
     * Resolves the language on every call, including the reflective attempt, so a language change
     * takes effect on the next lookup.
     */
    public static String get(Context context, String key, Object... args) {
        String[] values = TEXT.get(key);
        if (values == null) {
            // An unknown key fails loudly instead of showing the raw key on screen.
            throw new IllegalArgumentException("Unknown sharing label: " + key);
        }
        String language = language(context);
        int column;
        if ("ru".equals(language)) {
            column = 0;
        } else if ("uk".equals(language)) {
            column = 1;
        } else if ("pl".equals(language)) {
            column = 2;
        } else {
            column = 3;
        }
        // With no arguments, the template is returned unformatted, so a "%d" placeholder would
        // stay literal. With arguments, formatting uses the chosen language's locale; for example,
        // received_count with 5 under "pl" gives "Otrzymano: 5. Zaznacz wybrane wpisy." Too few
        // arguments make String.format throw, and extra arguments are ignored.
        return args.length == 0 ? values[column]
                : String.format(Locale.forLanguageTag(language), values[column], args);
    }
}
