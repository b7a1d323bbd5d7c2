/*
 * The app's own string table. D maps each key to its texts in the column order ru, pl, uk, en,
 * de, the same order InstallFailurePolicy uses when it replaces the install_failed entries at
 * start-up, so D stays a mutable map. language reads the code the user chose on the start screen
 * from the private "settings" file on every call, and falls back to the device language and then
 * to English; t looks a key up in that language and falls back to the English column.
 */
package com.dratavio.plus;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Texts {
    private Texts() {}

    /** Column of each language in the arrays of D. */
    private static final String[] LANGUAGES = {"ru", "pl", "uk", "en", "de"};
    /** Index of the English column, used for unknown languages and missing translations. */
    private static final int ENGLISH = 3;

    /** Key → texts in LANGUAGES order; written by InstallFailurePolicy.installOverrides. */
    static final Map<String, String[]> D = new HashMap<>();

    static {
        put("resume", "Продолжить", "Kontynuuj", "Продовжити", "Continue", "Fortsetzen");
        put("activate", "Активировать", "Aktywuj", "Активувати", "Activate", "Aktivieren");
        put("install", "Установить", "Zainstaluj", "Встановити", "Install", "Installieren");
        put("confirm", "Подтвердить", "Potwierdź", "Підтвердити", "Confirm", "Bestätigen");
        put("recover_install", "Восстановить установку", "Wznów instalację", "Відновити встановлення",
                "Recover installation", "Installation wiederherstellen");
        put("retry_install", "Повторить", "Ponów", "Повторити", "Retry", "Wiederholen");
        put("install_allow", "Разрешить установку", "Zezwól na instalację", "Дозволити встановлення",
                "Allow installation", "Installation erlauben");
        put("give_permission", "Дать разрешение", "Udziel uprawnienia", "Надати дозвіл",
                "Grant permission", "Berechtigung erteilen");
        put("allow", "Разрешить", "Zezwól", "Дозволити", "Allow", "Erlauben");
        put("check", "Проверить снова", "Sprawdź ponownie", "Перевірити знову", "Check again",
                "Erneut prüfen");
        put("open_folder", "Открыть папку", "Otwórz folder", "Відкрити папку", "Open folder",
                "Ordner öffnen");
        put("open_guide", "Открыть руководство", "Otwórz instrukcję", "Відкрити посібник", "Open guide",
                "Anleitung öffnen");
        put("play", "Запустить", "Uruchom", "Запустити", "Start", "Starten");
        put("contact_support", "Помощь", "Pomoc", "Допомога", "Help", "Hilfe");
        put("close", "Закрыть", "Zamknij", "Закрити", "Close", "Schließen");
        put("copy", "Копировать", "Kopiuj", "Копіювати", "Copy", "Kopieren");
        put("back", "Назад", "Wstecz", "Назад", "Back", "Zurück");
        put("uninstall", "Удалить установщик", "Odinstaluj instalator", "Видалити інсталятор",
                "Uninstall the installer", "Installer deinstallieren");
        put("complete_body", "Установка завершена. Все файлы на месте.",
                "Instalacja zakończona. Wszystkie pliki są na miejscu.",
                "Встановлення завершено. Усі файли на місці.",
                "Installation complete. All files are in place.",
                "Installation abgeschlossen. Alle Dateien sind vorhanden.");
        put("phase_prepare", "Подготовка", "Przygotowanie", "Підготовка", "Preparing", "Vorbereitung");
        put("phase_download", "Загрузка файлов", "Pobieranie plików", "Завантаження файлів",
                "Downloading files", "Dateien werden heruntergeladen");
        put("phase_verify", "Проверка файлов", "Sprawdzanie plików", "Перевірка файлів",
                "Checking files", "Dateien werden geprüft");
        put("phase_extract", "Распаковка файлов", "Rozpakowywanie plików", "Розпакування файлів",
                "Extracting files", "Dateien werden entpackt");
        put("phase_apps", "Установка приложений", "Instalacja aplikacji", "Встановлення застосунків",
                "Installing apps", "Apps werden installiert");
        put("phase_finish", "Завершение", "Zakończenie", "Завершення", "Finishing", "Abschluss");
        put("working", "Работа с файлами", "Praca z plikami", "Робота з файлами", "Working with files",
                "Dateien werden bearbeitet");
        put("keep_on", "Не выключайте экран и не закрывайте приложение до конца установки.",
                "Nie wyłączaj ekranu i nie zamykaj aplikacji do końca instalacji.",
                "Не вимикайте екран і не закривайте застосунок до кінця встановлення.",
                "Keep the screen on and the app open until the installation finishes.",
                "Lassen Sie den Bildschirm an und die App geöffnet, bis die Installation beendet ist.");
        put("request", "Получить номер заявки", "Uzyskaj numer zgłoszenia", "Отримати номер заявки",
                "Get a request number", "Anfragenummer erhalten");
        put("sent", "Заявка отправлена. Номер:", "Zgłoszenie wysłane. Numer:", "Заявку надіслано. Номер:",
                "Request sent. Number:", "Anfrage gesendet. Nummer:");
        put("space", "Нужно свободного места: %s", "Wymagane wolne miejsce: %s", "Потрібно вільного місця: %s",
                "Free space needed: %s", "Benötigter freier Speicher: %s");
        put("install_failed", "Установка не удалась.", "Instalacja nie powiodła się.",
                "Встановлення не вдалося.", "Installation failed.", "Die Installation ist fehlgeschlagen.");
        put("install_failed_hint", "Нажмите „Помощь“, чтобы связаться с продавцом.",
                "Naciśnij „Pomoc”, aby skontaktować się ze sprzedawcą.",
                "Натисніть „Допомога“, щоб зв’язатися з продавцем.",
                "Tap “Help” to contact the seller.",
                "Tippen Sie auf „Hilfe“, um den Verkäufer zu kontaktieren.");
        put("language", "Язык", "Język", "Мова", "Language", "Sprache");
        put("welcome", "Добро пожаловать", "Witamy", "Ласкаво просимо", "Welcome", "Willkommen");
        put("intro", "Установщик загрузит карты и приложения\nи установит их на это устройство.",
                "Instalator pobierze mapy i aplikacje\ni zainstaluje je na tym urządzeniu.",
                "Інсталятор завантажить карти й застосунки\nі встановить їх на цей пристрій.",
                "The installer downloads the maps and apps\nand installs them on this device.",
                "Der Installer lädt Karten und Apps herunter\nund installiert sie auf diesem Gerät.");
        put("guide_title", "Руководство", "Instrukcja", "Посібник", "Guide", "Anleitung");
        put("guide_error", "Не удалось открыть руководство.", "Nie można otworzyć instrukcji.",
                "Не вдалося відкрити посібник.", "The guide could not be opened.",
                "Die Anleitung konnte nicht geöffnet werden.");
        put("active_saved", "Активация сохранена на этом устройстве.", "Aktywacja zapisana na tym urządzeniu.",
                "Активацію збережено на цьому пристрої.", "Activation saved on this device.",
                "Aktivierung auf diesem Gerät gespeichert.");
    }

    private static void put(String key, String ru, String pl, String uk, String en, String de) {
        D.put(key, new String[]{ru, pl, uk, en, de});
    }

    /**
     * Text of key in the current language; the English text when that language has none, and
     * the key itself for a key the table does not know, so the result is never null.
     */
    public static String t(Context context, String key) {
        String[] texts = D.get(key);
        if (texts == null) return key;
        int index = index(language(context));
        String text = index < texts.length ? texts[index] : null;
        if (text == null && ENGLISH < texts.length) text = texts[ENGLISH];
        return text == null ? key : text;
    }

    /**
     * The code chosen on the start screen (prefs "settings"/"language"), else the device language,
     * each only when it is one of ru, uk, pl, en, de; else "en". Read anew on every call.
     */
    public static String language(Context context) {
        String saved = normalize(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", null));
        if (index(saved) >= 0) return saved;
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String system = normalize(locale == null ? null : locale.getLanguage());
        return index(system) >= 0 ? system : "en";
    }

    /** "pl_PL" or " PL-pl" becomes "pl"; null becomes "". */
    private static String normalize(String value) {
        if (value == null) return "";
        value = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int separator = value.indexOf('-');
        return separator > 0 ? value.substring(0, separator) : value;
    }

    /** Column of a supported code in D; -1 for any other code. */
    private static int index(String language) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) return i;
        }
        return -1;
    }
}
