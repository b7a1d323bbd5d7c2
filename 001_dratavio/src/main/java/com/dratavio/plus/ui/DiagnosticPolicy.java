/*
 * Pure static helpers that turn raw diagnostic codes into a validated code and a Russian user
 * message, clean and cap free text, format byte counts as GiB with one decimal, and decide whether
 * a repeat report is due. reason relies on code, so an unknown or malformed code still yields a
 * generic message with the normalised code in parentheses.
 */
package com.dratavio.plus.ui;

import java.util.Locale;

/** Pure helpers for diagnostic codes, user-facing reasons, bounded text and size formatting. */
public final class DiagnosticPolicy {
    /**
     * Ten minutes in milliseconds (600000), the minimum spacing that due requires between reports.
     */
    public static final long DEDUPE_MS = 10L * 60L * 1000L;

    private DiagnosticPolicy() { }

    public static String code(String raw) {
        // Accepts a lowercase letter followed by at most 39 lowercase letters, digits or
        // underscores, so codes are at most 40 characters long; null or anything else, such as
        // "No_Space" or "9x", becomes client_error.
        return raw == null || !raw.matches("[a-z][a-z0-9_]{0,39}") ? "client_error" : raw;
    }

    /**
     * Cases are matched after normalisation, so a malformed input falls to the default branch and
     * shows client_error in parentheses.
     */
    public static String reason(String rawCode) {
        String code = code(rawCode);
        switch (code) {
            case "no_space":
            case "space_required":
                return "Недостаточно свободной памяти";
            case "no_write_access":
                return "Нет доступа к записи в выбранную папку";
            case "permission_required":
                return "Не выдан доступ ко всем файлам";
            case "missing_igo":
                return "Не найдена папка с content";
            case "android_old":
                return "Версия Android ниже 12";
            case "download_failed":
            case "download_lost":
                return "Не удалось скачать файлы";
            case "sha_mismatch":
                return "Не совпала контрольная сумма SHA-256";
            case "download_size_mismatch":
            case "archive_size_mismatch":
                return "Не совпал размер архива";
            case "bad_archive":
                return "Неверная структура архива";
            case "extract_failed":
                return "Не удалось распаковать или переместить файлы";
            case "install_failed":
                return "Android не установил приложение";
            case "apk_verification_failed":
                return "Пакет приложения не прошёл проверку или подготовку";
            case "roadblocks_locked":
                return "Не удалось удалить служебный ROADBLOCKS.sav; возможно, приложение открыто";
            case "storage_unavailable":
                return "Выбранный носитель недоступен или извлечён";
            case "cleanup_failed":
                return "Не удалось убрать временные файлы; установленное состояние сохранено";
            case "state_write":
                return "Не удалось сохранить состояние операции";
            case "bad_metadata":
                return "Получены неверные сведения о файлах";
            case "bad_session":
                return "Не удалось проверить сессию доступа";
            case "bad_stage":
                return "Не удалось подтвердить этап работы";
            case "forbidden_path":
            case "unsafe_path":
                return "Отклонён небезопасный путь в архиве";
            default:
                return "Не удалось завершить операцию с файлами (" + code(rawCode) + ")";
        }
    }

    /** Replaces control characters, trims, and cuts to at most max chars without splitting a surrogate pair. */
    public static String bounded(String raw, int max) {
        if (raw == null) return "";
        // Each control character, including newlines and tabs, becomes a space before trimming, so
        // multi-line text collapses onto one line.
        String clean = raw.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (clean.length() <= max) return clean;
        int cut = max;
        // If the last kept char is the high half of a surrogate pair, the cut moves back by one,
        // so the result can be max-1 chars long.
        if (Character.isHighSurrogate(clean.charAt(cut - 1))) cut--;
        return clean.substring(0, cut);
    }

    public static String gib(long bytes, boolean ceiling) {
        // Negative input counts as zero; the divisor is 2^30, so 1,073,741,824 bytes gives exactly
        // 1.0.
        double gb = Math.max(0, bytes) / 1_073_741_824.0d;
        // Rounds to one decimal in the requested direction: 1.53 GiB gives 1.6 with ceiling and
        // 1.5 without it.
        double rounded = ceiling ? Math.ceil(gb * 10.0d) / 10.0d : Math.floor(gb * 10.0d) / 10.0d;
        // The Russian locale writes a comma as the decimal separator, so 1.6 is formatted as
        // "1,6".
        return String.format(Locale.forLanguageTag("ru"), "%.1f", rounded);
    }

    public static boolean due(long lastMs, long nowMs) {
        // A report is due when there is no earlier time, when the clock went backwards, or when at
        // least ten minutes have passed; with lastMs 1000, nowMs 600999 is not yet due, but 601000
        // is.
        return lastMs <= 0 || nowMs < lastMs || nowMs - lastMs >= DEDUPE_MS;
    }
}
