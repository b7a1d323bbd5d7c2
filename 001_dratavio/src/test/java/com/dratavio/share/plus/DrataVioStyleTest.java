/*
 * Covers two share screens. The first is the dialog Compatibility.require shows when no compatible
 * navigation app is installed. The second is the overlay permission page, whose tagged version
 * label and × close button are found by walking the view tree.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.dratavio.plus.ui.TermsAcceptanceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// The manifest's UiApplication waits for MainActivity; a plain Application hosts these tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrataVioStyleTest {
    @Test public void shareUnavailableDialogIsShownOverTheScreen() {
        // A bare Activity is enough as the host. No navigation package is installed in this test,
        // so require returns false.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The navigation app is not installed, so require explains why in a dialog.
        assertFalse(Compatibility.require(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void overlayPageCloseCancels() {
        // Records terms acceptance before the overlay activity is created.
        TermsAcceptanceStore.accept(RuntimeEnvironment.getApplication());
        OverlayPermissionActivity activity = Robolectric.buildActivity(OverlayPermissionActivity.class).setup().get();
        // The label is found by its view tag, not by an id.
        TextView version = activity.getWindow().getDecorView().findViewWithTag("dratavio.share.version");
        assertEquals("6.40", version.getText().toString());
        Button close = findClose(activity.getWindow().getDecorView());
        // Closing must finish the activity with RESULT_CANCELED, so a caller that started it for a
        // result sees a cancel.
        close.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }

    private static Button findClose(View view) {
        // Matches a Button labelled exactly ×, using contentEquals on the CharSequence. The
        // depth-first search returns the first match, or null when there is none.
        if (view instanceof Button && "×".contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findClose(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
