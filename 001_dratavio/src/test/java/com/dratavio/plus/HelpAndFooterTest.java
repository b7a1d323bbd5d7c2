/*
 * Drives the running app through its header and footer, using the start, click, button and dialog
 * helpers from RunningApp. The first test opens the help dialog, taps the contact entry and
 * expects a VIEW intent to the t.me host. It then taps the regulations link and expects
 * RegulationsActivity to start. The second test holds the logo for two seconds and expects the
 * clear-data dialog. It dismisses that dialog, taps the footer logo and checks that the history
 * heading is shown.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.plus.ui.PurchaseTexts;
import com.dratavio.plus.ui.RegulationsActivity;
import com.dratavio.share.plus.LogoReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The header and footer of the running app: help contacts, the regulations link and both logos. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFooterTest extends RunningApp {
    @Test public void helpListsContactsAndTheRegulationsLinkOpensRegulations() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // The label is "?" and two spaces followed by the help text in the activity's current
        // language, so the lookup follows the language setting.
        click(button(decor, "?  " + PurchaseTexts.get(Texts.language(activity), "help")));
        click(button(dialog().getWindow().getDecorView(), "Telegram\nSupportChannel"));
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // regulations start.
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("t.me", contact.getData().getHost());

        click(decor.findViewWithTag("dratavio.regulations.link"));
        assertEquals(RegulationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void holdingTheLogoAsksToClearDataAndTheFooterLogoOpensTheHistory() {
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        View logo = logo(decor);
        long down = SystemClock.uptimeMillis();
        // Both events share one downTime. The up event's eventTime is 2000 ms later, so the press
        // lasts two seconds by event time without moving the clock.
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down + 2_000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView(), "Clear DrataVio Plus data?"));
        // The dialog is dismissed and the looper idled so that the latest dialog read below is the
        // history one.
        dialog().dismiss();
        idle();

        click(historyLogo(decor));
        View heading = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("dratavio.history.heading");
        assertTrue(heading.isShown());
    }

    private static View logo(View view) {
        // Only a LogoView that is shown counts, so hidden instances are skipped.
        if (view instanceof LogoReset.LogoView && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = logo(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View historyLogo(View view) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // With this flag, views match when their content description contains the text, ignoring
        // case. get(0) throws if none matches.
        view.findViewsWithText(found, "Activation history", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
