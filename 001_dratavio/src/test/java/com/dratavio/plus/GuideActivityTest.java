/*
 * Copies the guide PDF out of the bundled kit archive into the cache directory, opens
 * GuideActivity on that file and checks that its first page gets drawn. The test pumps the main
 * looper until the "Next page" control is enabled or ten seconds pass. It then asserts that the
 * contents label reads page 1 of 2 and that no toast was raised. The recursive find helper locates
 * controls by content description.
 */
package com.dratavio.plus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The manifest's UiApplication is left out here; a plain Application hosts this test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideActivityTest {
    @Test public void opensTheKitGuideOnItsFirstPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Files.copy below is called without REPLACE_EXISTING, so it throws
        // FileAlreadyExistsException if a readme.pdf is already in this cache directory.
        File guide = new File(context.getCacheDir(), "readme.pdf");
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("igo-kit.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // Only the entry named exactly iGO/readme.pdf is copied. ZipInputStream reports
                // end of stream at the end of the current entry, so the copy takes just that
                // entry's bytes.
                if (entry.getName().equals("iGO/readme.pdf")) Files.copy(zip, guide.toPath());
            }
        }
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class,
                new Intent(context, GuideActivity.class).putExtra(GuideActivity.EXTRA_PATH, guide.getPath())).setup().get();
        View root = activity.getWindow().getDecorView();
        // Loading and rendering run on the activity's own thread; "Next" is enabled once page 1 is drawn.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            // Runs the main-thread tasks that have been posted so far. The sleep that follows
            // gives the activity's worker thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            View next = find(root, "Next page");
            if (next != null && next.isEnabled()) break;
            Thread.sleep(20);
        }
        // When the loop ran out of time, the failure is reported here, or as a
        // NullPointerException if the control was never found.
        assertTrue(find(root, "Next page").isEnabled());
        assertTrue(find(root, "Contents, 1 / 2") != null);
        assertNull(ShadowToast.getLatestToast());
    }

    private static View find(View view, String description) {
        // String.valueOf turns a missing description into the text "null", so views without one
        // never match an ordinary label.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search in child order, so the first matching view wins.
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
