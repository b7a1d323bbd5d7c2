/*
 * Supplies the consent and terms screen strings in Russian, Ukrainian, Polish or English, keyed by
 * a short text name. The Context overloads first reduce the app language to one of these four
 * codes. The String overload then turns that code into a column index 0–3. pick uses that index to
 * choose among the four translations each case passes in. All members are static and keep no
 * state.
 */
package com.dratavio.plus.ui;

import android.content.Context;

import com.dratavio.plus.Texts;

/** Consent screen texts in Russian, Ukrainian, Polish and English (the fallback). */
public final class ConsentTexts {
  /**
   * The private constructor blocks instantiation, so the class is used only through its static
   * methods.
   */
  private ConsentTexts() {}

  /**
   * Narrows whatever Texts.language reports to one of the four supported codes. Any other value
   * becomes "en", and so does null, because equals is called on the literal. For example "de"
   * gives "en".
   */
  public static String language(Context context) {
    String language = Texts.language(context);
    return ("ru".equals(language) || "uk".equals(language) || "pl".equals(language)) ? language
        : "en";
  }

  /**
   * Resolves the language from the Context on every call, so the result follows the current app
   * language rather than a cached one.
   */
  public static String get(Context context, String key) {
    return get(language(context), key);
  }

  /**
   * Language and key are handled differently. An unrecognised language silently maps to English,
   * while an unrecognised key throws.
   */
  public static String get(String language, String key) {
    // The mapping is ru→0, uk→1, pl→2, and anything else→3. This order must match pick's parameter
    // order ru, uk, pl, en. For example, get("de", "continue") gets index 3 and returns
    // "Continue".
    int index = "ru".equals(language) ? 0 : "uk".equals(language) ? 1
        : "pl".equals(language) ? 2 : 3;
    // Keys are compared exactly and are case-sensitive. A null key makes the String switch throw
    // NullPointerException before any case is tried.
    switch (key) {
      case "title":
        return pick(index,
            "Работа с файлами", "Робота з файлами", "Praca z plikami", "File operations");
      case "intro":
        return pick(index,
            "DrataVio Plus нужен доступ к внутренней памяти телефона или SD-карте. Заранее сделайте резервную копию важных файлов.",
            "DrataVio Plus потрібен доступ до внутрішньої пам’яті телефона або SD-картки. Заздалегідь зробіть резервну копію важливих файлів.",
            "DrataVio Plus potrzebuje dostępu do pamięci wewnętrznej telefonu lub karty SD. Wcześniej wykonaj kopię zapasową ważnych plików.",
            "DrataVio Plus needs access to your phone’s internal storage or SD card. Back up important files in advance.");
      case "first":
        return pick(index,
            "Я ознакомился с регламентом DrataVio Plus и принимаю его условия.",
            "Я ознайомився з правилами користування DrataVio Plus і приймаю їх.",
            "Zapoznałem się z regulaminem DrataVio Plus i akceptuję jego warunki.",
            "I have read and accept the DrataVio Plus Terms of Use.");
      case "link":
        return pick(index, "регламентом", "правилами користування", "regulaminem", "Terms of Use");
      // "short" is a truncated lead-in ending in an ellipsis, and "full" below is the complete
      // statement. The two should stay consistent in meaning.
      case "short":
        return pick(index, "Я осознаю риск и разрешаю доступ…", "Я усвідомлюю ризик і дозволяю доступ…",
            "Rozumiem ryzyko i zezwalam na dostęp…", "I understand the risk and grant access…");
      case "full":
        return pick(index,
            "Я осознаю риск удаления или повреждения файлов и добровольно разрешаю доступ к памяти телефона или SD-карте для работы приложения DrataVio Plus.",
            "Я усвідомлюю ризик втрати або пошкодження файлів і добровільно дозволяю доступ до пам’яті телефона або SD-картки для роботи застосунку DrataVio Plus.",
            "Rozumiem ryzyko utraty lub uszkodzenia plików i dobrowolnie zezwalam na dostęp do pamięci telefonu lub karty SD, aby aplikacja DrataVio Plus mogła działać.",
            "I understand the risk of file loss or corruption and voluntarily grant access to my phone’s storage or SD card for DrataVio Plus to work.");
      case "continue":
        return pick(index, "Продолжить", "Продовжити", "Kontynuuj", "Continue");
      case "privacy":
        return pick(index,
            "Для выдачи кода доступа мы обработаем номер запроса, адрес e-mail, сведения об устройстве и версии приложения. Подробнее — в Политике конфиденциальности.",
            "Для видачі коду доступу ми обробимо номер запиту, адресу e-mail, відомості про пристрій і версію застосунку. Докладніше — у Політиці конфіденційності.",
            "Aby wydać kod dostępu, przetworzymy numer zgłoszenia, adres e-mail oraz informacje o urządzeniu i wersji aplikacji. Więcej — w Polityce prywatności.",
            "To issue the access code, we will process the request number, your email address, and information about your device and app version. More details are in the Privacy Policy.");
      case "expand":
        return pick(index, "Развернуть", "Розгорнути", "Rozwiń", "Expand");
      case "collapse":
        return pick(index, "Свернуть", "Згорнути", "Zwiń", "Collapse");
      case "details":
        return pick(index, "Подробнее", "Докладніше", "Więcej", "Details");
      case "regulations":
        return pick(index, "Регламент", "Регламент", "Regulamin", "Terms");
      case "reg_title":
        return pick(index,
            "Регламент и политика конфиденциальности",
            "Регламент і політика конфіденційності",
            "Regulamin i polityka prywatności",
            "Terms of Use and Privacy Policy");
      case "back":
        return pick(index, "Назад", "Назад", "Wstecz", "Back");
      case "save":
        return pick(index, "Сохранить копию", "Зберегти копію", "Zapisz kopię",
            "Save a copy");
      case "saved":
        return pick(index, "Копия сохранена", "Копію збережено", "Kopia zapisana",
            "Copy saved");
      case "save_error":
        return pick(index,
            "Не удалось сохранить копию. Выберите другое место и повторите.",
            "Не вдалося зберегти копію. Виберіть інше місце та повторіть.",
            "Nie udało się zapisać kopii. Wybierz inne miejsce i spróbuj ponownie.",
            "The copy could not be saved. Choose another location and try again.");
      case "consent_save_error":
        return pick(index,
            "Не удалось сохранить согласие. Повторите действие.",
            "Не вдалося зберегти згоду. Повторіть дію.",
            "Nie udało się zapisać zgody. Spróbuj ponownie.",
            "Your consent could not be saved. Please try again.");
      // The minimum Android version is stated only inside these sentences. The check that decides
      // when to show them is made by the caller.
      case "android_old":
        return pick(index,
            "Ваш Android устарел. DrataVio Plus работает на Android 12 и новее.",
            "Ваш Android застарів. DrataVio Plus працює на Android 12 і новіших версіях.",
            "Twój Android jest przestarzały. DrataVio Plus działa na Androidzie 12 lub nowszym.",
            "Your Android version is outdated. DrataVio Plus requires Android 12 or later.");
      case "cannot_continue":
        return pick(index,
            "Продолжить невозможно", "Продовжити неможливо", "Nie można kontynuować",
            "Unable to continue");
      case "error_details":
        return pick(index,
            "Подробности ошибки", "Подробиці помилки", "Szczegóły błędu", "Error details");
      // "fit" is the long explanation, and "fit_compact" below is a one-sentence variant asking
      // only for rotation. Both are kept so the caller can choose one by available space.
      case "fit":
        return pick(index,
            "Поверните устройство или уменьшите системный размер текста, чтобы увидеть всё согласие. Действия с файлами пока недоступны.",
            "Поверніть пристрій або зменште системний розмір тексту, щоб побачити всю згоду. Дії з файлами поки недоступні.",
            "Obróć urządzenie lub zmniejsz systemowy rozmiar tekstu, aby zobaczyć całą zgodę. Operacje na plikach są na razie niedostępne.",
            "Rotate the device or reduce the system text size to see the complete consent. File operations remain unavailable.");
      case "fit_compact":
        return pick(index,
            "Поверните устройство, чтобы подтвердить согласие.",
            "Поверніть пристрій, щоб підтвердити згоду.",
            "Obróć urządzenie, aby potwierdzić zgodę.",
            "Rotate the device to confirm your consent.");
      // Falls through here for any key not listed above, including misspellings. The key is
      // included in the message to identify the caller's mistake.
      default:
        throw new IllegalArgumentException("Unknown consent text: " + key);
    }
  }

  /**
   * Builds a four-element array on each call and indexes it. Callers must pass translations in the
   * order ru, uk, pl, en. The index must be 0–3, which get always guarantees; any other value
   * would throw ArrayIndexOutOfBoundsException.
   */
  private static String pick(int language, String ru, String uk, String pl, String en) {
    return new String[] {ru, uk, pl, en}[language];
  }
}
