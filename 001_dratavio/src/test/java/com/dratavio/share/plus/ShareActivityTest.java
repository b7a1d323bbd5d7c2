/*
 * Tests the share screens against a compatible navigation app, using bytes packed from two
 * favorite records in different groups. One test opens a packed file in ShareActivity and checks
 * that both records are listed. The other opens an export URI in ExportActivity, unticks the
 * second record, shares the selection and reads the shared file back through ShareFilesProvider.
 * Helpers poll the view tree because the records are read by a reading thread.
 */
package com.dratavio.share.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dratavio.share.ShareFilesProvider;
import com.dratavio.share.core.Exchange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's UiApplication does not compile yet, so a plain Application runs the tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareActivityTest {
    private static final String IGO = "jp.pioneer.mbg.avicsync";
    private Application app;
    /**
     * These packed exchange bytes serve as the input stream in both tests.
     */
    private byte[] packed;

    /** A compatible navigation app, signed alike, in the Full edition (set by test code only). */
    @Before public void fullEditionWithNavigation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the navigation package, the shared signature and the Full edition before any
        // screen is built.
        CompatibleNavigation.install(app);
        packed = Exchange.pack(Arrays.asList(
                new JSONObject().put("type", "favorite").put("title", "Depot").put("group", "@Fav-Parking"),
                new JSONObject().put("type", "favorite").put("title", "Gate 4").put("group", "@Favourites")));
    }

    @Test public void importsAPackedFileAndListsItsRecords() {
        Uri file = Uri.parse("content://test.files/My_drive.dratavio");
        // The shadow resolver returns these bytes for the URI, so no real file is needed.
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(packed));
        Activity screen = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_VIEW, file)).setup().get();
        List<CheckBox> boxes = boxes(screen);
        assertEquals(2, boxes.size());
        // Each record box shows the title first and further text after a newline. The boxes follow
        // the packed order.
        assertTrue(boxes.get(0).getText().toString().startsWith("Depot\n"));
        assertTrue(boxes.get(1).getText().toString().startsWith("Gate 4\n"));
    }

    @Test public void sharesTheSelectedRecordsThroughTheFilesProvider() throws Exception {
        // The files provider is registered under its authority so the URI passed to the chooser
        // can be opened and queried.
        Robolectric.setupContentProvider(ShareFilesProvider.class, "com.dratavio.plus.share.files");
        // Uses the navigation app's files authority, the package name plus .share.files, as
        // registered by CompatibleNavigation.
        Uri exported = Uri.parse("content://" + IGO + ".share.files/export/My_drive.dratavio");
        shadowOf(app.getContentResolver()).registerInputStream(exported, new ByteArrayInputStream(packed));
        Activity screen = Robolectric.buildActivity(ExportActivity.class,
                new Intent(Intent.ACTION_VIEW, exported)).setup().get();
        // Unticking Gate 4 leaves Depot as the only selected record.
        boxes(screen).get(1).setChecked(false);
        // The button is found by its ShareText label, so the test uses the same strings as the
        // screen.
        button(screen.getWindow().getDecorView(), ShareText.get(screen, "share_selected")).performClick();
        Intent chooser = null;
        // Sharing completes asynchronously. Each round idles the main looper 20 ms and sleeps 10
        // ms of real time, for at most 200 rounds, until an activity start appears.
        for (int i = 0; i < 200 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            chooser = shadowOf(screen).getNextStartedActivity();
            if (chooser == null) Thread.sleep(10);
        }
        assertNotNull("chooser opened", chooser);
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is the
        // URI of the shared file.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            // Reads with a 2 MiB cap (1 << 21) and expects only the record that is still ticked.
            List<JSONObject> records = Exchange.unpack(Exchange.read(in, 1 << 21));
            assertEquals(1, records.size());
            assertEquals("Depot", records.get(0).getString("title"));
        }
        try (Cursor cursor = app.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The shared name takes the source's base name, My_drive, adds _Favorites and keeps
            // the .dratavio extension.
            assertEquals("My_drive_Favorites.dratavio",
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    /** Lets the reading thread finish and returns the record check boxes on screen. */
    private static List<CheckBox> boxes(Activity screen) {
        List<CheckBox> boxes = new ArrayList<>();
        // Stops once two boxes are found, after at most 200 rounds. The list is rebuilt each round
        // so boxes are not counted twice. An interrupt ends the wait and returns whatever was
        // found.
        for (int i = 0; i < 200 && boxes.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boxes.clear();
            collect(screen.getWindow().getDecorView(), boxes);
            if (boxes.size() < 2) try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        return boxes;
    }

    private static void collect(View view, List<CheckBox> boxes) {
        // Only check boxes whose text contains a newline count as records, which keeps any other
        // check box on the screen out of the list.
        if (view instanceof CheckBox && ((CheckBox) view).getText().toString().contains("\n")) boxes.add((CheckBox) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), boxes);
    }

    private static Button button(View view, String text) {
        // Depth-first search for the first Button whose label equals text exactly; returns null
        // when none matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
