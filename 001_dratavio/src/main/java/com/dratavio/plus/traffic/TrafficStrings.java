/*
 * Holds every user-facing text of the app in four languages and returns the one that matches the
 * user's chosen or device language. A static initializer fills one map at class load, mapping a
 * text id to a four-element array in the fixed order ru, uk, pl, en. After that the map is only
 * read. language(Context) turns a stored preference or the device's first locale into one of the
 * four supported two-letter codes. text(language, key) then picks the matching array slot, and
 * get(Context, key) simply chains the two.
 */
package com.dratavio.plus.traffic;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The class is final and has only static members. Callers never hold an instance, and all lookups
 * go through the shared static map.
 */
public final class TrafficStrings {
    /**
     * Maps a text id to a four-element array indexed 0 ru, 1 uk, 2 pl, 3 en. Only addEntry writes
     * to it, and only during class initialization. A second addEntry with the same key would
     * silently replace the earlier array, because HashMap.put keeps the last value.
     */
    private static final Map<String, String[]> translations = new HashMap<>();

    static {
        // Every entry passes its four texts by position, not by name. Swapping two arguments would
        // show the wrong language with no error, so each new line must keep the ru, uk, pl, en
        // order used throughout this block.
        addEntry("title", "RouteHub: закрытия дорог", "RouteHub: закриття доріг", "RouteHub: zamknięcia dróg", "RouteHub: road closures");
        addEntry("intro", "Раз в 2 минуты приложение узнаёт у сервера RouteHub официальные закрытия дорог вокруг машины и передаёт их в навигацию iGO. Навигация прокладывает маршрут в объезд закрытых участков.", "Раз на 2 хвилини застосунок дізнається у сервера RouteHub офіційні закриття доріг навколо машини і передає їх у навігацію iGO. Навігація прокладає маршрут в об'їзд закритих ділянок.", "Co 2 minuty aplikacja pobiera z serwera RouteHub oficjalne zamknięcia dróg wokół pojazdu i przekazuje je do nawigacji iGO. Nawigacja wyznacza trasę z ominięciem zamkniętych odcinków.", "Every 2 minutes the app asks the RouteHub server for official road closures around the vehicle and passes them to iGO, which routes around the closed sections.");
        addEntry("privacy", "На сервер передаётся только примерное местоположение машины (без имени и номера). Сервер его не сохраняет.", "На сервер передається лише приблизне місцезнаходження машини (без імені та номера). Сервер його не зберігає.", "Na serwer wysyłane jest tylko przybliżone położenie pojazdu (bez nazwiska i numeru). Serwer go nie zapisuje.", "Only the approximate vehicle position is sent to the server (no name, no number). The server does not store it.");
        addEntry("about", "Раз в 2 минуты приложение получает с сервера RouteHub закрытия дорог и пробки вокруг машины и передаёт их в навигацию iGO. На сервер уходит только примерное местоположение — без имени и номера, оно не сохраняется.", "Раз на 2 хвилини застосунок отримує із сервера RouteHub закриття доріг і затори навколо машини та передає їх у навігацію iGO. На сервер надходить лише приблизне місцезнаходження — без імені та номера, воно не зберігається.", "Co 2 minuty aplikacja pobiera z serwera RouteHub zamknięcia dróg i korki wokół pojazdu i przekazuje je do nawigacji iGO. Na serwer trafia tylko przybliżone położenie — bez nazwiska i numeru, nie jest zapisywane.", "Every 2 minutes the app gets road closures and traffic jams around the vehicle from the RouteHub server and passes them to iGO. Only the approximate position is sent — no name, no number, and it is not stored.");
        addEntry("off_confirm", "Вы точно хотите выключить?", "Ви точно хочете вимкнути?", "Na pewno chcesz wyłączyć?", "Are you sure you want to turn it off?");
        addEntry("yes", "Да", "Так", "Tak", "Yes");
        addEntry("unlock", "Открыть функции", "Відкрити функції", "Odblokuj funkcje", "Unlock features");
        addEntry("unlocked", "Функции открыты", "Функції відкрито", "Funkcje odblokowane", "Features unlocked");
        addEntry("lock", "Закрыть функции", "Закрити функції", "Zablokuj funkcje", "Lock features");
        addEntry("confirm", "Подтвердить", "Підтвердити", "Potwierdź", "Confirm");
        addEntry("features_closed", "Дополнительные функции закрыты", "Додаткові функції закрито", "Dodatkowe funkcje zablokowane", "Extra features are locked");
        addEntry("code_title", "Введите код доступа", "Введіть код доступу", "Wpisz kod dostępu", "Enter the access code");
        addEntry("code_hint", "Код доступа", "Код доступу", "Kod dostępu", "Access code");
        addEntry("code_wrong", "Неверный код доступа", "Невірний код доступу", "Nieprawidłowy kod dostępu", "Wrong access code");
        addEntry("cancel", "Отмена", "Скасувати", "Anuluj", "Cancel");
        addEntry("open", "Открыть", "Відкрити", "Otwórz", "Open");
        addEntry("new_features", "Дополнительные функции открыты", "Додаткові функції відкрито", "Dodatkowe funkcje odblokowane", "Extra features are unlocked");
        addEntry("restart_nav", "Перезапустить навигацию?", "Перезапустити навігацію?", "Uruchomić ponownie nawigację?", "Restart the navigation?");
        addEntry("igo_later", "Функции откроются после обновления навигации", "Функції відкриються після оновлення навігації", "Funkcje zostaną odblokowane po aktualizacji nawigacji", "The features will open after the navigation is updated");
        addEntry("no", "Нет", "Ні", "Nie", "No");
        addEntry("server_hint", "Адрес сервера", "Адреса сервера", "Adres serwera", "Server address");
        addEntry("on", "Включить", "Увімкнути", "Włącz", "Turn on");
        addEntry("off", "Выключить", "Вимкнути", "Wyłącz", "Turn off");
        addEntry("state_on", "Включено", "Увімкнено", "Włączone", "On");
        addEntry("state_off", "Выключено", "Вимкнено", "Wyłączone", "Off");
        // The placeholders are positional and appear in a different order from the arguments: %1$d
        // is the closure count, %2$s the update time and %3$d the jam count. With format arguments
        // (3, "12:40", 1) the en text becomes "Last update: 12:40, closures nearby: 3, jams: 1".
        // Every translation here must keep the same three indexes and types.
        addEntry("last_ok", "Последнее обновление: %2$s, закрытий рядом: %1$d, пробок: %3$d", "Останнє оновлення: %2$s, закриттів поруч: %1$d, заторів: %3$d", "Ostatnia aktualizacja: %2$s, zamknięć w pobliżu: %1$d, korków: %3$d", "Last update: %2$s, closures nearby: %1$d, jams: %3$d");
        // Expects two string arguments, the time first and the error text second. For example,
        // ("12:40", "timeout") gives "Error at 12:40: timeout".
        addEntry("last_err", "Ошибка в %1$s: %2$s", "Помилка о %1$s: %2$s", "Błąd o %1$s: %2$s", "Error at %1$s: %2$s");
        addEntry("last_none", "Обновлений ещё не было", "Оновлень ще не було", "Brak aktualizacji", "No update yet");
        addEntry("perm_loc", "Нужно разрешение на местоположение.", "Потрібен дозвіл на місцезнаходження.", "Wymagane jest uprawnienie do lokalizacji.", "Location permission is needed.");
        addEntry("perm_files", "Нужен доступ ко всем файлам, чтобы писать в папку iGO.", "Потрібен доступ до всіх файлів, щоб писати в папку iGO.", "Wymagany jest dostęp do wszystkich plików, aby zapisywać w folderze iGO.", "Access to all files is needed to write into the iGO folder.");
        // The en text escapes its inner quotes with backslashes, while the other three use
        // typographic quotes that need no escaping in a Java literal.
        addEntry("perm_bg", "Чтобы закрытия обновлялись сами после включения планшета, выберите для местоположения «Разрешить в любом режиме».", "Щоб закриття оновлювалися самі після увімкнення планшета, виберіть для місцезнаходження «Дозволяти завжди».", "Aby zamknięcia aktualizowały się same po włączeniu tabletu, wybierz dla lokalizacji „Zawsze zezwalaj”.", "To keep closures updating after the tablet is switched on, choose \"Allow all the time\" for location.");
        addEntry("perm_overlay", "Чтобы предупреждение о запрете движения появлялось небольшим окном поверх навигации, разрешите показ поверх других приложений.", "Щоб попередження про заборону руху з'являлося невеликим вікном поверх навігації, дозвольте показ поверх інших застосунків.", "Aby ostrzeżenie o zakazie ruchu pojawiało się w małym oknie nad nawigacją, zezwól na wyświetlanie nad innymi aplikacjami.", "To show a truck ban warning as a small window over the navigation, allow display over other apps.");
        addEntry("limited", "Работа приложения ограничена", "Роботу застосунку обмежено", "Działanie aplikacji jest ograniczone", "The app works with a limitation");
        addEntry("overlay_warn", "Без этого разрешения предупреждение о запрете движения не появится поверх навигации. Оно придёт только обычным уведомлением Android, которое за рулём легко пропустить. Разрешение можно дать позже в настройках Android: «Поверх других приложений».", "Без цього дозволу попередження про заборону руху не з'явиться поверх навігації. Воно надійде лише звичайним сповіщенням Android, яке за кермом легко пропустити. Дозвіл можна надати пізніше в налаштуваннях Android: «Поверх інших застосунків».", "Bez tego uprawnienia ostrzeżenie o zakazie ruchu nie pojawi się nad nawigacją. Przyjdzie tylko jako zwykłe powiadomienie Androida, które za kierownicą łatwo przeoczyć. Uprawnienie można nadać później w ustawieniach Androida: „Wyświetlanie nad innymi aplikacjami”.", "Without this permission the truck ban warning will not appear over the navigation. It will come only as an ordinary Android notification, which is easy to miss while driving. You can allow it later in Android settings: \"Display over other apps\".");
        addEntry("understood", "Понятно", "Зрозуміло", "Rozumiem", "OK");
        addEntry("allow", "Разрешить", "Дозволити", "Zezwól", "Allow");
        addEntry("not_now", "Не сейчас", "Не зараз", "Nie teraz", "Not now");
        addEntry("ban_channel", "Запреты движения грузовиков", "Заборони руху вантажівок", "Zakazy ruchu ciężarówek", "Truck driving bans");
        addEntry("grant", "Дать разрешение", "Надати дозвіл", "Nadaj uprawnienie", "Grant permission");
        addEntry("admin", "Служебное меню", "Службове меню", "Menu serwisowe", "Service menu");
        addEntry("in_use", "Используется", "Використовується", "W użyciu", "In use");
        addEntry("source", "Источник настроек", "Джерело налаштувань", "Źródło ustawień", "Settings from");
        addEntry("src_apk", "встроены в приложение", "вбудовані в застосунок", "wbudowane w aplikację", "built into the app");
        addEntry("src_menu", "заданы в этом меню", "задані в цьому меню", "ustawione w tym menu", "set in this menu");
        addEntry("key_set", "задан", "задано", "ustawiony", "set");
        addEntry("key_none", "НЕ ЗАДАН", "НЕ ЗАДАНО", "BRAK", "NOT SET");
        addEntry("data_time", "Данные сервера от", "Дані сервера від", "Dane serwera z", "Server data from");
        addEntry("folders", "Папки навигации", "Папки навігації", "Foldery nawigacji", "Navigation folders");
        addEntry("err_nofolder", "Не найдена папка навигации (iGO_Avic или iGO)", "Не знайдено папку навігації (iGO_Avic або iGO)", "Nie znaleziono folderu nawigacji (iGO_Avic lub iGO)", "Navigation folder not found (iGO_Avic or iGO)");
        addEntry("reset", "Вернуть встроенные настройки", "Повернути вбудовані налаштування", "Przywróć ustawienia wbudowane", "Back to built-in settings");
        addEntry("server", "Сервер", "Сервер", "Serwer", "Server");
        addEntry("key", "Ключ доступа", "Ключ доступу", "Klucz dostępu", "Access key");
        addEntry("save", "Сохранить", "Зберегти", "Zapisz", "Save");
        addEntry("saved", "Сохранено", "Збережено", "Zapisano", "Saved");
        addEntry("sync_now", "Обновить сейчас", "Оновити зараз", "Aktualizuj teraz", "Update now");
        addEntry("note_wait", "Ожидание первого обновления…", "Очікування першого оновлення…", "Oczekiwanie na pierwszą aktualizację…", "Waiting for the first update…");
        // Uses the same argument layout as last_ok: the count, then the time string, then the jam
        // count. The same three values can therefore fill either text.
        addEntry("note_ok", "Закрытий рядом: %1$d, пробок: %3$d (обновлено %2$s)", "Закриттів поруч: %1$d, заторів: %3$d (оновлено %2$s)", "Zamknięć w pobliżu: %1$d, korków: %3$d (aktualizacja %2$s)", "Closures nearby: %1$d, jams: %3$d (updated %2$s)");
        // The first argument appears at the start of the sentence and the second inside the
        // parentheses. All four translations keep that %1$s then %2$s placement.
        addEntry("note_err", "%1$s: нет связи с сервером (%2$s)", "%1$s: немає зв'язку з сервером (%2$s)", "%1$s: brak połączenia z serwerem (%2$s)", "%1$s: server not reachable (%2$s)");
        addEntry("err_gps", "Нет данных о местоположении", "Немає даних про місцезнаходження", "Brak danych o położeniu", "No position yet");
        addEntry("err_files", "Нет доступа к файлам", "Немає доступу до файлів", "Brak dostępu do plików", "No file access");
        addEntry("offline_title", "Нет интернета", "Немає інтернету", "Brak internetu", "No internet connection");
        addEntry("offline_1", "Навигация работает в штатном режиме.", "Навігація працює у штатному режимі.", "Nawigacja działa w trybie normalnym.", "Navigation is operating normally.");
        addEntry("offline_2", "Закрытые дороги, пробки и запреты не обновляются.", "Закриті дороги, затори й заборони не оновлюються.", "Zamknięte drogi, korki i zakazy nie są aktualizowane.", "Road closures, traffic jams and truck bans are not updated.");
        addEntry("offline_3", "Данные на карте могут устареть!", "Дані на карті можуть застаріти!", "Dane na mapie mogą być nieaktualne!", "The data on the map may be out of date!");
        // Both placeholders are strings, the name in %1$s and the version in %2$s. The version is
        // passed as text, so a value such as "2.1" needs no numeric formatting.
        addEntry("pkg_updating", "Обновляется %1$s до версии %2$s…", "Оновлюється %1$s до версії %2$s…", "Aktualizacja %1$s do wersji %2$s…", "Updating %1$s to version %2$s…");
        addEntry("pkg_updated", "%1$s обновлён до версии %2$s", "%1$s оновлено до версії %2$s", "%1$s zaktualizowano do wersji %2$s", "%1$s updated to version %2$s");
        addEntry("usage_title", "Окна о связи", "Вікна про зв'язок", "Okna o połączeniu", "Connection windows");
        addEntry("perm_usage", "Чтобы окна «Нет интернета» и «Интернет восстановлен» появлялись только поверх открытой навигации, разрешите приложению доступ к истории использования.", "Щоб вікна «Немає інтернету» та «Інтернет відновлено» з'являлися лише поверх відкритої навігації, дозвольте застосунку доступ до історії використання.", "Aby okna „Brak internetu” i „Internet przywrócony” pojawiały się tylko nad otwartą nawigacją, zezwól aplikacji na dostęp do danych o użyciu.", "To show the “No internet” and “Internet restored” windows only over the open navigation, allow usage access for the app.");
        addEntry("usage_warn", "Без этого разрешения приложение не знает, открыта ли навигация, и окна о пропаже и восстановлении интернета не показывает — придёт только обычное уведомление Android. Разрешение можно дать позже в настройках Android: «Доступ к истории использования».", "Без цього дозволу застосунок не знає, чи відкрита навігація, і вікна про зникнення та відновлення інтернету не показує — надійде лише звичайне сповіщення Android. Дозвіл можна надати пізніше в налаштуваннях Android: «Доступ до історії використання».", "Bez tego uprawnienia aplikacja nie wie, czy nawigacja jest otwarta, i nie pokazuje okien o braku i przywróceniu internetu — przyjdzie tylko zwykłe powiadomienie Androida. Uprawnienie można nadać później w ustawieniach Androida: „Dostęp do danych o użyciu”.", "Without this permission the app cannot tell whether the navigation is open and does not show the windows about lost and restored internet — only an ordinary Android notification comes. You can grant it later in Android settings: “Usage access”.");
        addEntry("online_title", "Интернет восстановлен", "Інтернет відновлено", "Internet przywrócony", "Internet connection restored");
        addEntry("online_1", "Данные обновлены.", "Дані оновлено.", "Dane zaktualizowane.", "The data has been updated.");
        addEntry("online_2", "Закрытые дороги, пробки и запреты на карте снова показываются по свежим данным.", "Закриті дороги, затори й заборони на карті знову показуються за свіжими даними.", "Zamknięte drogi, korki i zakazy na mapie są znowu aktualne.", "Road closures, traffic jams and truck bans on the map are current again.");
    }

    /**
     * The private constructor keeps the class from being instantiated. All access goes through the
     * static methods.
     */
    private TrafficStrings() {
    }

    // Values are stored in the order ru, uk, pl, en.
    private static void addEntry(String key, String ru, String uk, String pl, String en) {
        // Each call builds a fresh array in the fixed ru, uk, pl, en order. The switch in text
        // depends on those exact index positions, so changing the order here would shift every
        // language by one slot.
        translations.put(key, new String[]{ru, uk, pl, en});
    }

    /**
     * Resolves the display language, always returning one of "ru", "uk", "pl" or "en". A non-blank
     * stored "language" preference takes priority over the device locale. Any other value, or any
     * failure along the way, ends in "en".
     */
    public static String language(Context context) {
        String language = null;
        try {
            // Any exception while reading the preference is swallowed, leaving language null. The
            // method then falls through to the device locale instead of failing.
            language = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);
        } catch (Exception ignored) {
        }
        // A value that is only whitespace counts as unset, the same as a missing preference. A
        // stored "  " therefore still defers to the device locale.
        if (language == null || language.trim().isEmpty()) {
            // Takes the first entry of the configured locale list, which is the user's
            // top-priority language. If that entry is null, the method uses "en" directly.
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            language = locale == null ? "en" : locale.getLanguage();
        }
        // Normalizes a value such as "PL_pl" to "pl-pl". Lowercasing with Locale.ROOT keeps the
        // result independent of the device's own language rules, so "I" never turns into a dotless
        // i under a Turkish locale.
        language = language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int separator = language.indexOf('-');
        // The check keeps only the part before the first hyphen, so "pl-pl" becomes "pl" and
        // "uk-UA" becomes "uk". A hyphen at index 0 is not cut off; the value then fails the check
        // below and ends up as "en".
        if (separator > 0) {
            language = language.substring(0, separator);
        }
        // Acts as a whitelist of the four languages stored in each array. Any other code, such as
        // "de" or "be", is mapped to "en", which also decides which array slot text will read.
        return "ru".equals(language) || "uk".equals(language) || "pl".equals(language) ? language : "en";
    }

    /**
     * Resolves the language on every call, so it reads preferences each time with no caching. A
     * changed "language" preference therefore takes effect on the very next lookup.
     */
    public static String get(Context context, String key) {
        return text(language(context), key);
    }

    /**
     * Returns the text for key in the given language. An unknown key returns the key itself, so a
     * missing entry shows its raw id on screen instead of throwing. The language argument is not
     * normalized here, so text("RU", "yes") falls to the default branch and returns "Yes". Callers
     * should pass the lowercase codes that language produces.
     */
    public static String text(String language, String key) {
        String[] values = translations.get(key);
        if (values == null) {
            return key;
        }
        // Switching on a null String would throw a NullPointerException, so a null language is
        // replaced by "en" first. Any unrecognized code reaches the default branch and selects
        // slot 3, the en text.
        switch (language == null ? "en" : language) {
            case "ru":
                return values[0];
            case "uk":
                return values[1];
            case "pl":
                return values[2];
            default:
                return values[3];
        }
    }
}
