/*
 * Opens the offline guide activity and finds its WebView by tag. It checks that the WebView client
 * serves the start page from the guide's asset folder with status 200 and text/html. A request for
 * an app asset outside that folder must get an empty 403 response.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratavio.plus.ui.TermsAcceptanceStore;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication waits for MainActivity; a plain Application hosts these tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineGuideActivityTest {
    @Test public void servesTheGuideFromItsAssetFolderOnly() throws Exception {
        // Terms are accepted before the activity is built.
        TermsAcceptanceStore.accept(RuntimeEnvironment.getApplication());
        OfflineGuideActivity activity = Robolectric.buildActivity(OfflineGuideActivity.class).setup().get();
        WebView web = activity.getWindow().getDecorView().findViewWithTag("dratavio.offline.guide.web");
        // The WebView must have loaded START as its first page.
        assertEquals(OfflineGuideActivity.START, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the client's interception directly, as the WebView would for each request.
        WebResourceResponse start = client.shouldInterceptRequest(web, OfflineGuideActivity.START);
        assertEquals(200, start.getStatusCode());
        assertEquals("text/html", start.getMimeType());
        // Reads the whole body as UTF-8 and checks that the page loads guide.js by a relative
        // path.
        String page = new String(start.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<script src=\"guide.js\"></script>"));
        // An app asset outside guide-v1/ is refused like a missing one.
        WebResourceResponse outside = client.shouldInterceptRequest(web, OfflineGuideActivity.ORIGIN + "/regulations-en.html");
        assertEquals(403, outside.getStatusCode());
        // available() of 0 means the refused response carries no bytes.
        assertEquals(0, outside.getData().available());
    }
}
