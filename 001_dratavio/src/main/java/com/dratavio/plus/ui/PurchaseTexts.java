/*
 * Supplies the user-facing strings of the purchase and access-code flow in one of several
 * languages. A caller passes a language tag and a key. get normalizes the tag through
 * PurchasePolicy, maps it to a column of the static TEXT table, then scans the rows for the key
 * and returns that row's cell. The table is private and never written after class initialization,
 * so calls share no changing state and need no particular order. An unknown key raises an
 * exception instead of returning placeholder text.
 */
package com.dratavio.plus.ui;

/**
 * Holds no instances, so all access goes through the static get method. Because the class is
 * final, a subclass cannot change how the lookup works.
 */
public final class PurchaseTexts {
    /**
     * Each row is one entry: index 0 is the lookup key, and indices 1 through 5 hold the same text
     * in Russian, Ukrainian, Polish, English and German, in that order. Every row must keep all
     * six cells, because get reads a fixed column with no length check, and a short row would
     * throw ArrayIndexOutOfBoundsException. If a key were repeated, only its first row would ever
     * be returned. The request_number entry contains a %d placeholder, so its result is a format
     * pattern that still needs an integer before display.
     */
    private static final String[][] TEXT = {
            {"business_hours", "Рабочее время с 9 до 18", "Робочий час з 9 до 18", "Godziny pracy 9–18", "Working hours: 9 am–6 pm", "Geschäftszeiten: 9–18 Uhr"},
            {"retry_reserve", "Проверить снова", "Перевірити знову", "Sprawdź ponownie", "Check again", "Erneut prüfen"},
            {"request_accepted", "Запрос передан", "Запит передано", "Zgłoszenie przekazane", "Request submitted", "Anfrage übermittelt"},
            {"notifying", "Отправка запроса продавцу…", "Надсилання запиту продавцю…", "Wysyłanie zgłoszenia do sprzedawcy…", "Submitting your request to the seller…", "Anfrage wird an den Verkäufer gesendet…"},
            {"bridge_problem", "Не удалось получить номер. Проверьте интернет и повторите. Если ошибка остаётся — нажмите «Помощь».", "Не вдалося отримати номер. Перевірте інтернет і повторіть. Якщо помилка залишається — натисніть «Допомога».", "Nie udało się uzyskać numeru. Sprawdź internet i spróbuj ponownie. Jeśli błąd się powtarza, wybierz „Pomoc”.", "Could not obtain a number. Check your internet and try again. If the error persists, tap Help.", "Die Nummer konnte nicht abgerufen werden. Prüfen Sie die Internetverbindung und versuchen Sie es erneut. Bei weiteren Fehlern tippen Sie auf Hilfe."},
            {"notification_unknown", "Статус отправки пока не подтверждён. Номер сохранён. Уточнить можно через «Помощь».", "Статус надсилання поки не підтверджено. Номер збережено. Уточнити можна через «Допомога».", "Status wysyłki nie został potwierdzony. Numer zapisano. Skorzystaj z opcji „Pomoc”.", "Sending status is not confirmed yet. Your number is saved. Use Help to check with the seller.", "Der Versandstatus ist noch nicht bestätigt. Ihre Nummer ist gespeichert. Wenden Sie sich über Hilfe an den Verkäufer."},
            {"notification_failed", "Не удалось отправить запрос. Можно повторить запрос или нажать «Помощь».", "Не вдалося надіслати запит. Можна повторити запит або натиснути «Допомога».", "Nie udało się wysłać zgłoszenia. Ponów je lub wybierz „Pomoc”.", "The request could not be sent. Retry it or tap Help.", "Die Anfrage konnte nicht gesendet werden. Wiederholen Sie sie oder tippen Sie auf Hilfe."},
            {"notification_accepted", "Введите код доступа", "Введіть код доступу", "Wpisz kod dostępu", "Enter the access code", "Geben Sie den Einmalcode ein"},
            {"enter_code", "Введите код доступа", "Введіть код доступу", "Wpisz kod dostępu", "Enter the access code", "Geben Sie den Einmalcode ein"},
            {"request_code", "Запросить код доступа", "Запросити код доступу", "Poproś o kod dostępu", "Request an access code", "Aktivierungscode anfordern"},
            {"confirm_request", "Вы хотите запросить код доступа для работы приложения DrataVio Plus?", "Ви хочете запросити код доступу для роботи застосунку DrataVio Plus?", "Czy chcesz poprosić o kod dostępu do działania aplikacji DrataVio Plus?", "Do you want to request an access code for operating the DrataVio Plus app?", "Möchten Sie einen Aktivierungscode für die App anfordern?"},
            {"yes", "Да", "Так", "Tak", "Yes", "Ja"},
            {"no", "Нет", "Ні", "Nie", "No", "Nein"},
            {"request_ready", "Запрос продавцу будет отправлен только после вашего подтверждения.", "Запит продавцю буде надіслано лише після вашого підтвердження.", "Zgłoszenie do sprzedawcy zostanie wysłane dopiero po Twoim potwierdzeniu.", "Your request to the seller is sent only after you confirm it.", "Ihre Anfrage an den Verkäufer wird erst nach Ihrer Bestätigung gesendet."},
            {"need_code", "Мне нужен код доступа", "Мені потрібен код доступу", "Potrzebuję kodu dostępu", "I need an access code", "Ich brauche einen Code"},
            {"retry_request", "Повторить запрос", "Повторити запит", "Ponów zgłoszenie", "Retry request", "Anfrage erneut senden"},
            {"partial_request", "Не удалось восстановить номер запроса. Свяжитесь с продавцом.", "Не вдалося відновити номер запиту. Зв’яжіться з продавцем.", "Nie udało się odzyskać numeru zgłoszenia. Skontaktuj się ze sprzedawcą.", "The request number could not be recovered. Contact the seller.", "Die Anfragenummer konnte nicht wiederhergestellt werden. Kontaktieren Sie den Verkäufer."},
            {"reopen", "Вернуться к оплате", "Повернутися до оплати", "Wróć do płatności", "Return to payment", "Zur Zahlung zurück"},
            {"payment_help", "Если уже оплатили, не оплачивайте повторно. За помощью обратитесь к продавцу.", "Якщо вже оплатили, не сплачуйте повторно. По допомогу зверніться до продавця.", "Jeśli płatność została już dokonana, nie płać ponownie. Poproś sprzedawcę o pomoc.", "If you have already paid, do not pay again. Contact the seller for help.", "Wenn Sie bereits bezahlt haben, zahlen Sie nicht erneut. Wenden Sie sich an den Verkäufer."},
            {"code_only_hint", "Введите уже полученный код доступа. Для этого не нужно покупать новый.", "Введіть уже отриманий код доступу. Для цього не потрібно купувати новий.", "Wpisz kod dostępu, który już masz. Nie musisz kupować nowego.", "Enter the access code you already received. You do not need to buy a new one.", "Geben Sie den bereits erhaltenen Code ein. Sie müssen keinen neuen kaufen."},
            {"buy", "Купить код доступа", "Купити код доступу", "Kup kod dostępu", "Buy access code", "Aktivierungscode kaufen"},
            {"create", "Создать номер запроса", "Створити номер запиту", "Utwórz numer zgłoszenia", "Create a request number", "Anfragenummer erstellen"},
            {"request_number", "Ваш номер запроса\n%d", "Ваш номер запиту\n%d", "Twój numer zgłoszenia\n%d", "Your request number\n%d", "Ihre Anfragenummer\n%d"},
            {"before_payment", "После оплаты код придёт на ваш e-mail. Введите его ниже.", "Після оплати код надійде на ваш e-mail. Введіть його нижче.", "Po płatności otrzymasz kod e-mailem. Wpisz go poniżej.", "After payment, your code arrives by email. Enter it below.", "Nach der Zahlung erhalten Sie den Code per E-Mail. Geben Sie ihn unten ein."},
            {"after_payment", "Если оплата завершена, проверьте электронную почту и введите код. Повторно платить не нужно.", "Якщо оплату завершено, перевірте електронну пошту та введіть код. Повторно платити не потрібно.", "Jeśli płatność została zakończona, sprawdź pocztę elektroniczną i wpisz kod. Nie płać ponownie.", "If payment is complete, check your email and enter the code. Do not pay again.", "Wenn die Zahlung abgeschlossen ist, prüfen Sie Ihre E-Mails und geben Sie den Code ein. Zahlen Sie nicht erneut."},
            {"code_ready", "У меня уже есть код доступа", "У мене вже є код доступу", "Mam już kod dostępu", "I already have an access code", "Ich habe bereits einen Aktivierungscode"},
            {"checkout_language", "Страница оплаты откроется на русском языке.", "Сторінка оплати відкриється українською мовою.", "Strona płatności otworzy się po polsku.", "The payment page will open in Polish.", "Die Zahlungsseite wird auf Polnisch geöffnet."},
            {"contacts", "Контакты", "Контакти", "Kontakt", "Contact", "Kontakt"},
            {"help", "Помощь", "Допомога", "Pomoc", "Help", "Hilfe"},
            {"browser_error", "Не удалось открыть страницу оплаты. Попробуйте ещё раз или обратитесь в поддержку.", "Не вдалося відкрити сторінку оплати. Спробуйте ще раз або зверніться до підтримки.", "Nie udało się otworzyć strony płatności. Spróbuj ponownie lub skontaktuj się z pomocą techniczną.", "The payment page could not be opened. Try again or contact support.", "Die Zahlungsseite konnte nicht geöffnet werden. Versuchen Sie es erneut oder wenden Sie sich an den Support."},
            {"storage_error", "Не удалось сохранить данные запроса. Не создавайте новый запрос. Обратитесь в поддержку.", "Не вдалося зберегти дані запиту. Не створюйте новий запит. Зверніться до підтримки.", "Nie udało się zapisać danych zgłoszenia. Nie twórz nowego zgłoszenia. Skontaktuj się z pomocą techniczną.", "The request details could not be saved. Do not create another request. Contact support.", "Die Anfragedaten konnten nicht gespeichert werden. Erstellen Sie keine neue Anfrage. Wenden Sie sich an den Support."},
            {"requesting", "Создание номера запроса…", "Створення номера запиту…", "Tworzenie numeru zgłoszenia…", "Creating a request number…", "Anfragenummer wird erstellt…"},
            {"uncertain_request", "Номер запроса не получен. Можно повторить запрос вручную или связаться с продавцом. Если код уже есть, введите его ниже.", "Номер запиту не отримано. Можна повторити запит вручну або зв’язатися з продавцем. Якщо код уже є, введіть його нижче.", "Nie otrzymano numeru zgłoszenia. Możesz ponowić zgłoszenie ręcznie lub skontaktować się ze sprzedawcą. Jeśli masz już kod, wpisz go poniżej.", "No request number was received. You can retry the request manually or contact the seller. If you already have a code, enter it below.", "Es wurde keine Anfragenummer empfangen. Sie können die Anfrage manuell erneut senden oder den Verkäufer kontaktieren. Wenn Sie bereits einen Code haben, geben Sie ihn unten ein."}
    };

    /**
     * Private so that the table is reached only through get and the class is never instantiated.
     */
    private PurchaseTexts() {
    }

    /**
     * Returns the text for key in the column chosen from the language argument. Each call walks
     * the table from the top, so the cost grows linearly with the number of rows.
     */
    public static String get(String language, String key) {
        // The raw tag goes through PurchasePolicy first, so the comparisons below see only its
        // normalized form. The exact strings it can produce are decided in that method, not here.
        String normalized = PurchasePolicy.normalizeLanguage(language);
        // Maps the normalized tag to a column: "ru" selects 1, "uk" selects 2 and "en" selects 4.
        // Every other value, including an unrecognized tag, falls through to 3, the Polish column.
        // For example, "uk" with key "yes" reads the row {"yes", "Да", "Так", ...} at index 2 and
        // returns "Так", while a tag normalized to anything else yields "Tak".
        int index = normalized.equals("ru") ? 1
                : normalized.equals("uk") ? 2 : normalized.equals("en") ? 4 : 3;
        // Scans the rows in table order; the first row whose key matches ends the search.
        for (String[] row : TEXT) {
            // Matching is case-sensitive through String.equals. A null key never equals any row
            // key, so it falls through to the exception below.
            if (row[0].equals(key)) return row[index];
        }
        // Reached only when no row carries the key. The message includes the key so the failing
        // lookup can be identified, and no fallback text is returned.
        throw new IllegalArgumentException("Unknown purchase text key: " + key);
    }
}
