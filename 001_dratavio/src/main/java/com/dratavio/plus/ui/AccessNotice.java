/*
 * Turns a failure into text for the user. error walks down the cause chain looking for an
 * "expired" code that carries no other message. If it finds one, it returns an expiry notice in
 * the activity's language; otherwise it returns the caller's fallback. activated hands off to
 * ActivationSuccessNotice.
 */
package com.dratavio.plus.ui;

import android.app.Activity;

import com.dratavio.share.plus.ActivationSuccessNotice;

import java.lang.reflect.Field;

public final class AccessNotice {
    private AccessNotice() {}

    /**
     * Exact matches of "ru", "uk" and "pl" pick those texts; any other value, null included, falls
     * through to English.
     */
    private static String words(Activity activity, String ru, String uk, String pl, String en) {
        String lang = ConsentTexts.language(activity);
        return "ru".equals(lang) ? ru : "uk".equals(lang) ? uk : "pl".equals(lang) ? pl : en;
    }

    public static String error(Activity activity, Throwable error, String fallback) {
        // Looks at most eight levels down the cause chain.
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            String code = "";
            try {
                // getDeclaredField only sees fields of the cause's own class, not inherited ones;
                // any reflection failure leaves code empty, so that level simply never matches.
                Field field = cause.getClass().getDeclaredField("code");
                field.setAccessible(true);
                code = String.valueOf(field.get(cause));
            } catch (Exception ignored) {}
            String message = cause.getMessage();
            // Counts only when the message is null, blank, or just "expired" in any case after
            // trimming; an expired code with a real message returns the fallback.
            boolean emptyExpired = "expired".equalsIgnoreCase(code) && (message == null
                    || message.trim().isEmpty() || "expired".equalsIgnoreCase(message.trim()));
            if (emptyExpired) {
                return words(activity, "Срок действия кода доступа истёк",
                        "Термін дії коду доступу минув",
                        "Kod dostępu wygasł",
                        "The access code has expired");
            }
        }
        return fallback;
    }

    public static void activated(Activity activity) {
        ActivationSuccessNotice.show(activity);
    }

}
