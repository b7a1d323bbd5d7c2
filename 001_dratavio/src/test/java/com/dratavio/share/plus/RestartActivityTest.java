/*
 * Starts RestartActivity with no navigation process around and checks the dialog it shows. The
 * message must be the could-not-confirm-restart text that ShareText.pick chooses from Russian,
 * Ukrainian, Polish and English variants.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// The manifest's UiApplication is not needed here, so a plain Application runs the test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestartActivityTest {
    @Test public void withoutTheNavigationProcessItOnlyOffersTheWayBack() {
        Activity screen = Robolectric.buildActivity(RestartActivity.class).setup().get();
        // The activity shows the problem as an AlertDialog during setup, so that dialog is already
        // the latest one.
        AlertDialog problem = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Comparing against ShareText.pick keeps the test valid whichever variant the test
        // configuration selects.
        assertEquals(ShareText.pick(screen,
                "Не удалось подтвердить перезапуск. Повторите импорт из навигации.",
                "Не вдалося підтвердити перезапуск. Повторіть імпорт із навігації.",
                "Nie udało się potwierdzić ponownego uruchomienia. Powtórz import z aplikacji do nawigacji.",
                "Could not confirm the restart. Retry the import from the navigation app."),
                shadowOf(problem).getMessage().toString());
    }
}
