/*
 * Drives MainActivity through RunningApp's helpers to check what joins the START screen and
 * activation: the overlay permission offer, the access notice, the guide button and the Share
 * entry. Each test builds the activity under Robolectric, clicks views it finds by text or tag,
 * and polls with waitFor while the app's worker threads and the servers answer. A start that the
 * overlay offer holds back must resume only once the offer page's result is handed back to
 * MainActivity. The tests that go down the purchase path call startServers first; the guide and
 * Share tests run without them.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dratavio.plus.core.ScreenFlow.Screen;
import com.dratavio.plus.ui.PurchaseTexts;
import com.dratavio.share.plus.CompatibleNavigation;
import com.dratavio.share.plus.OfflineGuideActivity;
import com.dratavio.share.plus.OverlayPermissionActivity;
import com.dratavio.share.plus.ShareActivity;
import com.dratavio.stubs.host.storage.SharedStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** What MainActivity joins on START and after activation: the overlay offer, the notice, the guide, Share. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartHooksTest extends RunningApp {
    /**
     * Both outcomes of the offer share answerTheOverlayOffer; here the user grants the permission.
     */
    @Test public void theOverlayOfferDefersStartUntilItsResult() throws Exception {
        // The user allows it in Android's settings; the offer page sees that on its return and reports back.
        answerTheOverlayOffer(true);
    }

    /**
     * Same path as the test above, but the user taps Later on the offer page.
     */
    @Test public void decliningTheOverlayOfferStillStarts() throws Exception {
        // The permission is optional: Later on the offer page goes on with the start that was held back.
        answerTheOverlayOffer(false);
    }

    private void answerTheOverlayOffer(boolean allow) throws Exception {
        startServers();
        // RunningApp.host allows overlays, so they are switched off again here to make START ask
        // for them.
        ShadowSettings.setCanDrawOverlays(false);
        // Before the window has focus, so the offer comes from the start button.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        tapStart(activity);
        // The offer is started for a result, not as a plain activity; popping it here leaves the
        // started-activity queue empty for later checks.
        ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OverlayPermissionActivity.class.getName(), offer.intent.getComponent().getClassName());
        assertEquals(17648, offer.requestCode);
        // Still being on START shows that the start was held back rather than run beside the
        // offer.
        assertEquals(Screen.START, activity.navigation.current());

        // Pausing puts MainActivity in the background, as it is while the offer page is in front.
        controller.pause();
        // The user's answer in Android's settings is in place before the offer page is built and
        // set up.
        ShadowSettings.setCanDrawOverlays(allow);
        OverlayPermissionActivity page = Robolectric.buildActivity(OverlayPermissionActivity.class, offer.intent).setup().get();
        // Only a decline needs a tap; when allowed, whatever result the page has set by the end of
        // setup is handed back as it is.
        if (!allow) click(button(page.getWindow().getDecorView(), "Later"));
        // Delivers the page's result code and data to MainActivity, as Android does when the page
        // finishes.
        shadowOf(activity).receiveResult(offer.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Resuming and giving the window focus lets MainActivity go on with the start it held
        // back.
        controller.resume().windowFocusChanged(true);
        // The consent card and privacy note may come up on the way to CODE, so each poll accepts
        // whichever is showing.
        waitFor(() -> {
            acceptConsent(activity);
            acceptPrivacy();
            return activity.navigation.current() == Screen.CODE;
        });
    }

    @Test public void activationShowsTheAccessNotice() throws Exception {
        startServers();
        MainActivity activity = start();
        // code_ready leads straight to code entry without the request-number path.
        click(button(activity.body, PurchaseTexts.get(Texts.language(activity), "code_ready")));
        waitFor(() -> activity.navigation.current() == Screen.CODE);
        // Only EditTexts that are direct children of body get the code; nested groups are not
        // searched.
        for (int i = 0; i < activity.body.getChildCount(); i++) {
            if (activity.body.getChildAt(i) instanceof EditText) ((EditText) activity.body.getChildAt(i)).setText("DEMO-061");
        }
        // Activation may raise the consent card, which the poll below accepts before looking for
        // the notice.
        click(button(activity.body, activity.t("activate")));
        waitFor(() -> {
            acceptConsent(activity);
            // The notice is looked up as any Dialog through ShadowDialog rather than through
            // RunningApp.dialog, which only finds AlertDialogs.
            Dialog notice = ShadowDialog.getLatestDialog();
            return notice != null && notice.isShowing() && shows(notice.getWindow().getDecorView(), "Access activated");
        });
    }

    @Test public void theGuideButtonOpensTheKitReadmeInRussianAndTheOfflineGuideWithoutAGuide() throws Exception {
        MainActivity activity = start();
        // The same view is clicked in both halves, so the language switch has to take effect
        // without rebuilding the activity.
        View guide = activity.body.findViewWithTag("dratavio.visual.start_guide");
        // No guide PDF is bundled for English.
        click(guide);
        // The toast is polled for because the guide lookup answers after the click returns.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // With no PDF the button both shows guide_error and starts OfflineGuideActivity.
        assertEquals(activity.t("guide_error"), ShadowToast.getTextOfLatestToast());
        assertEquals(OfflineGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The Russian UI opens the readme the kit installs.
        app.getSharedPreferences("settings", 0).edit().putString("language", "ru").commit();
        // The readme goes where the kit unpacks it under the shared storage root, copied from the
        // kit zip's iGO/readme.pdf entry.
        Path readme = Paths.get(SharedStorage.ROOT, "iGO", "readme.pdf");
        Files.createDirectories(readme.getParent());
        try (ZipFile zip = new ZipFile(kit.resolve("igo-kit.zip").toFile())) {
            Files.copy(zip.getInputStream(zip.getEntry("iGO/readme.pdf")), readme);
        }
        click(guide);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), opened.getComponent().getClassName());
        // Bytes are compared rather than paths, so the test passes whether GuideActivity gets the
        // readme itself or a copy of it.
        assertArrayEquals(Files.readAllBytes(readme), Files.readAllBytes(new File(opened.getStringExtra("path")).toPath()));
    }

    @Test public void theShareButtonShowsOnStartForACompatibleNavigationApp() throws Exception {
        // A compatible navigation app is installed before MainActivity starts, so the entry can
        // appear on START.
        CompatibleNavigation.install(app);
        MainActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        // The entry is found on the whole decor view, not body, and polled for because it may show
        // up after start returns.
        waitFor(() -> decor.findViewWithTag("dratavio-share-entry") != null && decor.findViewWithTag("dratavio-share-entry").isShown());
        click(decor.findViewWithTag("dratavio-share-entry"));
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
