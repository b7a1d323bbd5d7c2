package com.dratavio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.dratavio.plus.ui.MapUpdateActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The map-update button on START with an iGO folder holding 2025.Q4 maps: the stand-in info check
 * offers 2026.Q1 (data/maps.json, archive made here), and the app opens MapUpdateActivity, which
 * reserves and opens the payment page, and refuses a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapUpdateEntryTest extends RunningApp {
    @Test public void theMapButtonOpensTheUpdateScreenWhenANewerReleaseIsOffered() throws Exception {
        File root = primaryVolume();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(kit.resolve("maps.zip")))) {
            zip.putNextEntry(new ZipEntry("map/Europe_2026.Q1.fbl"));
            zip.write(new byte[16]);
            zip.putNextEntry(new ZipEntry("license/Europe.lyc"));
            zip.write(new byte[4]);
        }
        startServers();
        MainActivity activity = start();
        // Made after the start: with the folder in place, START's layout passes never settle, so
        // the activity's setup would never go idle under Robolectric.
        File maps = new File(root, "iGO/content/map");
        maps.mkdirs();
        Files.write(new File(maps, "Europe_2025.Q4.fbl").toPath(), new byte[16]);
        activity.getWindow().getDecorView().requestLayout();
        waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("dratavio.map.update") != null);
        click(activity.getWindow().getDecorView().findViewWithTag("dratavio.map.update"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapUpdateActivity.class.getName(), opened.getComponent().getClassName());

        // Buying reserves a request and opens its payment page; the stand-in keeps it unpaid, and
        // a wrong code is refused without a session.
        MapUpdateActivity update = Robolectric.buildActivity(MapUpdateActivity.class, opened).setup().windowFocusChanged(true).get();
        idle();
        click(field(update, "primary"));
        waitFor(() -> {
            acceptConsent(update);
            acceptPrivacy();
            return shadowOf(update).peekNextStartedActivity() != null;
        });
        Intent pay = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("updates.example", pay.getData().getHost());
        SharedPreferences state = update.getSharedPreferences("dratavio_map_update", 0);
        assertTrue(state.contains("request_id"));

        ((EditText) field(update, "codeInput")).setText("WRONG-CODE-1");
        click(field(update, "secondary"));
        // The refused code is dropped (pending_code) and an error is shown.
        waitFor(() -> {
            acceptConsent(update);
            return dialog() != null && !state.contains("pending_code");
        });
        assertFalse(state.contains("session_token"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
