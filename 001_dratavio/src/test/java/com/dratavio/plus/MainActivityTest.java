package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.ui.TermsAcceptanceStore;
import com.dratavio.stubs.host.keystore.MemoryKeyStore;
import com.dratavio.stubs.host.storage.SharedStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** MainActivity as the app starts it, with the real UiApplication, on the stood-in host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void host() throws Exception {
        MemoryKeyStore.install();
        SharedStorage.install(64L << 30);
        // The user has agreed to the terms and allows installs from this app and overlays.
        TermsAcceptanceStore.accept(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void startShowsTheStartButtonAndUiControllerAttaches() {
        MainActivity activity = start();
        assertEquals(Screen.START, activity.navigation.current());
        View content = activity.findViewById(android.R.id.content);
        Button start = button(content, HomeChoice.startLabel(activity, activity.t("resume")));
        assertNotNull(start);
        assertTrue(start.isShown());
        // UiController found every member it reaches by name: no failure notice.
        assertNull(content.findViewWithTag("dratavio.ui.failure"));
    }

    @Test public void missingStoragePermissionShowsThePermissionScreen() {
        SharedStorage.grant(false);
        MainActivity activity = start();
        button(activity.body, HomeChoice.startLabel(activity, activity.t("resume"))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Screen.PERMISSION, activity.navigation.current());
        assertNotNull(button(activity.body, activity.t("give_permission")));
    }
}
