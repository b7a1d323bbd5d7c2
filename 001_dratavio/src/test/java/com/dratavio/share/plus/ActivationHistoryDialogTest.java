/*
 * Drives the activation history card end to end. It writes a completed session record to shared
 * preferences, starts the home activity, opens the dialog and advances the main looper until the
 * card's text shows the session number. The recursive text helper flattens every TextView in the
 * dialog's view tree into one string that the assertions search.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavio.plus.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

// A plain Application with only PressFeedback installed keeps UiApplication's other hooks out.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivationHistoryDialogTest {
    @Test public void theCardListsACompletedActivation() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("granted");
        // Seeds the live_v061 preferences with a completed session numbered 61. commit writes
        // synchronously, so the record exists before the activity and dialog are built.
        app.getSharedPreferences("live_v061", 0).edit().putString("request_id", "0123456789abcdef01234567")
                .putInt("number", 61).putInt("session_no", 1).putBoolean("completed", true).commit();
        PressFeedback.install(app);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainHome.isHome(home));
        ActivationHistoryDialog.show(home);
        Dialog card = ShadowDialog.getLatestDialog();
        assertNotNull(card);
        String shown = "";
        // The card fills in asynchronously. The loop advances the main looper 20 ms at a time, for
        // at most 100 rounds (2 s of looper time), and stops as soon as 61 appears.
        for (int i = 0; i < 100 && !shown.contains("61"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shown = text(card.getWindow().getDecorView());
        }
        // The shown text is used as the failure message, so a failing run prints what the card
        // actually displayed.
        assertTrue(shown, shown.contains("61"));
        // The card must also contain 6.25, a string that appears nowhere in the seeded
        // preferences.
        assertTrue(shown, shown.contains("6.25"));
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Works depth-first. Each TextView, including a Button, adds its text and a newline, then
        // a ViewGroup's children are appended in order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
