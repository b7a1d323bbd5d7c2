/*
 * Supplies the guide screen's fixed labels in Russian, Ukrainian, Polish or English, picked by the
 * language code that ConsentTexts.language returns. Every accessor builds a literal array in that
 * same language order and selects one entry through index, so adding a language means adding an
 * entry at the same position in every array and a branch in index.
 */
package com.dratavio.plus.ui;

import android.content.Context;

public final class GuideTexts {
    private GuideTexts() {}

    /**
     * Maps the code to an array position: ru gives 0, uk 1, pl 2, and any other value gives 3, so
     * English is the fallback. A null code also gives 3, because the literal is the receiver of
     * equals.
     */
    private static int index(Context context) {
        String l = ConsentTexts.language(context);
        return "ru".equals(l) ? 0 : "uk".equals(l) ? 1 : "pl".equals(l) ? 2 : 3;
    }

    /**
     * Each single-string accessor follows the same pattern: a four-entry literal indexed by
     * index(c).
     */
    public static String home(Context c) {
        return (new String[]{"Главная страница", "Головна сторінка", "Strona główna", "Home page"})[index(c)];
    }

    public static String close(Context c) {
        return (new String[]{"Закрыть инструкцию", "Закрити інструкцію", "Zamknij instrukcję", "Close guide"})[index(c)];
    }

    public static String scroll(Context c) {
        return (new String[]{"Прокрутите страницу ↕", "Прокрутіть сторінку ↕", "Przewijaj stronę ↕", "Scroll the page ↕"})[index(c)];
    }

    public static String title(Context c) {
        return (new String[]{"Инструкция DrataVio Plus", "Інструкція DrataVio Plus",
                "Instrukcja DrataVio Plus", "DrataVio Plus guide"})[index(c)];
    }

    public static String hint(Context c) {
        return (new String[]{"Выберите раздел или листайте кнопкой «Вперёд».",
                "Виберіть розділ або гортайте кнопкою «Далі».",
                "Wybierz rozdział lub użyj przycisku „Dalej”.",
                "Choose a section or use the Next button."})[index(c)];
    }

    /**
     * Returns six section headings. A new array is built on every call, so a caller may change the
     * result without affecting later calls.
     */
    public static String[] titles(Context c) {
        return (new String[][]{
                {"Как это работает?", "Как изменить язык", "Как изменить масштаб", "Размер интерфейса",
                        "Если приложение не устанавливается", "Как проверить обновление?"},
                {"Як це працює?", "Як змінити мову", "Як змінити масштаб", "Розмір інтерфейсу",
                        "Якщо застосунок не встановлюється", "Як перевірити оновлення?"},
                {"Jak to działa?", "Jak zmienić język", "Jak zmienić skalę", "Rozmiar interfejsu",
                        "Gdy aplikacja się nie instaluje", "Jak sprawdzić aktualizację?"},
                {"How does it work?", "How to change the language", "How to change the scale", "Interface size",
                        "If the app will not install", "How to check for an update?"}
        })[index(c)];
    }

    /**
     * Subtitles for the same six sections, in the same order as titles, so entry i here describes
     * heading i there. Both arrays must keep equal length and order.
     */
    public static String[] details(Context c) {
        return (new String[][]{
                {"Возможности и порядок работы", "Выбор языка интерфейса", "Настройка масштаба интерфейса",
                        "Размер кнопок и текста", "Проверка настроек устройства", "Код доступа и обновление файлов"},
                {"Можливості та порядок роботи", "Вибір мови інтерфейсу", "Налаштування масштабу інтерфейсу",
                        "Розмір кнопок і тексту", "Перевірка налаштувань пристрою", "Код доступу та оновлення файлів"},
                {"Funkcje i kolejność działań", "Wybór języka interfejsu", "Ustawienie skali interfejsu",
                        "Rozmiar przycisków i tekstu", "Sprawdzenie ustawień urządzenia", "Kod dostępu i aktualizacja plików"},
                {"Features and steps", "Choose the interface language", "Adjust the interface scale",
                        "Button and text size", "Check the device settings", "Access code and file updates"}
        })[index(c)];
    }
}
