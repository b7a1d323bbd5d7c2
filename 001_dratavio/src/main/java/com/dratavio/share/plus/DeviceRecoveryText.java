/*
 * Turns a short recovery status key into the message shown to the user. For each key it hands
 * ShareText.pick four ready translations, always in the order Russian, Ukrainian, Polish, English,
 * and returns whatever pick chooses. The keys cover the whole recovery flow: a check in progress,
 * a deferred or failed check, an authorized fresh install, and the stopping cases. Those stopping
 * cases are a missing saved connection, a missing device key, a missing compatible installed app,
 * or denied access.
 */
package com.dratavio.share.plus;

import android.content.Context;

final class DeviceRecoveryText {
    /**
     * Holds only a static lookup, and the private constructor keeps the class from being
     * instantiated.
     */
    private DeviceRecoveryText() {
    }
    /**
     * The message argument is a key, not display text. Passing null makes the String switch throw
     * NullPointerException, so callers must pass a non-null key.
     */
    static String get(Context c, String message) {
        switch (message) {
            // Shown while a check is running, and unlike the other texts it asks nothing of the
            // user.
            case "checking": return ShareText.pick(c, "Проверяем сохранённую связь…", "Перевіряємо збережений зв’язок…",
                    "Sprawdzanie zapisanego połączenia…",
                    "Checking the saved connection…");
            // bind_retry puts the retry off until the next app launch, whereas retry below asks
            // the user to press Continue now. The two keys differ only in when the check is
            // repeated.
            case "bind_retry": return ShareText.pick(c, "Резервная связь пока не создана. Повторим проверку при следующем открытии приложения.",
                    "Резервний зв’язок поки не створено. Повторимо перевірку під час наступного відкриття застосунку.",
                    "Połączenie zapasowe nie jest jeszcze zapisane. Sprawdzimy je ponownie przy następnym otwarciu aplikacji.",
                    "The recovery connection is not saved yet. We will check again when you next open the app.");
            case "retry": return ShareText.pick(c, "Не удалось проверить связь. Проверьте интернет и нажмите «Продолжить» для повтора.",
                    "Не вдалося перевірити зв’язок. Перевірте інтернет і натисніть «Продовжити» для повтору.",
                    "Nie udało się sprawdzić połączenia. Sprawdź internet i wybierz „Kontynuuj”, aby ponowić próbę.",
                    "The connection could not be checked. Check your internet and select Continue to retry.");
            // fresh is the only text that invites the user to start a new installation.
            case "fresh": return ShareText.pick(c, "Владелец разрешил новую установку. Чтобы начать её, нажмите «Продолжить».",
                    "Власник дозволив нове встановлення. Щоб почати його, натисніть «Продовжити».",
                    "Właściciel zezwolił na nową instalację. Aby ją rozpocząć, wybierz „Kontynuuj”.",
                    "The owner has authorized a new installation. Select Continue to start it.");
            // missing, key, igo and denied all end the flow and send the user to the owner or to a
            // needed install. Each one states that files were preserved or that nothing was
            // installed.
            case "missing": return ShareText.pick(c, "Сохранённая связь недоступна. Файлы не изменены; обратитесь к владельцу программы.",
                    "Збережений зв’язок недоступний. Файли не змінено; зверніться до власника програми.",
                    "Zapisane połączenie jest niedostępne. Pliki nie zostały zmienione; skontaktuj się z właścicielem aplikacji.",
                    "The saved connection is unavailable. Files are unchanged; contact the app owner.");
            case "key": return ShareText.pick(c, "Ключ этого устройства отсутствует. Обратитесь к владельцу программы; файлы сохранены.",
                    "Ключ цього пристрою відсутній. Зверніться до власника програми; файли збережено.",
                    "Brak klucza tego urządzenia. Skontaktuj się z właścicielem aplikacji; pliki są zachowane.",
                    "This device’s key is missing. Contact the app owner; your files are preserved.");
            case "igo": return ShareText.pick(c, "Для восстановления связи нужен совместимый установленный iGO. Файлы сохранены.",
                    "Для відновлення зв’язку потрібен сумісний встановлений iGO. Файли збережено.",
                    "Do przywrócenia połączenia potrzebny jest zgodny, zainstalowany iGO. Pliki są zachowane.",
                    "A compatible installed iGO is needed to restore the connection. Your files are preserved.");
            case "denied": return ShareText.pick(c, "Доступ не подтверждён. Обратитесь к владельцу программы; установка не запускалась.",
                    "Доступ не підтверджено. Зверніться до власника програми; встановлення не запускалося.",
                    "Dostęp nie został potwierdzony. Skontaktuj się z właścicielem aplikacji; instalacja nie została uruchomiona.",
                    "Access was not confirmed. Contact the app owner; no installation was started.");
            // An unknown key yields an empty string rather than null, so a caller can show the
            // result without a null check, though nothing visible appears.
            default: return "";
        }
    }
}
