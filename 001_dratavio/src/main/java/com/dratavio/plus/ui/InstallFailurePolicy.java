/*
 * Turns the diagnostics of a failed app installation into a Reason, and then into user-facing text
 * in one of five languages. classify looks at a terminal install result, matching the lowercased
 * error code and message first and the installer status number second. message looks up the
 * Reason's text by language index and, for most reasons, adds a stopped notice and a support hint.
 * The text tables are filled once in the static initializer and only read afterwards.
 * installOverrides writes the generic failure text and hint into an outside string dictionary
 * keyed by name.
 */
package com.dratavio.plus.ui;

import android.content.pm.PackageInstaller;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps installation failure diagnostics to localized user text.
 */
public final class InstallFailurePolicy {

    /**
     * Every constant except NONE has one text per language in TEXT; NONE means no failure message
     * applies, and message treats it as UNKNOWN.
     */
    public enum Reason {
        NONE,
        CERTIFICATE_UNAVAILABLE,
        FILE_MISMATCH,
        CERTIFICATE_MISMATCH,
        PACKAGE_MISMATCH,
        PREPARATION,
        CANCELLED,
        BLOCKED,
        STORAGE,
        INCOMPATIBLE,
        CONFLICT,
        UNKNOWN
    }

    /**
     * A language's position in this array is the index used by every text array: STOPPED, SUPPORT
     * and each TEXT entry must list their strings in this same ru, pl, uk, en, de order, so adding
     * a language means extending all of them and the put signature.
     */
    private static final String[] LANGUAGES = {"ru", "pl", "uk", "en", "de"};
    /**
     * Holds an entry for every Reason except NONE, which is why message redirects NONE before the
     * lookup.
     */
    private static final Map<Reason, String[]> TEXT = new EnumMap<>(Reason.class);
    /**
     * message adds this after most reasons' text, followed by a space and the SUPPORT line in the
     * same language.
     */
    private static final String[] STOPPED = {
            "Установка остановлена.",
            "Instalacja została zatrzymana.",
            "Встановлення зупинено.",
            "Installation has stopped.",
            "Die Installation wurde gestoppt."};
    /**
     * Used both as the tail of message and, alone, by genericHint.
     */
    private static final String[] SUPPORT = {
            "Нажмите „Помощь“, чтобы связаться с продавцом, и передайте ему сведения из „Подробности ошибки“.",
            "Naciśnij „Pomoc”, aby skontaktować się ze sprzedawcą, i przekaż mu informacje z sekcji „Szczegóły błędu”.",
            "Натисніть „Допомога“, щоб зв’язатися з продавцем, і передайте йому відомості з „Подробиці помилки“.",
            "Tap “Help” to contact the seller and share the information from “Error details”.",
            "Tippen Sie auf „Hilfe“, um den Verkäufer zu kontaktieren, und übermitteln Sie ihm die Angaben aus „Fehlerdetails“."};

    static {
        // The CANCELLED and STORAGE texts end with their own retry instructions, so message
        // returns them without the stopped notice and support suffix.
        put(Reason.CANCELLED,
                "Установка отменена.\n\nДля новой попытки нажмите «Повторить» и подтвердите установку в окне Android.",
                "Instalacja została anulowana.\n\nAby spróbować ponownie, naciśnij „Ponów” i potwierdź instalację w oknie Androida.",
                "Встановлення скасовано.\n\nДля нової спроби натисніть «Повторити» й підтвердьте встановлення у вікні Android.",
                "Installation was cancelled.\n\nTo try again, tap “Retry” and confirm the installation in Android's window.",
                "Die Installation wurde abgebrochen.\n\nTippen Sie für einen neuen Versuch auf „Wiederholen“ und bestätigen Sie die Installation im Android-Fenster.");
        put(Reason.STORAGE,
                "Для установки не хватает свободной памяти.\n\nОсвободите место на устройстве и нажмите «Повторить».",
                "Brakuje wolnego miejsca na instalację.\n\nZwolnij miejsce na urządzeniu i naciśnij „Ponów”.",
                "Для встановлення бракує вільної пам’яті.\n\nЗвільніть місце на пристрої й натисніть «Повторити».",
                "There is not enough free storage for installation.\n\nFree up space on the device and tap “Retry”.",
                "Für die Installation ist nicht genug Speicherplatz vorhanden.\n\nGeben Sie auf dem Gerät Speicherplatz frei und tippen Sie auf „Wiederholen“.");
        put(Reason.BLOCKED,
                "Android заблокировал установку приложения.",
                "Android zablokował instalację aplikacji.",
                "Android заблокував встановлення застосунку.",
                "Android blocked the app installation.",
                "Android hat die Installation der App blockiert.");
        put(Reason.INCOMPATIBLE,
                "Android сообщил, что приложение несовместимо с устройством.",
                "Android zgłosił, że aplikacja jest niezgodna z urządzeniem.",
                "Android повідомив, що застосунок несумісний із пристроєм.",
                "Android reported that the app is incompatible with this device.",
                "Android meldet, dass die App mit diesem Gerät nicht kompatibel ist.");
        put(Reason.CONFLICT,
                "Android сообщил о конфликте с уже установленным приложением.",
                "Android zgłosił konflikt z już zainstalowaną aplikacją.",
                "Android повідомив про конфлікт з уже встановленим застосунком.",
                "Android reported a conflict with an app already installed.",
                "Android meldet einen Konflikt mit einer bereits installierten App.");
        put(Reason.PREPARATION,
                "Не удалось подготовить установочный файл.",
                "Nie udało się przygotować pliku instalacyjnego.",
                "Не вдалося підготувати інсталяційний файл.",
                "The installation file could not be prepared.",
                "Die Installationsdatei konnte nicht vorbereitet werden.");
        put(Reason.CERTIFICATE_UNAVAILABLE,
                "Не удалось проверить подпись установочного файла.",
                "Nie udało się zweryfikować podpisu pliku instalacyjnego.",
                "Не вдалося перевірити підпис інсталяційного файлу.",
                "The installation file's signature could not be verified.",
                "Die Signatur der Installationsdatei konnte nicht geprüft werden.");
        put(Reason.FILE_MISMATCH,
                "Проверка целостности установочного файла не пройдена.",
                "Plik instalacyjny nie przeszedł kontroli integralności.",
                "Перевірку цілісності інсталяційного файлу не пройдено.",
                "The installation file failed the integrity check.",
                "Die Integritätsprüfung der Installationsdatei ist fehlgeschlagen.");
        put(Reason.CERTIFICATE_MISMATCH,
                "Подпись установочного файла не совпадает с данными комплекта.",
                "Podpis pliku instalacyjnego nie zgadza się z danymi zestawu.",
                "Підпис інсталяційного файлу не збігається з даними комплекту.",
                "The installation file's signature does not match the kit's information.",
                "Die Signatur der Installationsdatei stimmt nicht mit den Angaben des Pakets überein.");
        put(Reason.PACKAGE_MISMATCH,
                "Приложение или его версия не совпадает с данными комплекта.",
                "Aplikacja lub jej wersja nie zgadza się z danymi zestawu.",
                "Застосунок або його версія не збігається з даними комплекту.",
                "The app or its version does not match the kit's information.",
                "Die App oder ihre Version stimmt nicht mit den Angaben des Pakets überein.");
        put(Reason.UNKNOWN,
                "Установку приложения не удалось завершить.",
                "Nie udało się ukończyć instalacji aplikacji.",
                "Не вдалося завершити встановлення застосунку.",
                "The app installation could not be completed.",
                "Die Installation der App konnte nicht abgeschlossen werden.");
    }

    private InstallFailurePolicy() {}

    /**
     * The checks run in a fixed order and the first match wins: code and message matches come
     * before the installer status, so a result with code "signer_mismatch" and status 5 is
     * reported as CERTIFICATE_MISMATCH, not CONFLICT.
     */
    public static Reason classify(boolean terminal, String status, String phase,
            boolean userCancelled, String code, String message, int packageInstallerStatus,
            String installerMessage) {
        // Only a terminal result that the user did not cancel, with status exactly "FAILED" in
        // phase INSTALLATION or BLOCKED, is classified. Anything else, including a user
        // cancellation, yields NONE; these comparisons are case-sensitive, so "failed" also gives
        // NONE.
        if (!terminal || userCancelled || !"FAILED".equals(status)
                || !("INSTALLATION".equals(phase) || "BLOCKED".equals(phase))) return Reason.NONE;
        // Both values are lowercased, so the code checks ignore case: "BAD_SHA256" matches
        // "bad_sha256". The message checks are substring matches, so extra text around the phrase
        // still matches.
        String c = lower(code), m = lower(message);
        if (m.contains("apk sha-256 mismatch") || c.equals("bad_sha256") || c.equals("sha256_mismatch"))
            return Reason.FILE_MISMATCH;
        if (m.contains("signing certificate differs from manifest") || c.equals("signer_mismatch")
                || c.equals("certificate_mismatch")) return Reason.CERTIFICATE_MISMATCH;
        if (m.contains("package name or versioncode differs from manifest")
                || c.equals("install_result_package_mismatch") || c.equals("package_mismatch"))
            return Reason.PACKAGE_MISMATCH;
        if (m.contains("exactly one current signing certificate") || c.equals("apk_certificate_unavailable"))
            return Reason.CERTIFICATE_UNAVAILABLE;
        if (c.equals("apk_preparation_failed")) return Reason.PREPARATION;
        // PackageInstaller STATUS_FAILURE_* values
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_ABORTED) return Reason.CANCELLED;
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_BLOCKED) return Reason.BLOCKED;
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_STORAGE) return Reason.STORAGE;
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) return Reason.INCOMPATIBLE;
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_CONFLICT) return Reason.CONFLICT;
        if (packageInstallerStatus == PackageInstaller.STATUS_FAILURE_INVALID) return Reason.PREPARATION;
        // Any status value not tested above, reached when no code or message matched, ends as
        // UNKNOWN.
        return Reason.UNKNOWN;
    }

    /**
     * Example: message(Reason.BLOCKED, "fr") gets index 3 and returns "Android blocked the app
     * installation.", a blank line, "Installation has stopped." and the English help sentence.
     */
    public static String message(Reason reason, String language) {
        // null and NONE have no TEXT entry; without this redirect the lookup would return null and
        // the array access would throw.
        if (reason == null || reason == Reason.NONE) reason = Reason.UNKNOWN;
        int i = index(language);
        String out = TEXT.get(reason)[i];
        if (reason == Reason.CANCELLED || reason == Reason.STORAGE) return out;
        return out + "\n\n" + STOPPED[i] + " " + SUPPORT[i];
    }

    /**
     * Returns only the help sentence, with no reason text; installOverrides uses it for the hint
     * entry.
     */
    public static String genericHint(String language) { return SUPPORT[index(language)]; }

    /** Replaces the install_failed and install_failed_hint entries with the pinned text; other entries stay. */
    public static void installOverrides(Map<String, String[]> target) {
        // A null map, or one missing either key, throws IllegalStateException before anything is
        // written, so the target is left unchanged on failure.
        if (target == null || !target.containsKey("install_failed") || !target.containsKey("install_failed_hint")) {
            throw new IllegalStateException("Pinned failure text dictionary is unavailable");
        }
        // Both arrays follow LANGUAGES order. Each language's failed entry is the UNKNOWN text
        // with the stopped notice and help sentence added.
        String[] failed = new String[LANGUAGES.length], hint = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            failed[i] = message(Reason.UNKNOWN, LANGUAGES[i]);
            hint[i] = genericHint(LANGUAGES[i]);
        }
        // New arrays replace the stored ones rather than being written into them.
        target.put("install_failed", failed);
        target.put("install_failed_hint", hint);
    }

    /**
     * The argument order must match LANGUAGES, because the array is indexed by index().
     */
    private static void put(Reason reason, String ru, String pl, String uk, String en, String de) {
        TEXT.put(reason, new String[]{ru, pl, uk, en, de});
    }

    // Unknown languages fall back to English.
    private static int index(String language) {
        // Matching is exact and case-sensitive: "EN", "ru-RU" or null all miss and get index 3,
        // the English position.
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i].equals(language)) return i;
        return 3;
    }

    private static String lower(String value) {
        // Locale.ROOT keeps lowercasing independent of the device locale, so a Turkish locale
        // cannot change how "I" is lowered. null becomes "", so the contains and equals calls in
        // classify never see null.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
