/*
 * Holds the stateless rules behind the availability checks: unwrapping a response, reading its
 * downloads_enabled flag, recognising disabled error codes, and choosing localized Russian,
 * Ukrainian, Polish or English text.
 */
package com.dratavio.plus.ui;

import java.io.IOException;

import org.json.JSONObject;

public final class ServiceAvailabilityPolicy {
    private ServiceAvailabilityPolicy() {}

    /**
     * Unwraps a data envelope only when the top level lacks downloads_enabled.
     * {"data":{"downloads_enabled":false}} yields the inner object, while a top-level flag wins
     * even when data is also present. A null input returns null.
     */
    public static JSONObject payload(JSONObject decoded) {
        return decoded != null && !decoded.has("downloads_enabled") &&
            decoded.optJSONObject("data") != null
            ? decoded.optJSONObject("data") : decoded;
    }

    /**
     * Disabled only for a JSON Boolean false. A missing flag or the string "false" counts as
     * enabled here, and validateFlag is what rejects the string.
     */
    public static boolean isDisabled(JSONObject payload) {
        JSONObject data = payload(payload);
        return data != null && Boolean.FALSE.equals(data.opt("downloads_enabled"));
    }

    public static boolean isDisabledCode(String code) {
        return "downloads_off".equals(code) || "downloads_disabled".equals(code)
            || "maps_disabled".equals(code);
    }

    /**
     * A missing flag is allowed; only a present value that is not a Boolean throws.
     */
    public static void validateFlag(JSONObject payload) throws IOException {
        JSONObject data = payload(payload);
        if (data != null && data.has("downloads_enabled") &&
                !(data.opt("downloads_enabled") instanceof Boolean)) {
            throw new IOException("Invalid downloads_enabled response");
        }
    }

    /**
     * Matches four exact action names. Any other value, including null, returns false.
     */
    public static boolean needsLegacyCheck(String action) {
        return "request".equals(action) || "activate".equals(action) ||
            "files".equals(action) || "link".equals(action);
    }

    /**
     * Language codes match exactly, so null, an unknown code or a regional tag such as ru-RU falls
     * back to English. files selects the file-update wording over the download wording.
     */
    public static String message(String language, boolean files) {
        if ("ru".equals(language)) {
            return (files
                ? "В данный момент обновление файлов недоступно."
                : "В данный момент загрузка недоступна.") +
                " Попробуйте позже или обратитесь через кнопку «Помощь».";
        }
        if ("uk".equals(language)) {
            return (files
                ? "Зараз оновлення файлів недоступне."
                : "Зараз завантаження недоступне.") +
                " Спробуйте пізніше або зверніться через кнопку «Допомога».";
        }
        if ("pl".equals(language)) {
            return (files
                ? "Aktualizacja plików jest obecnie niedostępna."
                : "Pobieranie jest obecnie niedostępne.") +
                " Spróbuj później lub skontaktuj się z nami przez przycisk „Pomoc”.";
        }
        return (files
            ? "File updates are currently unavailable."
            : "Downloads are currently unavailable.") +
            " Please try again later or contact us using Help.";
    }

    /**
     * Uses the same exact-match language fallback as message, ending in English.
     */
    public static String checkFailed(String language) {
        if ("ru".equals(language)) {
            return "Не удалось проверить доступность загрузки. Проверьте "
                + "подключение и попробуйте снова.";
        }
        if ("uk".equals(language)) {
            return "Не вдалося перевірити доступність завантаження. Перевірте "
                + "з’єднання та спробуйте ще раз.";
        }
        if ("pl".equals(language)) {
            return "Nie można sprawdzić dostępności pobierania. Sprawdź "
                + "połączenie i spróbuj ponownie.";
        }
        return "Could not check download availability. Check your connection "
            + "and try again.";
    }
}
