/*
 * Checks that RegulationsActivity renders its page in the language stored in the settings
 * preferences. It checks this at creation and again after a change made while paused. The language
 * is written before setup, so the first load already uses it. The page HTML is taken from the
 * shadow of the WebView found in the decor tree.
 */
package com.dratavio.plus.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The manifest's UiApplication waits for MainActivity; a plain Application hosts these tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegulationsActivityTest {
    @Test public void showsTheRegulationsOfTheChosenLanguage() {
        ActivityController<RegulationsActivity> controller = Robolectric.buildActivity(RegulationsActivity.class);
        // controller.get returns the activity before onCreate runs, so the preference is in place
        // for the first load.
        language(controller.get(), "pl");
        RegulationsActivity activity = controller.setup().get();
        String page = shadowOf(web(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Regulamin DrataVio Plus") && page.contains("href=\"dratavio:save\""));
        // A language changed behind the screen is shown when it comes back.
        controller.pause();
        // Written while paused, so only onResume can pick it up.
        language(activity, "uk");
        controller.resume();
        // The last loaded data must reflect the resume; an unchanged page would still hold the
        // Polish text.
        page = shadowOf(web(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Версія 0.9.1"));
    }

    private static void language(Context context, String language) {
        // commit writes synchronously, so the value is readable as soon as this returns.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", language).commit();
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     */
    private static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
