/*
 * Supplies the localized strings for the app-update flow. get reduces a language tag to its
 * primary subtag and picks a column for Russian, Ukrainian, Polish or a fallback. It then returns
 * that column from the per-key table chosen by the switch. KEYS lists the keys the switch accepts,
 * so callers can iterate them without reaching the exception for an unknown key. The "offer"
 * entries hold a %s format placeholder that the caller fills in.
 */
package com.dratavio.plus.ui;

import java.util.Locale;

public final class UpdateTexts {
    /**
     * Must stay in step with the case labels in get; a key listed here but missing from the switch
     * would throw.
     */
    public static final String[] KEYS = {
            "check", "checking", "available", "offer", "download", "later", "current", "unavailable", "busy",
            "browser_error"
    };

    private UpdateTexts() {}

    /**
     * A null key fails in the string switch itself, before the default branch is reached.
     */
    public static String get(String language, String key) {
        // Lower-cases with the root locale so the result does not depend on the device locale,
        // then turns underscores into hyphens and keeps the part before the first hyphen; for
        // example "uk_UA" becomes "uk-ua" and then "uk", while a null language is treated as "en".
        String lang = language == null ? "en" : language.toLowerCase(Locale.ROOT)
                .replace('_', '-').split("-", 2)[0];
        // Any language other than ru, uk or pl maps to column 3, the English text; "de-AT" reduces
        // to "de" and also gets index 3.
        int index = "ru".equals(lang) ? 0 : "uk".equals(lang) ? 1 : "pl".equals(lang) ? 2 : 3;
        String[] t;
        switch (key) {
            case "check": t = new String[]{"Обновление приложения", "Оновлення застосунку",
                    "Aktualizacja aplikacji", "App update", "Nach Updates suchen"}; break;
            case "checking": t = new String[]{"Проверяем обновления…", "Перевіряємо оновлення…",
                    "Sprawdzanie aktualizacji…", "Checking for updates…", "Suche nach Updates…"}; break;
            case "available": t = new String[]{"Доступна новая версия", "Доступна нова версія",
                    "Dostępna jest nowa wersja", "A new version is available", "Eine neue Version ist verfügbar"}; break;
            case "offer": t = new String[]{"DrataVio Plus %s. Открыть скачивание в браузере? Установка потребует вашего подтверждения.",
                    "DrataVio Plus %s. Відкрити завантаження в браузері? Установлення потребуватиме вашого підтвердження.",
                    "DrataVio Plus %s. Otworzyć pobieranie w przeglądarce? Instalacja będzie wymagać Twojego potwierdzenia.",
                    "DrataVio Plus %s. Open the download in your browser? Installation will require your confirmation.",
                    "DrataVio Plus %s. Download im Browser öffnen? Die Installation erfordert Ihre Bestätigung."}; break;
            case "download": t = new String[]{"Обновить приложение", "Оновити застосунок", "Aktualizuj aplikację",
                    "Update the app", "Herunterladen"}; break;
            case "later": t = new String[]{"Позже", "Пізніше", "Później", "Later", "Später"}; break;
            case "current": t = new String[]{"Установлена актуальная версия DrataVio Plus.",
                    "Установлено актуальну версію DrataVio Plus.", "Zainstalowana wersja DrataVio Plus jest aktualna.",
                    "Your DrataVio Plus version is up to date.", "Ihre DrataVio Plus-Version ist aktuell."}; break;
            case "unavailable": t = new String[]{"Проверка обновлений недоступна. Попробуйте позже.",
                    "Перевірка оновлень недоступна. Спробуйте пізніше.",
                    "Sprawdzanie aktualizacji jest niedostępne. Spróbuj później.",
                    "Update checking is unavailable. Try again later.",
                    "Die Updateprüfung ist nicht verfügbar. Versuchen Sie es später erneut."}; break;
            case "busy": t = new String[]{"Дождитесь завершения текущего действия.", "Дочекайтеся завершення поточної дії.",
                    "Poczekaj na zakończenie bieżącej czynności.", "Wait for the current action to finish.",
                    "Warten Sie, bis der aktuelle Vorgang abgeschlossen ist."}; break;
            case "browser_error": t = new String[]{"Не удалось открыть браузер. Попробуйте позже.",
                    "Не вдалося відкрити браузер. Спробуйте пізніше.",
                    "Nie udało się otworzyć przeglądarki. Spróbuj później.",
                    "Could not open the browser. Try again later.",
                    "Der Browser konnte nicht geöffnet werden. Versuchen Sie es später erneut."}; break;
            // An unknown key is treated as a programming error, not a missing translation, so
            // there is no fallback text.
            default: throw new IllegalArgumentException("Unknown update text: " + key);
        }
        // Every array has five entries, so an index from 0 to 3 is always in range.
        return t[index];
    }
}
