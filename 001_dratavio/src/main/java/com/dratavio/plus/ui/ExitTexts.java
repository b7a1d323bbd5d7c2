/*
 * Returns a fixed exit-dialog string for a language and a key. The key selects a per-key array and
 * the language prefix selects the position within it.
 */
package com.dratavio.plus.ui;

import java.util.Locale;

public final class ExitTexts {
    private ExitTexts() {}

    public static String get(String language, String key) {
        // A null language falls back to English, and Locale.ROOT keeps the lower-casing
        // independent of the device locale.
        String value = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Prefix matching accepts tags with regions, so "uk-UA" gives 1 and "ru_RU" gives 0. Every
        // other language, including "de", gives 3, the English entry.
        int index = value.startsWith("ru") ? 0 : value.startsWith("uk") ? 1
                : value.startsWith("pl") ? 2 : 3;
        // A null key makes the switch throw NullPointerException, while an unknown key reaches the
        // default case.
        switch (key) {
            case "back_title": return new String[]{
                    "Вернуться назад?", "Повернутися назад?", "Wrócić?",
                    "Go back?", "Zurückgehen?"
            }[index];
            case "back_body": return new String[]{
                    "Сейчас выполняется работа с файлами. Вы действительно хотите вернуться назад?",
                    "Зараз виконується робота з файлами. Ви справді хочете повернутися назад?",
                    "Trwa praca z plikami. Czy na pewno chcesz wrócić?",
                    "File operations are in progress. Are you sure you want to go back?",
                    "Die Installation läuft. Möchten Sie wirklich zurückgehen?"
            }[index];
            case "close_title": return new String[]{
                    "Закрыть приложение?", "Закрити застосунок?", "Zamknąć aplikację?",
                    "Close the app?", "App schließen?"
            }[index];
            case "close_body": return new String[]{
                    "Сейчас выполняется работа с файлами. Вы действительно хотите закрыть приложение?",
                    "Зараз виконується робота з файлами. Ви справді хочете закрити застосунок?",
                    "Trwa praca z plikami. Czy na pewno chcesz zamknąć aplikację?",
                    "File operations are in progress. Are you sure you want to close the app?",
                    "Die Installation läuft. Möchten Sie die App wirklich schließen?"
            }[index];
            case "yes": return new String[]{
                    "Да", "Так", "Tak", "Yes", "Ja"
            }[index];
            case "no": return new String[]{
                    "Нет", "Ні", "Nie", "No", "Nein"
            }[index];
            case "error": return new String[]{
                    "Не удалось проверить состояние работы с файлами. Повторите действие.",
                    "Не вдалося перевірити стан роботи з файлами. Повторіть дію.",
                    "Nie można sprawdzić stanu pracy z plikami. Spróbuj ponownie.",
                    "Could not check the file operation status. Please try again.",
                    "Der Installationsstatus konnte nicht geprüft werden. Bitte versuchen Sie es erneut."
            }[index];
            // Callers must pass one of the seven keys above; any other key fails at once rather
            // than yielding a dialog with no text.
            default: throw new IllegalArgumentException("Unknown exit text");
        }
    }
}
