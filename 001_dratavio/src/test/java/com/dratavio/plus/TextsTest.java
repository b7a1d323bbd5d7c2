/*
 * Checks how Texts picks the UI language from the "settings" preferences: a change takes effect on
 * the next lookup, an unsupported choice falls back to English, and InstallFailurePolicy overrides
 * written into Texts.D reach Polish and Ukrainian.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import com.dratavio.plus.ui.InstallFailurePolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication waits for MainActivity; a plain Application hosts these tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the very next Texts call sees the new language.
     */
    private void choose(String language) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", language).commit();
    }

    @Test public void germanChosenOnTheStartScreenIsUsedAtOnce() {
        choose("de");
        assertEquals("de", Texts.language(context));
        assertEquals("Fortsetzen", Texts.t(context, "resume"));
        // Switching to Polish with no restart shows the language is read again on each lookup.
        choose("pl");
        assertEquals("Kontynuuj", Texts.t(context, "resume"));
    }

    /**
     * The device locale is French as well, so English cannot come from the device.
     */
    @Test @Config(qualifiers = "fr") public void unsupportedLanguageFallsBackToEnglish() {
        choose("fr");
        assertEquals("en", Texts.language(context));
        assertEquals("Continue", Texts.t(context, "resume"));
    }

    // UiApplication (waiting for MainActivity) installs these through InstallFailurePresentation;
    // the policy writes D in ru, pl, uk, en, de order.
    @Test public void failureOverridesReachPolishAndUkrainianEachInItsOwnLanguage() {
        // Writes the policy's texts into Texts.D before either language is chosen.
        InstallFailurePolicy.installOverrides(Texts.D);
        for (String language : new String[] {"pl", "uk"}) {
            choose(language);
            assertEquals(InstallFailurePolicy.message(InstallFailurePolicy.Reason.UNKNOWN, language),
                    Texts.t(context, "install_failed"));
            assertEquals(InstallFailurePolicy.genericHint(language), Texts.t(context, "install_failed_hint"));
        }
    }
}
