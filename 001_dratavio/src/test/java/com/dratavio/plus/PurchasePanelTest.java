package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.ui.PurchaseTexts;
import com.dratavio.plus.ui.ServiceAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The purchase panel on START and CODE, against the stand-in shop bridge and install API. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PurchasePanelTest extends RunningApp {
    private static String words(MainActivity a, String key) {
        return PurchaseTexts.get(Texts.language(a), key);
    }

    @Test public void codeScreenReservesANumberNotifiesTheSellerAndOpensCheckout() throws Exception {
        startServers();
        MainActivity activity = start();
        tapStart(activity);
        waitFor(() -> {
            acceptConsent(activity);
            acceptPrivacy();
            // CodeScreen shows the reserved number in the first heading.
            TextView heading = activity.body.findViewWithTag("dlx.code.t1");
            return heading != null && heading.getText().toString().matches(".*№\\D?\\d+");
        });
        assertEquals(Screen.CODE, activity.navigation.current());

        click(button(activity.body, words(activity, "request_code")));
        // The stand-in seller takes the notification but sends no mail: the panel says so.
        waitFor(() -> shows(activity.body, words(activity, "notification_failed")));

        click(button(activity.body, words(activity, "buy")));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals("shop.example", checkout.getData().getHost());
    }

    @Test public void alreadyHavingACodeLeavesOnlyTheCodeEntry() throws Exception {
        startServers();
        MainActivity activity = start();
        click(button(activity.body, words(activity, "code_ready")));
        waitFor(() -> activity.navigation.current() == Screen.CODE && shows(activity.body, words(activity, "code_only_hint")));
        // No request number is reserved for a user who only enters a code.
        Thread.sleep(500);
        idle();
        assertFalse(((TextView) activity.body.findViewWithTag("dlx.code.t1")).getText().toString().contains("№"));
    }

    @Test public void switchedOffDownloadsShowTheUnavailableDialogAndLeaveStartUsable() throws Exception {
        startServers();
        servers.downloadsEnabled(false);
        MainActivity activity = start();
        tapStart(activity);
        waitFor(() -> dialog() != null);
        assertTrue(shows(dialog().getWindow().getDecorView(), ServiceAvailability.message(Texts.language(activity), false)));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The user is back on START, whose start button works once downloads are on again.
        assertEquals(Screen.START, activity.navigation.current());
        servers.downloadsEnabled(true);
        tapStart(activity);
        waitFor(() -> activity.navigation.current() == Screen.CODE);
    }
}
